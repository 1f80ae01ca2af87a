/*
 * Enumerates the display-language choices, SystemDefault first; the constants hold no fields, so
 * each is identified only by its name and ordinal position.
 */
package com.veltera.gallery.lock.vault.common;

public enum EnumLanguages {

    SystemDefault,
    Arabic,
    Bulgarian,
    Catalan,
    ChineseSimplified,
    ChineseTraditional,
    Czech,
    Danish,
    Dutch,
    English,
    Estonian,
    Persian,
    Finnish,
    French,
    German,
    Greek,
    HaitianCreole,
    Hindi,
    Hungarian,
    Indonesian,
    Italian,
    Japanese,
    Korean,
    Latvian,
    Lithuanian,
    Malay,
    Norwegian,
    Polish,
    Portuguese,
    Romanian,
    Russian,
    Slovak,
    Slovenian,
    Spanish,
    Swedish,
    Thai,
    Turkish,
    Ukrainian,
    Urdu,
    Vietnamese


}

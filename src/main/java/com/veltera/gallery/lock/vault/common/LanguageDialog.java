/*
 * Shows a single-choice list of app languages and applies the one the user confirms.
 * onCreateDialog preselects the stored position from the "app_language" preferences, and list
 * clicks only move the held index. Apply writes the index, calls doLanguageChange, then the
 * settings screen's updateLanguage, and sets GalleryLockerApp.dbChanged. doLanguageChange turns
 * the index into an EnumLanguages constant by ordinal, so the order of array_language_names must
 * match the enum's order. It stores a language code, sets the process locale and rebuilds the
 * screen.
 */
package com.veltera.gallery.lock.vault.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.veltera.gallery.lock.vault.GalleryLockerApp;
import com.veltera.gallery.lock.vault.R;
import com.veltera.gallery.lock.vault.SettingsActivity;

import java.util.Locale;

public class LanguageDialog extends DialogFragment {
    /**
     * Hosting settings screen: set by the one-argument constructor, or taken from getActivity in
     * onCreateDialog after the system rebuilt the fragment with the no-argument one.
     */
    private SettingsActivity activity;
    /**
     * Position currently highlighted; it starts at the stored value and is saved only when Apply
     * is pressed, so Cancel discards list clicks.
     */
    private int index;
    private SharedPreferences mSharedPref;
    public static final String SHARED_PREFS_NAME = "app_language";

    /**
     * Used by the system when it restores the dialog, e.g. after a rotation; onCreateDialog then
     * takes the hosting settings screen.
     */
    public LanguageDialog() {
    }

    /**
     * Opens the preferences at once so that both fields are ready before the dialog is shown.
     */
    public LanguageDialog(SettingsActivity act) {
        this.activity = act;
        mSharedPref = activity.getApplicationContext().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE); // 0 - for private mode
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After a system restore both fields are still null; the cast throws ClassCastException if
        // the host is not a SettingsActivity.
        if (activity == null) {
            activity = (SettingsActivity) getActivity();
            mSharedPref = activity.getApplicationContext().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        }
        // With nothing stored, position 0 is preselected.
        index = mSharedPref.getInt("language_int", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.lang_t)
                .setSingleChoiceItems(R.array.array_language_names, index, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        index = which;
                    }
                })
                .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // commit writes synchronously, so the choice is on disk before the screen
                        // is recreated below.
                        mSharedPref.edit().putInt("language_int", index).commit();
                        dialog.dismiss();
                        // Any exception from the locale switch or the screen update is only
                        // printed; by then the index is saved and the dialog is gone.
                        try {
                            doLanguageChange(index);
                            if (activity != null)
                                activity.updateLanguage(index);
                            GalleryLockerApp.dbChanged = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                })
                .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    /**
     * Looks up the code for the chosen language, stores it as "language_string", builds a Locale,
     * makes it the default and applies it to the activity's resources, then recreates the activity
     * so the views reload their strings.
     */
    @SuppressLint("NewApi")
    protected void doLanguageChange(int index) {
        String languageToLoad = "";
        // An index at or past the number of enum constants throws ArrayIndexOutOfBoundsException,
        // which the Apply handler catches and prints.
        EnumLanguages enumLanguage = EnumLanguages.values()[index];
        switch (enumLanguage) {
            case SystemDefault:
                // An empty code means "follow the default" and is resolved further down.
                languageToLoad = "";
                break;
            case Arabic:
                languageToLoad = "ar";
                break;
            case Bulgarian:
                languageToLoad = "bg";
                break;
            case Catalan:
                languageToLoad = "ca";
                break;
            case ChineseSimplified:
                // This is the resource-folder form, not a Locale tag, so both Chinese codes are
                // special-cased when the Locale is built.
                languageToLoad = "zh-rCN";
                break;
            case ChineseTraditional:
                languageToLoad = "zh-rTW";
                break;
            case Czech:
                languageToLoad = "cs";
                break;
            case Danish:
                languageToLoad = "da";
                break;
            case Dutch:
                languageToLoad = "nl";
                break;
            case English:
                languageToLoad = "en";
                break;
            case Estonian:
                languageToLoad = "et";
                break;
            case Persian:
                languageToLoad = "fa";
                break;
            case Finnish:
                languageToLoad = "fi";
                break;
            case French:
                languageToLoad = "fr";
                break;
            case German:
                languageToLoad = "de";
                break;
            case Greek:
                languageToLoad = "el";
                break;
            case HaitianCreole:
                languageToLoad = "ht";
                break;
            case Hindi:
                languageToLoad = "hi";
                break;
            case Hungarian:
                languageToLoad = "hu";
                break;
            case Indonesian:
                // Java's Locale uses the older code "in" for Indonesian.
                languageToLoad = "in";
                break;
            case Italian:
                languageToLoad = "it";
                break;
            case Japanese:
                languageToLoad = "ja";
                break;
            case Korean:
                languageToLoad = "ko";
                break;
            case Latvian:
                languageToLoad = "lv";
                break;
            case Lithuanian:
                languageToLoad = "lt";
                break;
            case Malay:
                languageToLoad = "ms";
                break;
            case Norwegian:
                languageToLoad = "no";
                break;
            case Polish:
                languageToLoad = "pl";
                break;
            case Portuguese:
                languageToLoad = "pt";
                break;
            case Romanian:
                languageToLoad = "ro";
                break;
            case Russian:
                languageToLoad = "ru";
                break;
            case Slovak:
                languageToLoad = "sk";
                break;
            case Slovenian:
                languageToLoad = "sl";
                break;
            case Spanish:
                languageToLoad = "es";
                break;
            case Swedish:
                languageToLoad = "sv";
                break;
            case Thai:
                languageToLoad = "th";
                break;
            case Turkish:
                languageToLoad = "tr";
                break;
            case Ukrainian:
                languageToLoad = "uk";
                break;
            case Urdu:
                languageToLoad = "ur";
                break;
            case Vietnamese:
                languageToLoad = "vi";
                break;
            // Any other constant keeps the empty code and behaves like SystemDefault.
            default:
                break;
        }

        // Stored before the empty case is resolved, so SystemDefault is saved as an empty string,
        // not as the resolved language.
        mSharedPref.edit().putString("language_string", languageToLoad).commit();
        Locale locale;
        // The Chinese constants carry a country as well as a language, which new Locale("zh-rCN")
        // would not give.
        if (languageToLoad.equalsIgnoreCase("zh-rCN") || languageToLoad.equalsIgnoreCase("zh-rTW")) {
            if (languageToLoad.equalsIgnoreCase("zh-rCN"))
                locale = Locale.SIMPLIFIED_CHINESE;
            else
                locale = Locale.TRADITIONAL_CHINESE;
        } else if (!languageToLoad.equalsIgnoreCase("")) {
            locale = new Locale(languageToLoad);
        } else {
            // "default_language" is read from the same preferences; when it is missing, English is
            // used.
            languageToLoad = mSharedPref.getString("default_language", "en");
            locale = new Locale(languageToLoad);
        }

        // Changes the default for the whole process, not only this screen.
        Locale.setDefault(locale);
        // A fresh Configuration that carries only the locale is applied over the current
        // resources.
        Configuration config = new Configuration();
        config.locale = locale;
        if (getActivity() != null)
            getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());

        // recreate exists from API 11; older devices restart the activity with its own intent and
        // finish the old one instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            activity.recreate();
        } else {
            if (getActivity() != null && isAdded()) {
                startActivity(activity.getIntent());
                getActivity().finish();
            }
        }
    }

}

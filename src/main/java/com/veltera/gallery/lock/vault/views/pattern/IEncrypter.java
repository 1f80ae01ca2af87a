package com.veltera.gallery.lock.vault.views.pattern;

import android.content.Context;

import java.util.List;

/**
 * Turns a pattern into the characters that are stored, and those characters back into the pattern.
 */
public interface IEncrypter {

    char[] encrypt(Context context, List<LockPatternView.Cell> pattern);

    /**
     * Returns null when the characters are not a pattern stored by {@link #encrypt}.
     */
    List<LockPatternView.Cell> decrypt(Context context, char[] encryptedPattern);
}

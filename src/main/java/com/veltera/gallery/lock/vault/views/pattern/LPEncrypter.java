/*
 * Encodes a pattern as one byte per cell, encrypts those bytes with AES, and writes the result as
 * lowercase hex characters; decrypt reverses these steps. Both directions build the cipher through
 * cipher, whose key is the first 16 bytes of the SHA-256 digest of the package name. decrypt
 * returns null instead of throwing when the length is odd, a character is not hex, the cipher
 * fails, or a byte is not a valid cell index.
 */
package com.veltera.gallery.lock.vault.views.pattern;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores a pattern as hex text of its AES-encrypted cell indexes (row * 3 + column, one byte per
 * cell, in drawing order). The key is derived from the package name.
 */
public class LPEncrypter implements IEncrypter {

    public LPEncrypter() {
    }

    @Override
    public char[] encrypt(Context context, List<LockPatternView.Cell> pattern) {
        byte[] plain = new byte[pattern.size()];
        for (int i = 0; i < plain.length; i++) {
            LockPatternView.Cell cell = pattern.get(i);
            // For example, row 1, column 2 becomes 5.
            plain[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        try {
            byte[] data = cipher(context, Cipher.ENCRYPT_MODE).doFinal(plain);
            char[] out = new char[data.length * 2];
            for (int i = 0; i < data.length; i++) {
                // Each byte becomes two hex digits, high nibble first; for example, 0xA3 becomes
                // 'a' then '3'. The mask after the shift drops the sign bits that a negative byte
                // would carry.
                out[i * 2] = Character.forDigit((data[i] >> 4) & 0xF, 16);
                out[i * 2 + 1] = Character.forDigit(data[i] & 0xF, 16);
            }
            return out;
        } catch (GeneralSecurityException e) {
            // The interface declares no checked exceptions, so a cipher failure is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<LockPatternView.Cell> decrypt(Context context, char[] encryptedPattern) {
        // Every byte takes two characters, so a value of odd length cannot have come from encrypt.
        if (encryptedPattern == null || encryptedPattern.length % 2 != 0)
            return null;
        byte[] data = new byte[encryptedPattern.length / 2];
        for (int i = 0; i < data.length; i++) {
            // Character.digit accepts either letter case and returns -1 for a non-hex character.
            int hi = Character.digit(encryptedPattern[i * 2], 16);
            int lo = Character.digit(encryptedPattern[i * 2 + 1], 16);
            if (hi < 0 || lo < 0)
                return null;
            data[i] = (byte) ((hi << 4) | lo);
        }
        try {
            byte[] plain = cipher(context, Cipher.DECRYPT_MODE).doFinal(data);
            List<LockPatternView.Cell> pattern = new ArrayList<>(plain.length);
            for (byte b : plain) {
                // Only 0 to 8, the range of row * 3 + column here, maps back to a cell.
                if (b < 0 || b > 8)
                    return null;
                // For example, 7 becomes row 2, column 1.
                pattern.add(LockPatternView.Cell.of(b / 3, b % 3));
            }
            return pattern;
        } catch (GeneralSecurityException e) {
            // not a value written by encrypt with this key
            return null;
        }
    }

    private static Cipher cipher(Context context, int mode) throws GeneralSecurityException {
        // The key depends only on the package name, so a value written under another package name
        // is under a different key.
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest(context.getPackageName().getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
        return cipher;
    }
}

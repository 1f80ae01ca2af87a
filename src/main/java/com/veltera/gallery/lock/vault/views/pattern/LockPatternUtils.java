package com.veltera.gallery.lock.vault.views.pattern;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class LockPatternUtils {
    private static final Random RANDOM = new SecureRandom();

    private LockPatternUtils() {
    }

    /**
     * SHA-1 in lower-case hex of the pattern's cell indexes (row * 3 + column, as digits, in
     * drawing order).
     */
    public static String patternToSha1(List<LockPatternView.Cell> pattern) {
        StringBuilder indexes = new StringBuilder(pattern.size());
        for (LockPatternView.Cell cell : pattern)
            indexes.append(cell.getRow() * 3 + cell.getColumn());
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(indexes.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest)
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A random pattern of {@code size} distinct cells (1 to 9) that could be drawn as is: no
     * straight step passes over a cell that is not yet in the pattern.
     */
    public static ArrayList<LockPatternView.Cell> genCaptchaPattern(int size) {
        if (size < 1 || size > 9)
            throw new IllegalArgumentException("size must be 1 to 9: " + size);
        ArrayList<LockPatternView.Cell> pattern = new ArrayList<>(size);
        boolean[] used = new boolean[9];
        int last = RANDOM.nextInt(9);
        used[last] = true;
        pattern.add(LockPatternView.Cell.of(last / 3, last % 3));
        List<Integer> candidates = new ArrayList<>(9);
        while (pattern.size() < size) {
            candidates.clear();
            for (int i = 0; i < 9; i++) {
                if (used[i])
                    continue;
                int dr = i / 3 - last / 3, dc = i % 3 - last % 3;
                // a step of two in both directions (or two and zero) crosses the middle cell
                if (dr % 2 == 0 && dc % 2 == 0 && !used[(i + last) / 2])
                    continue;
                candidates.add(i);
            }
            last = candidates.get(RANDOM.nextInt(candidates.size()));
            used[last] = true;
            pattern.add(LockPatternView.Cell.of(last / 3, last % 3));
        }
        return pattern;
    }
}

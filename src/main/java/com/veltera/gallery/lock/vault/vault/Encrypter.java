package com.veltera.gallery.lock.vault.vault;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts what HideMdiaVaultUtils and ImgEncrypter encrypt: AES ("AES", i.e. ECB with PKCS5
 * padding) keyed with generateKey("password").
 */
public class Encrypter {
    private static Encrypter _instance;

    public static Encrypter getInstance() {
        if (_instance == null) {
            _instance = new Encrypter();
        }
        return _instance;
    }

    /**
     * A 128-bit AES key: the first 16 bytes of the SHA-256 digest of the UTF-8 password. Declared
     * as a GeneralSecurityException thrower, as HideMdiaVaultUtils.encrypt's catch clauses expect.
     */
    public static byte[] generateKey(String password) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(hash, 16);
    }

    public boolean decrypt(File in, File out) {
        boolean ok = false;
        try {
            ok = decrypt(in, new FileOutputStream(out), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!ok) {
            out.delete();
        }
        return ok;
    }

    public byte[] decryptBytes(File in) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        return decrypt(in, bos, null) ? bos.toByteArray() : null;
    }

    /**
     * Streams the decrypted bytes of in to out (closing it), reporting the encrypted bytes read.
     * False on any failure, including a wrong key or a damaged file.
     */
    boolean decrypt(File in, OutputStream out, StorageUtils.OnCopyProgress progress) {
        try (InputStream is = new FileInputStream(in); OutputStream os = out) {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(generateKey("password"), "AES"));
            long total = in.length(), done = 0;
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) > 0) {
                byte[] plain = cipher.update(buffer, 0, count);
                if (plain != null) {
                    os.write(plain);
                }
                done += count;
                if (progress != null) {
                    progress.progressCopy(done, total);
                }
            }
            os.write(cipher.doFinal());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}

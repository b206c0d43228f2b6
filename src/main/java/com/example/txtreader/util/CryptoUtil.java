/*
 * Encrypts a file into a timestamped backup and decrypts such a backup, both streaming through one
 * AES cipher built by getCipher from the key and an IV. encryptFile writes a fresh random IV
 * before the ciphertext, and decryptFile reads those first 16 bytes back to rebuild the cipher, so
 * the header layout must match on both sides. Each method deletes its partial output and reports
 * failure by its return value instead of throwing.
 */
package com.example.txtreader.util;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Backup file format: a random 16-byte IV followed by the file encrypted with
 * AES/CBC/PKCS5Padding under the UTF-8 bytes of the 16-character key.
 */
public class CryptoUtil {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static Cipher getCipher(int mode, String key, byte[] iv) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key's UTF-8 bytes are used directly as the AES key, so they must number 16, 24 or
        // 32; any other length makes init throw, which the callers report as failure.
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static void crypt(Cipher cipher, InputStream in, OutputStream out) throws GeneralSecurityException, IOException {
        byte[] buf = new byte[8192];
        int count;
        // update may return null while less than one 16-byte block is buffered; doFinal then emits
        // the last block with padding when encrypting, or checks and strips the padding when
        // decrypting.
        while ((count = in.read(buf)) != -1) {
            byte[] result = cipher.update(buf, 0, count);
            if (result != null) {
                out.write(result);
            }
        }
        out.write(cipher.doFinal());
    }

    /**
     * Writes an encrypted copy of src to <external storage>/txtReader/backup/ as
     * backup_yyyyMMddHHmmss.bak, so the names sort by time. Returns whether it succeeded.
     */
    public static boolean encryptFile(File src, String key) {
        File dir = new File(UiUtil.getExternalStoragePath() + "/txtReader/backup");
        dir.mkdirs();
        String name = "backup_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".bak";
        File dst = new File(dir, name);
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key, iv);
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            // The IV is written before any ciphertext so decryptFile can read it back with
            // readFully.
            out.write(iv);
            crypt(cipher, in, out);
            // Closing inside the try lets a failed final write or close delete the file and return
            // false.
            out.close();
            out = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            close(out);
            dst.delete();
            return false;
        } finally {
            close(in);
        }
    }

    /**
     * Decrypts src into outDir and returns the absolute path of the result, or null on any
     * failure (including a wrong key or a damaged file).
     */
    public static String decryptFile(File src, String outDir, String key) {
        File dst = new File(outDir, src.getName() + ".dec");
        DataInputStream in = null;
        OutputStream out = null;
        try {
            in = new DataInputStream(new FileInputStream(src));
            byte[] iv = new byte[IV_LENGTH];
            // readFully throws EOFException when the file is shorter than 16 bytes, which ends in
            // null.
            in.readFully(iv);
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key, iv);
            out = new FileOutputStream(dst);
            crypt(cipher, in, out);
            out.close();
            out = null;
            return dst.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            close(out);
            dst.delete();
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

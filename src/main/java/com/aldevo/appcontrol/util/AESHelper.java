/*
 * Encrypts and decrypts strings and files with AES in CFB mode without padding. The key is the
 * first 16 bytes of the SHA-256 of the key string, and the IV is all zeros. String encryption
 * returns uppercase hex, and decryption takes hex back through toByte. The file methods process
 * the source in 100 KB chunks and delete the source after success.
 */
package com.aldevo.appcontrol.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {


    private static final String CHARSET = "UTF-8";
    /**
     * With CFB and no padding, the output is always exactly as long as the input.
     */
    private static final String DEFAULT_TRANSF = "AES/CFB/NoPadding";//加密模式及填充方式
    public static final String TAG = AESHelper.class.getSimpleName();

    public static final String AES = "AES";

    /**
     * Returns true on success, in which case srcFile has been deleted; returns false on any
     * exception.
     */
    public static boolean encryptFile(File srcFile, File outputFile,
                                      String key) {
        return AESCipher(Cipher.ENCRYPT_MODE, srcFile, outputFile, key);
    }

    public static boolean decryptFile(File srcFile, File outputFile,
                                      String key) {
        return AESCipher(Cipher.DECRYPT_MODE, srcFile, outputFile, key);
    }

    /**
     *
     * @param opmode
     *            Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     */
    private static boolean AESCipher(int opmode, File srcFile, File outputFile,
                                     String key) {
        // Any mode other than encrypt or decrypt is rejected before either file is opened.
        if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE)
            return false;
        FileChannel in = null, out = null;
        try {
            Cipher cipher = Cipher.getInstance(DEFAULT_TRANSF);
            // Uses the platform default charset for the key, whereas the string methods use UTF-8.
            byte[] raw = getRawKey(key.getBytes());
            in = new RandomAccessFile(srcFile, "r").getChannel();
            out = new RandomAccessFile(outputFile, "rw").getChannel();
            // An existing output file is overwritten, not just written over from its start.
            out.truncate(0);

            // The IV is the cipher's block size in zero bytes, 16 for AES.
            cipher.init(opmode, new SecretKeySpec(raw, AES),
                    new IvParameterSpec(new byte[cipher.getBlockSize()]));

            // doFinal returns the cipher to its initialised state, so each chunk starts again from
            // the zero IV. Decryption gives back the plaintext only when it splits the data at the
            // same offsets.
            ByteBuffer buf = ByteBuffer.allocate(100 * 1024);
            byte[] cache;
            while (in.read(buf) != -1) {
                buf.flip();
                cache = new byte[buf.remaining()];
                buf.get(cache, 0, cache.length);
                out.write(ByteBuffer.wrap(cipher.doFinal(cache)));
                buf.clear();
            }

            // The source is deleted only on this success path, and the result of delete is
            // ignored. After an exception the output file may hold partial data.
            in.close();
            srcFile.delete();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 加密
     *
     * @param key
     * @param source
     * @return
     */
    public static String encrypt(String key, String source) {
        // If encryption throws, enCodeFormat stays null and toHex turns it into "". An empty
        // source also yields "".
        byte[] enCodeFormat = null;
        try {
            enCodeFormat = encrypt(source.getBytes(CHARSET), key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toHex(enCodeFormat);
    }

    /**
     * 解密
     *
     * @param sKey
     * @param sSrc
     * @return
     */
    public static String decrypt(String sKey, String sSrc) {
        // Any failure, including bad hex or a wrong key that yields invalid UTF-8, returns "",
        // which cannot be told apart from an empty plaintext.
        try {
            byte[] encrypted1 = AESHelper.toByte(sSrc);
            byte[] original = decrypt(encrypted1, sKey);
            String originalString = new String(original, CHARSET);
            return originalString;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // 生成Key: the first 128 bits of the seed's SHA-256, the same on every call (SHA1PRNG seeded
    // with setSeed gives a new random key each time on Android 7 and later)
    public static byte[] getRawKey(byte[] seed) throws Exception {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
    }

    public static byte[] encrypt(byte[] clear, String sKey) throws Exception {
        // 创建密码器
        Cipher cipher = Cipher.getInstance(DEFAULT_TRANSF);
        // 初始化并加密
        byte[] raw = getRawKey(sKey.getBytes(CHARSET));
        // Same key derivation and zero IV as decrypt, which is why decrypt can reverse this.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, AES), new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(clear);
    }

    public static byte[] decrypt(byte[] encrypted, String sKey)
            throws Exception {
        // 创建密码器
        Cipher cipher = Cipher.getInstance(DEFAULT_TRANSF);

        // 初始化并解密
        byte[] raw = getRawKey(sKey.getBytes(CHARSET));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw, AES), new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(encrypted);
    }

    /**
     * Uses the platform default charset, as does fromHex.
     */
    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }

    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    /**
     * An odd trailing character is ignored: "0A1" gives len 1 and the result [0x0A]. "FF" parses
     * to 255, and byteValue makes it -1.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
                    16).byteValue();
        return result;
    }

    /**
     * Null or empty input gives "", and the output uses uppercase digits.
     */
    public static String toHex(byte[] buf) {
        if (buf == null || buf.length <= 0)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private final static String HEX = "0123456789ABCDEF";

    public static void appendHex(StringBuffer sb, byte b) {
        // Masking after the shift handles negative bytes: -1 >> 4 is -1, and & 0x0f gives 15, so
        // -1 becomes "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

}

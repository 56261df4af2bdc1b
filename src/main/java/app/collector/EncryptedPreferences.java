/*
 * Stores string values in an app-private SharedPreferences file, encrypted with AES in CBC mode
 * under a key that PBKDF2 derives from a caller-supplied secret. initKey must run on the shared
 * instance before any get or put. Until then secretKey is null and cipher setup throws, so reads
 * return the default and writes store nothing. putEncryptedPreference goes through encryptValue,
 * which prepends a random IV and Base64-encodes the result; getDecryptedPreference reverses this
 * through decryptValue. Key and cipher failures are logged and become a default or null rather
 * than being thrown.
 */
package app.collector;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedPreferences {
    public static final String logTag = "EncryptedPreferences";
    /**
     * Created lazily by getInstance and shared, so the key set by initKey is seen by every caller.
     */
    private static EncryptedPreferences instance;
    /**
     * Null until initKey succeeds.
     */
    private SecretKey secretKey;
    /**
     * The same salt is used on each initKey call, so one encryptionKey always derives the same AES
     * key, and values stored earlier can be decrypted later.
     */
    private String salt = "SALT_PLACEHOLDER";

    private EncryptedPreferences() {
    }

    // The stored value is Base64 of the 16-byte IV followed by the ciphertext.
    private String decryptValue(String cipherText, String defaultValue) {
        if (cipherText == null) {
            return defaultValue;
        }
        try {
            byte[] input = Base64.decode(cipherText, Base64.DEFAULT);
            byte[] iv = new byte[16];
            System.arraycopy(input, 0, iv, 0, 16);
            // Input shorter than 16 bytes, a different key or bad
            // padding ends in the catch and returns defaultValue.
            return new String(createCipher(Cipher.DECRYPT_MODE, iv).doFinal(input, 16, input.length - 16), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            SasLog.logError(logTag, "Error reading from encryption: " + ex.getMessage(), ex);
            return defaultValue;
        }
    }

    private String encryptValue(String clearText) {
        if (clearText == null) {
            return null;
        }
        try {
            byte[] iv = generateIv();
            // A fresh IV on each call means equal values are stored
            // differently. Example: 5 bytes of text pad to 16 bytes of ciphertext, so 32 bytes are
            // stored before Base64.
            byte[] enc = createCipher(Cipher.ENCRYPT_MODE, iv).doFinal(clearText.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[(iv.length + enc.length)];
            System.arraycopy(iv, 0, data, 0, iv.length);
            System.arraycopy(enc, 0, data, iv.length, enc.length);
            return Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception ex) {
            SasLog.logError(logTag, "Error writing to encryption: " + ex.getMessage(), ex);
            return null;
        }
    }

    private byte[] generateIv() {
        byte[] iv = new byte[16];
        // 16 bytes matches the AES block size, which CBC needs as the IV length.
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    private Cipher createCipher(int mode, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // A new Cipher is made on each call, so no cipher state is shared between encryption and
        // decryption.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, this.secretKey, new IvParameterSpec(iv));
        return cipher;
    }

    public static EncryptedPreferences getInstance() {
        if (instance == null) {
            instance = new EncryptedPreferences();
        }
        return instance;
    }

    public void initKey(String encryptionKey) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // PBKDF2 with HMAC-SHA256, 65536 iterations and a 256-bit output gives a key that is
            // used directly for AES-256. salt.getBytes() uses the platform default charset. On
            // failure the error is logged and any key from an earlier call stays in place.
            this.secretKey = new SecretKeySpec(factory.generateSecret(new PBEKeySpec(encryptionKey.toCharArray(), this.salt.getBytes(), 65536, 256)).getEncoded(), "AES");
        } catch (Exception ex) {
            SasLog.logError(logTag, "Error initializing encryption: " + ex.getMessage(), ex);
        }
    }

    public String getDecryptedPreference(Context context, String key, String defaultValue) {
        // All three accessors use this same file name, so they read and write one store.
        SharedPreferences preferences = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
        String encrypted = preferences.getString(key, null);
        // A missing key returns defaultValue without touching the cipher.
        if (encrypted == null) {
            return defaultValue;
        }
        return decryptValue(encrypted, defaultValue);
    }

    public void removePreference(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
        if (preferences.contains(key)) {
            // apply() writes asynchronously; the contains check skips the edit when key is absent.
            preferences.edit().remove(key).apply();
        }
    }

    /**
     * When encryption fails, including for a null value, the value already stored under key is left as
     * it was.
     */
    public void putEncryptedPreference(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
        String encValue = encryptValue(value);
        if (encValue == null) {
            SasLog.logError(logTag, "Unable to encrypt content.");
        } else {
            preferences.edit().putString(key, encValue).apply();
        }
    }
}

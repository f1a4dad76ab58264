package com.welrilix.utilites;

import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * The masking that every request and answer of the app's server goes through. It is an encoding
 * that the protocol needs, not a cipher: each byte is mixed with a fresh key and written as hex, so
 * the masked text and the key hold only URL-safe characters and never the separator.
 */
public class CryptoUtil {

    /** Stands between the masked text and its key; R.string.ExtSeparator holds the same text. */
    public static final String SEPARATOR = ".";
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new Random();

    /** Masks props.RawData with a new props.Key and returns the masked text, without the key. */
    public static String MaskData(CryptoProps props) {
        StringBuilder key = new StringBuilder();
        // Eight characters from KEY_CHARS, letters and digits only, so the key never holds the
        // separator.
        for (int i = 0; i < 8; i++) {
            key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        props.Key = key.toString();
        byte[] data = mix(props.RawData.getBytes(StandardCharsets.UTF_8), props.Key);
        StringBuilder masked = new StringBuilder();
        for (byte b : data) {
            // & 0xff gives 0 to 255, so every byte is two hex digits: 'A' (0x41) with key char 'B'
            // (0x42) gives "03".
            masked.append(String.format("%02x", b & 0xff));
        }
        props.RawDataEncrypted = masked.toString();
        return props.RawDataEncrypted;
    }

    /** Unmasks props.RawDataEncrypted, given as masked text, SEPARATOR and key. */
    public static String DeMaskData(CryptoProps props) {
        // Trimmed so that surrounding whitespace does not end up in the key.
        String text = props.RawDataEncrypted.trim();
        // The last '.' is the separator, since neither part holds one; with none, at is -1 and
        // substring throws.
        int at = text.lastIndexOf(SEPARATOR);
        props.Key = text.substring(at + 1);
        String masked = text.substring(0, at);
        byte[] data = new byte[masked.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(masked.substring(2 * i, 2 * i + 2), 16);
        }
        props.RawData = new String(mix(data, props.Key), StandardCharsets.UTF_8);
        return props.RawData;
    }

    private static byte[] mix(byte[] data, String key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats every key.length() bytes; mixing twice with the same key gives the
            // input back.
            out[i] = (byte) (data[i] ^ key.charAt(i % key.length()));
        }
        return out;
    }
}

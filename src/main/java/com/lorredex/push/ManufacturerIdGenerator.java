package com.lorredex.push;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pieces of the session id that getManufacturerId builds: the digits as a list, the separator of
 * its parts, and the SHA-256 digest of the result in lower-case hex.
 */
final class ManufacturerIdGenerator {

    /**
     * Boxes each value in order; an empty array gives an empty list.
     */
    static List<Long> toLongList(long[] values) {
        List<Long> list = new ArrayList<Long>(values.length);
        for (long value : values) {
            list.add(value);
        }
        return list;
    }

    static String separator() {
        return ":";
    }

    static String hash(String text) throws NoSuchAlgorithmException {
        // UTF-8, so the same text gives the same digest whatever the device's default charset.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking gives 0 to 255, so each byte is two digits: byte -1 prints "ff". 32 bytes
            // give 64 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}

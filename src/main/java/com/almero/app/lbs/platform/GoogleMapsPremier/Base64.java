package com.almero.app.lbs.platform.GoogleMapsPremier;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 helpers for UrlSigner, handing on to java.util.Base64.
 */
public class Base64
{
    /** The URL-safe Base64 alphabet (RFC 4648, section 5). */
    public static final byte[] _URL_SAFE_ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes(StandardCharsets.US_ASCII);

    /**
     * Decodes standard Base64 text.
     *
     * @throws IOException when the text is not valid Base64
     */
    public static byte[] decode(String s) throws IOException
    {
        try {
            return java.util.Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad Base64 input", e);
        }
    }

    /** Encodes bytes as standard Base64 text with padding. */
    public static String encodeBytes(byte[] source)
    {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}

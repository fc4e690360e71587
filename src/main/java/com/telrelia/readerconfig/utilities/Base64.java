package com.telrelia.readerconfig.utilities;

/** Base64 text of the bytes sent in firmware lines. */
public class Base64
{
    public static String encodeBytes(byte[] source)
    {
        return encodeBytes(source, 0, source.length);
    }

    public static String encodeBytes(byte[] source, int offset, int length)
    {
        return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(source, offset, offset + length));
    }
}

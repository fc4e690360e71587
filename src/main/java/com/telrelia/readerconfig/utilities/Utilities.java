package com.telrelia.readerconfig.utilities;

import java.io.IOException;
import java.io.InputStream;

public class Utilities
{
    /** Reads the stream to its end. */
    public static byte[] readContents(InputStream is) throws IOException
    {
        return is.readAllBytes();
    }
}

package com.telrelia.readerconfig.reader;

/** The reader was rebooted to take new settings and must be loaded again. */
public class ReloadException extends ReaderException
{
    public ReloadException(String message) { super(message); }
}

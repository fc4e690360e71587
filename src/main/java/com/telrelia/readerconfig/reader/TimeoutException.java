package com.telrelia.readerconfig.reader;

/** The reader did not answer in time. */
public class TimeoutException extends ReaderException
{
    public TimeoutException(String message) { super(message); }
}

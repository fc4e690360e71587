package com.telrelia.readerconfig.reader;

/** A reader could not be reached or refused a command. */
public class ReaderException extends Exception
{
    public ReaderException(String message) { super(message); }

    public ReaderException(String message, Throwable cause) { super(message, cause); }
}

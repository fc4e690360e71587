package com.telrelia.readerconfig.reader;

/** Another client holds the reader's only command connection. */
public class ConnectionInUseException extends ReaderException
{
    public ConnectionInUseException(String message) { super(message); }
}

package com.telrelia.readerconfig.reader;

/** The reader refused the user id and password. */
public class LoginException extends ReaderException
{
    public LoginException(String message) { super(message); }
}

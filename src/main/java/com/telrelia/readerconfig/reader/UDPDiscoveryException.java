package com.telrelia.readerconfig.reader;

/** The UDP channel could not be opened or a packet could not be built or read. */
public class UDPDiscoveryException extends java.io.IOException
{
    public UDPDiscoveryException(String message) { super(message); }
}

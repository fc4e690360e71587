package com.telrelia.readerconfig.reader;

/** A reader on a serial port: one channel to it is open at a time. */
public interface CommPortDevice
{
    public CommPortChannel open(int baudRate) throws ReaderException;

    public void close(CommPortChannel commPort);
}

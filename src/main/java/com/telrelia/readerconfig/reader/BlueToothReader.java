package com.telrelia.readerconfig.reader;

/**
 * A reader reached over Bluetooth or its USB cable. The firmware panel words its notes for it; no
 * protocol for it is part of this version, so ReaderFactory makes none.
 */
public abstract class BlueToothReader extends Reader
{
    /** True when the reader is on its USB cable rather than on Bluetooth. */
    public abstract boolean isUSBConnection();
}

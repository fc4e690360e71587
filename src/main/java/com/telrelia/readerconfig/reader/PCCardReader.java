package com.telrelia.readerconfig.reader;

/**
 * A reader on a PC card. The firmware panel words its notes for it; no protocol for it is part
 * of this version, so ReaderFactory makes none.
 */
public abstract class PCCardReader extends Reader
{
}

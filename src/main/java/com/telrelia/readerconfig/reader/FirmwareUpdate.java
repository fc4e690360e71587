package com.telrelia.readerconfig.reader;

/** Progress of a firmware download: percent sent, or -1 once the reader reboots into it. */
public class FirmwareUpdate
{
    public final int percent;

    public FirmwareUpdate(int percent) { this.percent = percent; }
}

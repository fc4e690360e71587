package com.telrelia.readerconfig.reader;

/** Told of the progress of a firmware download. */
public interface FirmwareUpdateListener
{
    public void firmwareUpdateEvent(FirmwareUpdate event);
}

package com.telrelia.readerconfig.reader;

/** Told of each reader that answers UDP discovery. */
public interface UDPDiscoveryListener
{
    public void udpDiscoveryEvent(UDPDiscoveryEvent event);
}

/*
 * Wraps one discovery reply in a UDPChannelSettings keyed by the reader's MAC address, so a
 * listener gets its address, port and any HTTPS port together.
 */
package com.telrelia.readerconfig.reader;

/** A reader answered UDP discovery. */
public class UDPDiscoveryEvent
{
    private UDPChannelSettings _settings;

    public UDPDiscoveryEvent(byte[] macAddress, String ipAddress, String port)
    {
        // Leaves the HTTPS port null, so the settings' list entry always shows the plain port.
        this(macAddress, ipAddress, port, null);
    }

    public UDPDiscoveryEvent(byte[] macAddress, String ipAddress, String port, String httpsPort)
    {
        _settings = new UDPChannelSettings(macAddress);
        _settings.setIPAddress(ipAddress);
        _settings.setPort(port);
        _settings.setHTTPSPort(httpsPort);
    }

    public UDPChannelSettings getUDPChannelSettings() { return _settings; }
}

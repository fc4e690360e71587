package com.telrelia.readerconfig.reader;

import java.util.Arrays;

/**
 * What a reader reports over the UDP channel, keyed by its MAC address: the answer to discovery
 * or to a get or set of its network settings. Values are kept as the reader sends them; "E,8"
 * marks an answer that refused the credentials.
 */
public class UDPChannelSettings
{
    private byte[] _macAddress;
    private String _ipAddress;
    private String _port;
    private String _httpsPort;
    private String _subnetMask;
    private String _gatewayAddress;
    private String _dhcp;
    private String _hostname;
    private String _domain;
    private String _enabled;
    private boolean _supportsPort;
    private boolean _isM250;
    private boolean _isHTTPSConnect;

    public UDPChannelSettings(byte[] macAddress) { _macAddress = macAddress; }

    /** The MAC address as hex octets joined by colons, or null for no address. */
    public static String MACAddressToString(byte[] macAddress)
    {
        return MACAddressToString(macAddress, ":");
    }

    /** The MAC address as lower-case hex octets joined by separator (none when it is null). */
    public static String MACAddressToString(byte[] macAddress, String separator)
    {
        if (macAddress == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < macAddress.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(String.format("%02x", macAddress[i] & 0xff));
        }
        return sb.toString();
    }

    public byte[] getMACAddress() { return _macAddress; }
    public String getMACAddressAsString() { return MACAddressToString(_macAddress); }

    public String getIPAddress() { return _ipAddress; }
    public void setIPAddress(String ipAddress) { _ipAddress = ipAddress; }

    /** The command port of an M200 or the HTTP port of an M250. */
    public String getPort() { return _port; }
    public void setPort(String port) { _port = port; }

    public String getHTTPSPort() { return _httpsPort; }
    public void setHTTPSPort(String httpsPort) { _httpsPort = httpsPort; }

    public String getSubnetMask() { return _subnetMask; }
    public void setSubnetMask(String subnetMask) { _subnetMask = subnetMask; }

    public String getGatewayAddress() { return _gatewayAddress; }
    public void setGatewayAddress(String gatewayAddress) { _gatewayAddress = gatewayAddress; }

    public String getDHCP() { return _dhcp; }
    public void setDHCP(String dhcp) { _dhcp = dhcp; }

    public String getHostname() { return _hostname; }
    public void setHostname(String hostname) { _hostname = hostname; }

    public String getDomain() { return _domain; }
    public void setDomain(String domain) { _domain = domain; }

    public String getEnabled() { return _enabled; }
    public void setEnabled(String enabled) { _enabled = enabled; }

    public boolean supportsPort() { return _supportsPort; }
    public void setSupportsPort(boolean supportsPort) { _supportsPort = supportsPort; }

    public boolean isM250() { return _isM250; }
    public void setIsM250(boolean isM250) { _isM250 = isM250; }

    /** True when the reader was last reached over HTTPS, so its HTTPS port is the one shown. */
    public void setHTTPSConnect(boolean isHTTPSConnect) { _isHTTPSConnect = isHTTPSConnect; }

    public boolean equals(Object o)
    {
        return (o instanceof UDPChannelSettings) && Arrays.equals(_macAddress, ((UDPChannelSettings)o)._macAddress);
    }

    public int hashCode()
    {
        return Arrays.hashCode(_macAddress);
    }

    /**
     * The address list entry, "address:port [model MAC]". The address and port come first so that
     * an edited entry still reads as host and port.
     */
    public String toString()
    {
        String port = ((_isHTTPSConnect || _port == null) && _httpsPort != null) ? _httpsPort : _port;
        return _ipAddress + (port == null ? "" : ":" + port) + " [" + (_isM250 ? "M250 " : "M200 ")
            + getMACAddressAsString() + "]";
    }
}

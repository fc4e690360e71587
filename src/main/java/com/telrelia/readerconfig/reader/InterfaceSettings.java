package com.telrelia.readerconfig.reader;

/**
 * Settings and status of one network interface of a reader, such as eth0 (wired) or eth1
 * (wireless). The status fields hold what the reader reports it is using now.
 */
public class InterfaceSettings
{
    private String _id;
    private byte[] _macAddress;
    private String _hostname;
    private String _domain;
    private String _ipAddress;
    private String _subnetMask;
    private String _gatewayAddress;
    private String _ipAddressStatus;
    private String _subnetMaskStatus;
    private int _port;
    private int _currentPort;
    private int _httpsPort;
    // Defaults of the M200 command port, used until the reader reports its own.
    private int _keepAlive = 2;
    private int _keepAliveTimeout = 1000;
    private int _bufferSize = 1400;
    private int _timeout = 500;
    private boolean _isDHCP;
    private boolean _supportsDHCP;
    private boolean _supportsPort;
    private boolean _isEnabled;
    private boolean _isActive;
    private boolean _isSSLConnect;
    private boolean _isWireless;
    private String _ssid;
    private String _signalLevel;
    private String _speed;

    public InterfaceSettings(String id) { _id = id; }

    public String getId() { return _id; }

    public byte[] getMACAddress() { return _macAddress; }
    public void setMACAddress(byte[] macAddress) { _macAddress = macAddress; }

    public String getHostname() { return _hostname; }
    public void setHostname(String hostname) { _hostname = hostname; }

    public String getDomain() { return _domain; }
    public void setDomain(String domain) { _domain = domain; }

    public String getIPAddress() { return _ipAddress; }
    public void setIPAddress(String ipAddress) { _ipAddress = ipAddress; }

    public String getSubnetMask() { return _subnetMask; }
    public void setSubnetMask(String subnetMask) { _subnetMask = subnetMask; }

    public String getGatewayAddress() { return _gatewayAddress; }
    public void setGatewayAddress(String gatewayAddress) { _gatewayAddress = gatewayAddress; }

    public String getIPAddressStatus() { return _ipAddressStatus; }
    public void setIPAddressStatus(String ipAddressStatus) { _ipAddressStatus = ipAddressStatus; }

    public String getSubnetMaskStatus() { return _subnetMaskStatus; }
    public void setSubnetMaskStatus(String subnetMaskStatus) { _subnetMaskStatus = subnetMaskStatus; }

    /** The configured command or HTTP port; 0 means HTTP is turned off on an M250. */
    public int getPort() { return _port; }
    public void setPort(int port) { _port = port; }

    /** The port the reader is reached on now. */
    public int getCurrentPort() { return _currentPort; }
    public void setCurrentPort(int currentPort) { _currentPort = currentPort; }

    public int getHTTPSPort() { return _httpsPort; }
    public void setHTTPSPort(int httpsPort) { _httpsPort = httpsPort; }

    public int getKeepAlive() { return _keepAlive; }
    public void setKeepAlive(int keepAlive) { _keepAlive = keepAlive; }

    public int getKeepAliveTimeout() { return _keepAliveTimeout; }
    public void setKeepAliveTimeout(int keepAliveTimeout) { _keepAliveTimeout = keepAliveTimeout; }

    public int getBufferSize() { return _bufferSize; }
    public void setBufferSize(int bufferSize) { _bufferSize = bufferSize; }

    public int getTimeout() { return _timeout; }
    public void setTimeout(int timeout) { _timeout = timeout; }

    public boolean isDHCP() { return _isDHCP; }
    public void setIsDHCP(boolean isDHCP) { _isDHCP = isDHCP; }

    public boolean supportsDHCP() { return _supportsDHCP; }
    public void setSupportsDHCP(boolean supportsDHCP) { _supportsDHCP = supportsDHCP; }

    public boolean supportsPort() { return _supportsPort; }
    public void setSupportsPort(boolean supportsPort) { _supportsPort = supportsPort; }

    public boolean isEnabled() { return _isEnabled; }
    public void setIsEnabled(boolean isEnabled) { _isEnabled = isEnabled; }

    /** True when the reader reports the interface up. */
    public boolean isActive() { return _isActive; }
    public void setIsActive(boolean isActive) { _isActive = isActive; }

    /** True when the reader is reached over HTTPS rather than HTTP. */
    public boolean isSSLConnect() { return _isSSLConnect; }
    public void setSSLConnect(boolean isSSLConnect) { _isSSLConnect = isSSLConnect; }

    public boolean isWireless() { return _isWireless; }
    public void setIsWireless(boolean isWireless) { _isWireless = isWireless; }

    public String getSSID() { return _ssid; }
    public void setSSID(String ssid) { _ssid = ssid; }

    /** Signal level in dBm, as text. */
    public String getSignalLevel() { return _signalLevel; }
    public void setSignalLevel(String signalLevel) { _signalLevel = signalLevel; }

    /** Link speed in Mb/s, as text. */
    public String getSpeed() { return _speed; }
    public void setSpeed(String speed) { _speed = speed; }
}

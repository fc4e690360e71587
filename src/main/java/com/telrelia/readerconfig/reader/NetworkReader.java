package com.telrelia.readerconfig.reader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A reader with network interfaces: its interface settings by id (eth0 always, eth1 on readers
 * with a wireless interface), upconnect and wireless settings and the UDP channel that reaches it
 * when its TCP or HTTP port does not.
 */
public abstract class NetworkReader extends Reader
{
    /** Radio frequency of the reader. */
    public static enum Frequency { F303, F433 };

    private Map<String, InterfaceSettings> _interfaces = new LinkedHashMap<String, InterfaceSettings>();
    private UDPChannel _udpChannel;
    private boolean _supportsLogin;
    private boolean _supportsUpconnect;
    private Frequency _frequency = Frequency.F433;
    private UpconnectSettings _upconnectSettings = new UpconnectSettings();
    private List<UpconnectSettings> _upconnectSettingsList;
    private List<WirelessSettings> _wirelessSettingsList;
    private List<String> _deletedWirelessList;

    public NetworkReader(String hostname, int port)
    {
        setDevice(hostname);
        InterfaceSettings eth0 = new InterfaceSettings("eth0");
        eth0.setPort(port);
        eth0.setCurrentPort(port);
        addInterfaceSettings("eth0", eth0);
    }

    public InterfaceSettings getInterfaceSettings(String id) { return _interfaces.get(id); }
    public void addInterfaceSettings(String id, InterfaceSettings settings) { _interfaces.put(id, settings); }

    public UDPChannel getUDPChannel() { return _udpChannel; }
    public void setUDPChannel(UDPChannel channel) { _udpChannel = channel; }

    public boolean supportsLogin() { return _supportsLogin; }
    public void setSupportsLogin(boolean supportsLogin) { _supportsLogin = supportsLogin; }

    public boolean supportsUpconnect() { return _supportsUpconnect; }
    public void setSupportsUpconnect(boolean supportsUpconnect) { _supportsUpconnect = supportsUpconnect; }

    public void setFrequency(Frequency frequency) { _frequency = frequency; }
    public boolean is433() { return _frequency == Frequency.F433; }

    /** The single upconnect of an M200. */
    public UpconnectSettings getUpconnectSettings() { return _upconnectSettings; }
    public void setUpconnectSettings(UpconnectSettings settings) { _upconnectSettings = settings; }

    /** The upconnects of an M250, each with its own id. */
    public List<UpconnectSettings> getUpconnectSettingsList() { return _upconnectSettingsList; }
    public void setUpconnectSettingsList(List<UpconnectSettings> list) { _upconnectSettingsList = list; }

    public List<WirelessSettings> getWirelessSettingsList() { return _wirelessSettingsList; }
    public void setWirelessSettingsList(List<WirelessSettings> list) { _wirelessSettingsList = list; }

    /** Ids of the wireless networks removed since the last load; null when none was. */
    public List<String> getDeletedWirelessList() { return _deletedWirelessList; }
    public void setDeletedWirelessList(List<String> list) { _deletedWirelessList = list; }

    /** After a save the configured port is the one the reader listens on. */
    public void updatePort()
    {
        InterfaceSettings eth0 = getInterfaceSettings("eth0");
        eth0.setCurrentPort(eth0.isSSLConnect() ? eth0.getHTTPSPort() : eth0.getPort());
    }

    /**
     * Whether the reader must be told to interrupt its work before a connection. The readers of
     * this version name no interrupt command, so none needs it.
     */
    public boolean interruptReader() { return false; }

    /** No reader of this version names an interrupt command, so there is nothing to send. */
    public void sendInterruptRequest(String userId, String password, int timeout) throws ReaderException { }

    public abstract void uploadSecuritySettings(String userId, String password) throws ReaderException;

    public abstract void uploadUpconnectSettings(UpconnectSettings settings, boolean updatePassword) throws ReaderException;
}

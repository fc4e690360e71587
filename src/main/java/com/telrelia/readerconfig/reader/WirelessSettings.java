package com.telrelia.readerconfig.reader;

/**
 * One wireless network an M250 may join. Networks sort with the highest priority first, the
 * order in which the reader tries them and the table shows them. Dirty entries are written back.
 */
public class WirelessSettings implements Comparable<WirelessSettings>
{
    private String _id;
    private String _ssid;
    private String _security;
    private int _priority;
    private boolean _isEnabled;
    private boolean _wepSharedAuth;
    private String _wepKey;
    private String _psaKey;
    private String _username;
    private String _password;
    private boolean _dirty;

    /** The reader's id of the network; null until it is created on the reader. */
    public String getID() { return _id; }
    public void setID(String id) { _id = id; }

    public String getSSID() { return _ssid; }
    public void setSSID(String ssid) { _ssid = ssid; }

    /** One of "wpa", "wpa-eap", "wep" or "none". */
    public String getSecurity() { return _security; }
    public void setSecurity(String security) { _security = security; }

    public int getPriority() { return _priority; }
    public void setPriority(int priority) { _priority = priority; }

    public boolean isEnabled() { return _isEnabled; }
    public void setIsEnabled(boolean isEnabled) { _isEnabled = isEnabled; }

    public boolean isWepSharedAuth() { return _wepSharedAuth; }
    public void setWepSharedAuth(boolean wepSharedAuth) { _wepSharedAuth = wepSharedAuth; }

    public String getWepKey() { return _wepKey; }
    public void setWepKey(String wepKey) { _wepKey = wepKey; }

    /** The WPA pre-shared key. */
    public String getPsaKey() { return _psaKey; }
    public void setPsaKey(String psaKey) { _psaKey = psaKey; }

    public String getUsername() { return _username; }
    public void setUsername(String username) { _username = username; }

    public String getPassword() { return _password; }
    public void setPassword(String password) { _password = password; }

    public boolean isDirty() { return _dirty; }
    public void setDirty(boolean dirty) { _dirty = dirty; }

    public int compareTo(WirelessSettings other)
    {
        return Integer.compare(other._priority, _priority);
    }
}

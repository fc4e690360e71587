package com.telrelia.readerconfig.reader;

/**
 * An outgoing connection the reader opens to a host. An M200 has one; an M250 keeps a list, each
 * entry under its own id.
 */
public class UpconnectSettings
{
    private String _id;
    private boolean _isNew;
    private boolean _isEnabled;
    private String _hostname;
    private int _port;
    private String _connectId;
    private String _password;

    /** The reader's id of the entry, such as u0. */
    public String getId() { return _id; }
    public void setId(String id) { _id = id; }

    /** True for an entry the reader has no id for yet, so it is created rather than changed. */
    public boolean isNew() { return _isNew; }
    public void setNew(boolean isNew) { _isNew = isNew; }

    public boolean isEnabled() { return _isEnabled; }
    public void setEnabled(boolean isEnabled) { _isEnabled = isEnabled; }

    public String getHostname() { return _hostname; }
    public void setHostname(String hostname) { _hostname = hostname; }

    public int getPort() { return _port; }
    public void setPort(int port) { _port = port; }

    /** The id the reader gives the host when it connects. */
    public String getConnectId() { return _connectId; }
    public void setConnectId(String connectId) { _connectId = connectId; }

    public String getPassword() { return _password; }
    public void setPassword(String password) { _password = password; }
}

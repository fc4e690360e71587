package com.telrelia.readerconfig.reader;

import com.telrelia.readerconfig.utilities.ZipUtilities;

import java.io.IOException;

/**
 * A reader found on a serial port or on the network: its model, version, transport, credentials
 * and the state of the save in progress (firmware update, verify, reboot delay).
 */
public abstract class Reader
{
    /** How the reader is reached: a serial line, directly over TCP or HTTP, or the UDP channel. */
    public static enum Transport { SERIAL, DIRECT, UDP };

    // Firmware images are read from this zip, which the user places in the working directory.
    private static final String ZIP_FILENAME = "firmware.zip";

    protected String _model;
    protected FirmwareUpdateListener _updateListener;

    private String _device;
    private Version _version;
    private String _build;
    private Transport _transport = Transport.DIRECT;
    private String _userId;
    private String _password;
    private boolean _loginEnabled;
    private boolean _firmwareUpdate;
    private boolean _doVerify;
    // Milliseconds a save waits for the reader to come back after it was told to reboot.
    private int _rebootDelay = 5000;
    private String _oem;

    public String getModel() { return _model; }
    public void setModel(String model) { _model = model; }

    public String getDevice() { return _device; }
    public void setDevice(String device) { _device = device; }

    public Version getVersion() { return _version; }
    public void setVersion(Version version) { _version = version; }

    public String getBuild() { return _build; }
    public void setBuild(String build) { _build = build; }

    public void setTransport(Transport transport) { _transport = transport; }
    public boolean isSerial() { return _transport == Transport.SERIAL; }
    public boolean isDirect() { return _transport == Transport.DIRECT; }
    public boolean isUDP() { return _transport == Transport.UDP; }

    public String getUserId() { return _userId; }
    public void setUserId(String userId) { _userId = userId; }

    public String getPassword() { return _password; }
    public void setPassword(String password) { _password = password; }

    public boolean loginEnabled() { return _loginEnabled; }
    public void setLoginEnabled(boolean loginEnabled) { _loginEnabled = loginEnabled; }

    /** True while the next build and upload send a firmware image instead of settings. */
    public boolean isFirmwareUpdate() { return _firmwareUpdate; }
    public void setFirmwareUpdate(boolean firmwareUpdate) { _firmwareUpdate = firmwareUpdate; }

    /** True when the reader is to be loaded again after a save, so the panels show what it holds. */
    public boolean doVerify() { return _doVerify; }
    public void setDoVerify(boolean doVerify) { _doVerify = doVerify; }

    public int getRebootDelay() { return _rebootDelay; }
    public void setRebootDelay(int rebootDelay) { _rebootDelay = rebootDelay; }

    public void setFirmwareUpdateListener(FirmwareUpdateListener listener) { _updateListener = listener; }

    /** Firmware goes over the serial line or the direct connection, never over the UDP channel. */
    public boolean supportsUpgrade() { return !isUDP(); }

    public String getZipFilename() { return ZIP_FILENAME; }

    /**
     * The top folder of the firmware zip, under which each model keeps its images. Null when the
     * zip cannot be read.
     */
    public String getOEM()
    {
        if (_oem == null) {
            try {
                String[] top = ZipUtilities.getDirectoryList(getZipFilename(), "");
                if (top != null && top.length > 0) {
                    _oem = top[0];
                }
            } catch (IOException e) {
                // No zip: the image list reports the error.
            }
        }
        return _oem;
    }

    /** Firmware image names, newest first, that this reader can be upgraded to. */
    public abstract String[] getAvailableImages() throws ReaderException;

    public abstract void load(String userId, String password) throws ReaderException;

    public abstract void build() throws ReaderException;

    public abstract void upload() throws ReaderException, TimeoutException;

    public abstract boolean verify() throws ReaderException;

    public abstract void close(CommandRunner cr);

    public abstract void uploadFirmwareImage(CommandRunner cr, String filename) throws ReaderException;
}

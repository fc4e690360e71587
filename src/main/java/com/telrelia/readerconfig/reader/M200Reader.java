package com.telrelia.readerconfig.reader;

import com.telrelia.readerconfig.ui.IPAddressField;
import com.telrelia.readerconfig.ui.ResourceBundle;
import com.telrelia.readerconfig.utilities.Base64;
import com.telrelia.readerconfig.utilities.IPAddress;
import com.telrelia.readerconfig.utilities.NetCommandRunner;
import com.telrelia.readerconfig.utilities.TFTP;
import com.telrelia.readerconfig.utilities.UbicomFileSystem;
import com.telrelia.readerconfig.utilities.Utilities;
import com.telrelia.readerconfig.utilities.ZipUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

/** M200, MR-2, or Spider V Reader
 */
public class M200Reader extends NetworkReader implements CommPortDevice
{
    /** Reader Type
     */
    public static enum Type { M200, MR2, SPIDERV };

    // Banner found in the network image of a 303 MHz reader
    private final byte[] Banner303 = { '3', '0', '3', ' ', 'M', 'H', 'z', ' ', 'R', 'e', 'a', 'd', 'e', 'r' };
    
    // Sub-directory containing the m200 firmware images
    private static final String MODELDIR = "/m200";
    
    // Name of A_ firmware image sub-directory
    private static final String A_IMAGES = "a_img";
    
    // Name of B_ firmware image sub-directory
    private static final String B_IMAGES = "b_img";
    
    private String[] _aImages;
    private String[] _bImages;
    private String[] _displayNames;
    
    private Type _type;
    private String _prodId;
    private String _jmodel;
    private boolean _isJapan;
    private boolean _supportsAttributeStore;

    private CommPortIdentifier _comm;
    
    private File _fwFile;
    private String _tftpFile;
    
    private AtomicBoolean _serialLock;
    
    /** Constructs an M200Reader object, given a device name or an ip address
     *  @param hostname the name or ip address of the reader
     */
    public M200Reader(String hostname)
    {
        // 6500 is the default command port.
        this(hostname, 6500);
    }
    
    /** Constructs an M200Reader object, given a device name or an ip address and a port number
     *  @param hostname the name or ip address of the reader
     *  @param port the port number
     */
    public M200Reader(String hostname, int port)
    {
        super(hostname, port);
        
        // Both the configured port and the current port start at the given value.
        getInterfaceSettings("eth0").setPort(port);
        getInterfaceSettings("eth0").setCurrentPort(port);

        this._type = Type.M200;
        this._isJapan = false;
        this._prodId = null;
        this._jmodel = null;
        this._supportsAttributeStore = false;
        this._serialLock = new AtomicBoolean(false);
    }
    
    /** Constructs an M200Reader object for the specified serial port
     *  @param model the model designator
     *  @param comm the serial comm port identifier
     */
    public M200Reader(String model, CommPortIdentifier comm) {
        // The comm port name serves as the device name.
        super(comm.getName(), 6500);
        
        setModel(model);
        setTransport(Transport.SERIAL);
        
        this._comm = comm;
        this._type = Type.M200;
        this._isJapan = false;
        this._prodId = null;
        this._jmodel = null;
        this._supportsAttributeStore = false;
        this._serialLock = new AtomicBoolean(false);
    }
    
    /** Sets the reader's country.
     *  @param isJapan true if the reader's country is Japan, false otherwise
     */
    public void setIsJapan(boolean isJapan) { this._isJapan = isJapan; }
    
    /** Sets the model type
     *  @param type the model type, either M200, MR2, or SPIDER V
     */
    public void setType(Type type)
    {
        this._type = type;
        // M200 leaves _jmodel unchanged. A value set here is kept by getVersion, which fills
        // _jmodel only when it is null.
        if (_type == Type.MR2) {
            _jmodel = "MR-2";
        } else if (_type == Type.SPIDERV) {
            _jmodel = "Spider V";
        }   
    }

    /** Returns the directory name containing the firmware images
     */
    protected String getImgDirectory() { return MODELDIR.substring(1); }
    
    /** Returns true if the reader's firmware supports the attribute store
     *  @return true if the reader's firmware supports the attribute store, false otherwise
     */
    public boolean supportsAttributeStore() { return _supportsAttributeStore; }
    
    /** Sets the flag that indicates if the reader's firmware supports the attribute store
     *  @param supportsAttributeStore true if the reader's firmware supports the attribute store, false otherwise
     */
    public void setSupportsAttributeStore(boolean supportsAttributeStore) { _supportsAttributeStore = supportsAttributeStore; }
            
    /* (non-Javadoc)
     * @see com.telrelia.readerconfig.reader.NetworkReader#getAvailableImages()
     */
    public String[] getAvailableImages() throws ReaderException
    {
        if (_displayNames == null) {
            // Firmware images are not loaded yet, so load them now.
            try {
                // Images are loaded only once. A failure leaves _displayNames null, so the next
                // call retries.
                _aImages = ZipUtilities.getDirectoryList(getZipFilename(),getOEM() + MODELDIR + "/" + A_IMAGES);
                _bImages = ZipUtilities.getDirectoryList(getZipFilename(),getOEM() + MODELDIR + "/" + B_IMAGES);
            
                if (_aImages == null || _aImages.length <= 0) {
                    throw new ReaderException("No firmware images found in the A_img firmware directory.");
                }
                if (_bImages == null || _bImages.length <= 0) {
                    throw new ReaderException("No firmware images found in the B_img firmware directory.");
                }
                
                // Sort the lists
                Arrays.sort(_aImages);
                Arrays.sort(_bImages);
                
                // Display names drop the A_ prefix and the .IMG extension, for example A_1.2.3.IMG
                // is shown as 1.2.3.
                _displayNames = new String[_aImages.length];
                String[] temp = new String[_aImages.length];
                for (int i = 0; i < _aImages.length; i++) {
                    // Strip off the A_ prefix and .IMG extension
                    String name = _aImages[i];
                    int index = name.indexOf("A_");
                    if (index != -1) {
                        name = name.substring("A_".length());
                    }

                    index = name.indexOf(".IMG");
                    if (index != -1) {
                        name = name.substring(0, index);
                    }
                    // Reverse the arrays to list the newest firmware first
                    temp[_aImages.length-i-1] = _aImages[i];
                    _displayNames[_aImages.length-i-1] = name;
                }
                _aImages = temp;
            } catch (Exception e) {
                throw new ReaderException(e.getMessage());
            }
        }
        return _displayNames;
    }

    /** Opens a communication channel to the reader for serial communications
     * @see com.telrelia.readerconfig.reader.CommPortDevice#open(int)
     */
    public CommPortChannel open(int baudRate) throws ReaderException
    {
        CommPortChannel commPort = null;

        // The AtomicBoolean serves both as the monitor and as the busy flag. The flag is true from
        // here until close(CommPortChannel) clears it and wakes one waiter, so only one serial
        // channel is open per reader at a time. A channel that fails to open gives the flag back.
        synchronized (_serialLock) {
            try {
                while (_serialLock.get()) {
                    _serialLock.wait();
                }
                _serialLock.set(true);
                commPort = new CommPortChannel(_comm);
                commPort.open(baudRate);
                
                if (commPort.isConnected()) {
                    String line = null;
                    // The probe sends up to 8 carriage returns at 38400 baud and 4 at other rates.
                    // A reply ending in "E,2" ends it early. If no such reply arrives, the channel
                    // is still returned.
                    int maxTries = (baudRate == 38400 ? 8 : 4);
                    for (int i = 0; i < maxTries; i++) {
                        commPort.sendCR();
                        
                        line = commPort.readLine();
                        if (line != null && line.endsWith("E,2")) {
                            // No such command, so we must be talking to the reader
                            break;
                        }
                    }
                }
            } catch (InterruptedException ie) {
                throw new ReaderException(ie.getMessage());
            } catch (IOException e) {
                close(commPort);
                throw new ReaderException(e.getMessage());
            } catch (PortInUseException e) {
                _serialLock.set(false);
                _serialLock.notify();
                throw new ReaderException(e.getMessage());
            }
            catch (UnsupportedCommOperationException e) {
                _serialLock.set(false);
                _serialLock.notify();
                throw new ReaderException(e.getMessage());
            }
        }
        
        return commPort;
    }
    
    /* (non-Javadoc)
     * @see com.telrelia.readerconfig.reader.Reader#close(com.telrelia.readerconfig.reader.CommandRunner)
     */
    public void close(CommandRunner cr)
    {
        // Serial channels must go through the overload that releases the serial lock.
        if (cr instanceof CommPortChannel) {
            close((CommPortChannel)cr);
        } else {
            cr.close();
        }
    }
    
    /** Release the communication channel to the reader
     */
    public void close(CommPortChannel commPort)
    {
        synchronized (_serialLock) {
            // A channel closed before gave the lock back then, so closing it again leaves alone a
            // lock that another thread may hold now.
            if (!commPort.isConnected()) {
                return;
            }
            try {
                commPort.close();
            } catch (Exception e) {
            } finally {
                _serialLock.set(false);
                _serialLock.notify();
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.telrelia.readerconfig.reader.Reader#load()
     */
    public void load(String userId, String password) throws ReaderException
    {
        InterfaceSettings eth0 = getInterfaceSettings("eth0");
        eth0.setIsEnabled(true);
        
        if (isSerial()) {
            CommandRunner cr = open(115200);
        
            // A failed command closes the channel, which releases the serial lock.
            boolean needReboot;
            try {
                // Get the version
                getVersion(cr);
                loginReader(cr, userId, password);
                setUserId(userId);
                setPassword(password);
            
                // Turn debug off so we get a command response
                cr.runCommand("M,0\r", false);
            
                // Get the type designator
                getType(cr);
            
                // Get network configuration settings
                getNetworkSettings(cr);
            
                // Get upconnect settings
                if (supportsAttributeStore()) {
                    getUpconnectSettings(cr);
                }
            
                needReboot = setJModelAndProdId(cr);
            } catch (ReaderException e) {
                close(cr);
                throw e;
            }
                      
            // Writing jmodel or prodid requires a reboot. The reader is restarted and
            // ReloadException tells the caller to load again. The finally still closes the
            // channel, which releases the serial lock.
            if (needReboot) {
                try {
                    // Reboot the reader
                    cr.runCommand("K\r", false);
                    throw new ReloadException("reloadreader");
                } finally {
                    try { close(cr); } catch (Exception e) {}
                }
            } else {
                close(cr);
                // A serial load succeeds only on readers with an attribute store. For other
                // readers the channel is closed and an error is raised.
                if (!supportsAttributeStore()) {
                    throw new ReaderException(ResourceBundle.translate("Reader.serialToNetwork"));
                }
            }
        } else if (isDirect()) {
        
            // Ask the reader to interrupt if interrupts are required
            if (interruptReader()) {
                sendInterruptRequest(userId, password, 2000);
            }
            
            // Open network command runner channel
            NetCommandRunner cr = null;
            try {
                cr = new NetCommandRunner(getDevice(), eth0.getCurrentPort(), eth0.getMACAddress() != null);
            } catch (ConnectionInUseException ciu) {
                // When someone else is holding the connection, let the exception
                // flow up the stack to try again in a few seconds.
                throw ciu;
            } catch (ReaderException re) {
                // When a MAC address is known, a failed TCP connection switches the transport to
                // UDP. The load is then redone over that transport.
                if (eth0.getMACAddress() == null) {
                    throw re;
                } else {
                    setTransport(Transport.UDP);
                    load(userId, password);
                    return;
                }
            }
        
            // Get the firmware version and model. A failed command closes the connection.
            boolean foundType;
            boolean needReboot;
            try {
                getVersion(cr);
            
                // Log into the reader
                loginReader(cr, userId, password);
                setUserId(userId);
                setPassword(password);
            
                // Turn debug off so we get a command response
                cr.runCommand("M,0\r", false);
            
                // Get the type designator
                foundType = getType(cr);
            
                // Get network configuration settings
                eth0.setIPAddress(null);
                try {
                    getNetworkSettings(cr);
                } catch (ReaderException ignored) {
                    // Any error can be ignored because if the command was
                    // not successful, the ip address assignment is skipped.
                }
            
                if (supportsAttributeStore()) {
                    getUpconnectSettings(cr);
                }

                needReboot = setJModelAndProdId(cr);
            } catch (ReaderException e) {
                close(cr);
                throw e;
            }
            
            if (needReboot) {
                try {
                    // Reboot the reader
                    cr.runCommand("K\r", false);
                    throw new ReloadException("reloadreader");
                } finally {
                    try { close(cr); } catch (Exception e) {}
                }
            } else {
                close(cr);
            
                //-- NOTE: The network settings can be in the attribute store or in a
                //--       text file in the file system.  Read and parse the file system
                //--       when the settings may not be in the attribute store.
                
                try {
                    // The file system is read when no address was reported, when :ver gave no
                    // type, or when the attribute store is absent. In every other case the
                    // attribute store is taken as the source of the settings.
                    if (eth0.getIPAddress() == null || !foundType || !supportsAttributeStore()) {  
                        // Network settings not on the attribute store.  Need to read
                        // the contents of the file system via TFTP.  But first, read
                        // in the firmware file that contains the firmware type.
                        _tftpFile = null;
                        TFTP tftpReader = new TFTP(getDevice());
                        File tempFile = File.createTempFile("ufs", "tmp");
                        tempFile.deleteOnExit();
                        // This path is kept in _tftpFile because build() and buildFirmwareImage()
                        // reuse the file system read here when the attribute store is absent. A
                        // direct load must therefore run before those calls.
                        _tftpFile = tempFile.getCanonicalPath();
                        tftpReader.getFile("/", true, _tftpFile, true);
                        
                        UbicomFileSystem ufs = new UbicomFileSystem(tempFile);
                        for (int i = 0; i < ufs.getFileCount(); i++) {
                            if (eth0.getIPAddress() == null && ufs.getFileName(i).endsWith("/network.txt")) {
                                // Set the default network settings
                                byte[] networkSettings = ufs.getFileContents(i);
                                if (networkSettings != null) {
                                    ByteArrayInputStream inputStream = new ByteArrayInputStream(networkSettings);
                                    
                                    // network.txt is hex text read in a fixed order: 8 digits for
                                    // the IP, 8 for the mask, 8 for the gateway, 2 for keep-alive,
                                    // then 4 each for keep-alive timeout, buffer size and timeout.
                                    // This is the layout written by networkSettingsToByteArray.
                                    eth0.setIPAddress(getNetworkAddress(inputStream));
                                    eth0.setSubnetMask(getNetworkAddress(inputStream));
                                    eth0.setGatewayAddress(getNetworkAddress(inputStream));
                                    // A truncated network.txt fails in toHex with
                                    // IllegalArgumentException, which the IOException handler
                                    // below does not catch.
                                    eth0.setKeepAlive(getNextOctet(inputStream));
                                    eth0.setKeepAliveTimeout(getNextInt(inputStream));
                                    eth0.setBufferSize(getNextInt(inputStream));
                                    eth0.setTimeout(getNextInt(inputStream));
                                    // The file system format has no port field, so the default
                                    // port is always used here.
                                    eth0.setPort(6500);
                                    
                                    inputStream.close();
                                }
                            } else if (ufs.getFileName(i).endsWith("/Bcom.bin") && !foundType) {
                                // Determine if this reader is 303 or 433 type
                                byte[] networkImg = ufs.getFileContents(i);
                                // A reader counts as 433 MHz unless the 303 banner is found. A
                                // missing image therefore also means 433.
                                boolean is433 = true;
                                
                                if (networkImg != null) {
                                    // The scan stops at the first full banner match.
                                    for (int j = 0; j < networkImg.length && is433; j++) {
                                        if (networkImg[j] == Banner303[0]) {
                                            if (j + Banner303.length <= networkImg.length) {
                                                boolean found303Banner = true;
                                                for (int k = 0; k < Banner303.length; k++) {
                                                    if (networkImg[k+j] != Banner303[k]) {
                                                        found303Banner = false;
                                                        break;
                                                    }
                                                }
                                                if (found303Banner) {
                                                    is433 = false;
                                                }
                                            }
                                        }
                                    }
                                }
                                setFrequency(is433 ? Frequency.F433 : Frequency.F303);
                            }
                        }
                        
                        // If :ver set no product ID, it is derived from the frequency.
                        if (_prodId == null) {
                        	_prodId = (is433() ? "UBI433" : "UBI303");
                        }
                    }
                } catch (IOException e) {
                    throw new ReaderException(e.getMessage());
                }
                
                // When the subnet mask is zero, the default subnet mask is used for
                // the IP address that is reported.  We don't know the contents of
                // the attribute store, so we set the status fields so that we do
                // not write back the default subnet mask values when configuring 
                // the reader.
                eth0.setIPAddressStatus(eth0.getIPAddress());
                eth0.setSubnetMaskStatus(eth0.getSubnetMask());
                
                eth0.setIsActive(true);
            }
        } else {
            // LOAD using UDP to get the network settings for the specified MAC address.
            UDPChannelSettings udpSettings = getUDPChannel().getLegacyNetworkSettings(eth0.getMACAddress(), userId, password);
            if (udpSettings != null) {
                eth0.setIPAddress(udpSettings.getIPAddress());
                eth0.setSubnetMask(udpSettings.getSubnetMask());
                eth0.setGatewayAddress(udpSettings.getGatewayAddress());
                eth0.setSupportsDHCP(true);
                // DHCP is represented by the address 0.0.0.0.
                eth0.setIsDHCP(eth0.getIPAddress() != null && eth0.getIPAddress().equals("0.0.0.0"));
                setSupportsLogin(false);
                setLoginEnabled(userId != null && userId.length() != 0 || password != null && password.length() != 0);
                setUserId(userId);
                setPassword(password);

                String macString = UDPChannelSettings.MACAddressToString(eth0.getMACAddress(), null);
                // For a 12-character MAC string this keeps the last six characters.
                eth0.setHostname("telrelia" + macString.substring(6));
                eth0.setSupportsPort(udpSettings.supportsPort());
                if (eth0.supportsPort()) {
                    // A port string that is not numeric throws NumberFormatException here.
                    eth0.setPort(Integer.parseInt(udpSettings.getPort()));
                } else {
                    eth0.setPort(6500);
                }
            }
        }
    }

    /** Attempts to log into the reader to determine if the reader supports the login command
     *  @param cr the channel with which to perform the login
     *  @param userId the userId to use for the authentication request
     *  @param password the password to use for the authentication request
     *  @throws ReaderException
     */
    protected void loginReader(CommandRunner cr, String userId, String password) throws ReaderException 
    {
        boolean closeConnection = false;
        
        try {
            String command = ":login," + (userId == null ? "" : userId) + 
                             "," + (password == null ? "" : password) + "\r";
            String rsp = cr.runCommand(command);
            // Both "E,8" (rejected) and "=,login" show that the firmware knows the login command.
            // Any other reply marks login as unsupported.
            setSupportsLogin(rsp != null && (rsp.equals("E,8") || rsp.equals("=,login")));
            if (rsp != null && rsp.equals("E,8") ) {
                // The flag is set before throwing so the finally closes the channel on rejected
                // credentials. Callers must not reuse the channel after any exception from this
                // method.
                closeConnection = true;                 
                throw new LoginException("Error:  Invalid reader credentials.");
            }
        
            setUserId(userId);
            setPassword(password);
            // Login counts as enabled when either the user ID or the password is non-empty; &&
            // binds tighter than ||.
            setLoginEnabled(userId != null && userId.length() != 0 || password != null && password.length() != 0); 
        } catch (ReaderException e) {
            closeConnection = true;
            throw e;
        } finally {
            if (closeConnection) {
                close(cr);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.telrelia.readerconfig.reader.Reader#build()
     */
    public void build() throws ReaderException
    {
        InterfaceSettings eth0 = getInterfaceSettings("eth0");
        
        if (isSerial()) {
            if (isFirmwareUpdate()) {
                // build the firmware image if any.  
                buildFirmwareImage();
            } else {
                // DHCP is represented by the address 0.0.0.0.
                if (eth0.supportsDHCP()) {
                    eth0.setIsDHCP(eth0.getIPAddress() != null && eth0.getIPAddress().equals("0.0.0.0"));
                }
                
                CommPortChannel commPort = open(115200);
                try {
                    loginReader(commPort, getUserId(), getPassword());
                
                    // Responses to the :set commands are not checked. A rejected value goes unnoticed
                    // here.
                    String rsp = commPort.runCommand(":set,ip," + eth0.getIPAddress() + "\r");
                    if (eth0.supportsPort()) {
                        rsp = commPort.runCommand(":set,port," + eth0.getPort()+ "\r");
                    }
                    rsp = commPort.runCommand(":set,subnet," + eth0.getSubnetMask() + "\r");
                    rsp = commPort.runCommand(":set,gw," + eth0.getGatewayAddress() + "\r");
                    rsp = commPort.runCommand(":set,ka," + eth0.getKeepAlive() + "\r");
                    rsp = commPort.runCommand(":set,kaintv," + eth0.getKeepAliveTimeout() + "\r");
                    rsp = commPort.runCommand(":set,pktlen," + eth0.getBufferSize() + "\r");
                    rsp = commPort.runCommand(":set,pktintv," + eth0.getTimeout() + "\r");
                } finally {
                    close(commPort);
                }
            }
        } else if (isDirect()) {
            if (isFirmwareUpdate()) {
                buildFirmwareImage();
            } else {
                try {
                    if (eth0.supportsDHCP()) {
                        eth0.setIsDHCP(eth0.getIPAddress() != null && eth0.getIPAddress().equals("0.0.0.0"));
                    }
                    
                    if (supportsAttributeStore()) {
                        if (interruptReader()) {
                            sendInterruptRequest(getUserId(), getPassword(), 2000);
                        }
                        
                        NetCommandRunner cr = new NetCommandRunner(getDevice(), eth0.getCurrentPort());
                        try {
                            loginReader(cr, getUserId(), getPassword());
    
                            String rsp = cr.runCommand(":set,ip," + eth0.getIPAddress() + "\r");
                            if (eth0.supportsPort()) {
                                rsp = cr.runCommand(":set,port," + eth0.getPort()+ "\r");
                            }
                            rsp = cr.runCommand(":set,subnet," + eth0.getSubnetMask() + "\r");
                            rsp = cr.runCommand(":set,gw," + eth0.getGatewayAddress() + "\r");
                            rsp = cr.runCommand(":set,ka," + eth0.getKeepAlive() + "\r");
                            rsp = cr.runCommand(":set,kaintv," + eth0.getKeepAliveTimeout() + "\r");
                            rsp = cr.runCommand(":set,pktlen," + eth0.getBufferSize() + "\r");
                            rsp = cr.runCommand(":set,pktintv," + eth0.getTimeout() + "\r");
                        } finally {
                            close(cr);
                        }
                        
                    } else {
                        // Take the file system read from the reader and replace
                        // the network settings in it.
                        _fwFile = File.createTempFile("fwi", "tmp");
                        _fwFile.deleteOnExit();

                        File f = new File(_tftpFile);
                        f.deleteOnExit();
                        UbicomFileSystem ufs = new UbicomFileSystem(f);
                        ufs.addReplaceFile("/network.txt", networkSettingsToByteArray());
                        ufs.writeFileSystem(_fwFile);
                    }
                } catch (IOException e) {
                    throw new ReaderException(e.getMessage());
                }
           }
        } else {
            eth0.setIsDHCP(eth0.getIPAddress() != null && eth0.getIPAddress().equals("0.0.0.0"));
            
            getUDPChannel().setLegacyNetworkSettings(eth0.getMACAddress(), 
                                                     eth0.getIPAddress(), 
                                                     (eth0.supportsPort() ? 
                                                      Integer.toString(eth0.getPort()) : null),
                                                     eth0.getSubnetMask(), 
                                                     eth0.getGatewayAddress(), 
                                                     getUserId(), 
                                                     getPassword());
            
        }
    }
    
    /** Builds a new firmware image if it was selected by the user
     *  @throws ReaderException
     */
    private void buildFirmwareImage() throws ReaderException
    {
        try {
            // With an attribute store the image starts from an empty file system. Without one it
            // starts from the file system read during load, so that reader's other files are kept.
            _fwFile = File.createTempFile("fwi", "tmp");
            _fwFile.deleteOnExit();
            UbicomFileSystem ufs = null;
                
            // Initialize firmware images if any
            String aFirmware = getAFirmwareFilename(getVersion());
            String bFirmware = getBFirmwareFilename(null);
               
            if (supportsAttributeStore()) {
                ufs = new UbicomFileSystem();
            } else {
                ufs = new UbicomFileSystem(new File(_tftpFile));
            }
            InputStream is = null;
            
            // Load the new "A_" firmware if any
            if (aFirmware != null) {
                is = ZipUtilities.getInputStream(getZipFilename(), aFirmware);
                byte[] aImage = Utilities.readContents(is);
                is.close();
                if (aImage != null) {
                    ufs.addReplaceFile("/A.bin", aImage);
                }
            }
                
            // Load the new "B_" firmware if any
            if (bFirmware != null) {
                is = ZipUtilities.getInputStream(getZipFilename(), bFirmware);
                byte[] bImage = Utilities.readContents(is);
                is.close();
                if (bImage != null) {
                    ufs.addReplaceFile("/Bcom.bin", bImage, 0);
                }
            }
                
            ufs.writeFileSystem(_fwFile);
        } catch (IOException e) {
            throw new ReaderException(e.getMessage());
        }
    }
    
    /* (non-Javadoc)
     * @see com.telrelia.readerconfig.reader.Reader#upload()
     */
    public void upload() throws ReaderException, TimeoutException
    {   
        CommandRunner cr = null;
        try {
            if (isSerial()) {
                cr = open(115200);
                loginReader(cr, getUserId(), getPassword());
                // Over serial, a settings change has already been applied by build(), so only a
                // reboot is sent. A firmware update first turns debug off.
                if (isFirmwareUpdate()) {
                    cr.runCommand("M,0\r");
                    uploadFirmwareImage(cr, _fwFile.getCanonicalPath());
                } else {
                    cr.runCommand("K\r", false);
                }
            } else if (isDirect()) {
                InterfaceSettings eth0 = getInterfaceSettings("eth0");
                if (isFirmwareUpdate() && supportsAttributeStore()) {
                    // If the reader needs an interrupt, go ahead and interrupt it now
                    if (interruptReader()) {
                        sendInterruptRequest(getUserId(), getPassword(), 2000);
                    }
                }
                    
                cr = new NetCommandRunner(getDevice(), eth0.getCurrentPort());
                loginReader(cr, getUserId(), getPassword());
    
                if (isFirmwareUpdate()) {
                    if (supportsAttributeStore()) {
                        uploadFirmwareImage(cr, _fwFile.getCanonicalPath());
                        // The reboot is sent 5 seconds after the transfer ends.
                        sleep(5000);
                        // Reboot the reader
                        cr.runCommand("K\r", false);
                    } else {
                        // Send the file system image to the reader via TFTP
                        TFTP tftp = new TFTP(getDevice());
                        tftp.sendFile(_fwFile.getCanonicalPath(), true, "/");
                        sleep(5000);
                        cr.runCommand("K\r", false);  // reboot
                    }
                } else {
                    if (supportsAttributeStore()) {
                        cr.runCommand("K\r", false);
                    } else {
                        // Send the file system image to the reader via TFTP
                        TFTP tftp = new TFTP(getDevice());
                        tftp.sendFile(_fwFile.getCanonicalPath(), true, "/");
                    }
                }
            } else {
                getUDPChannel().sendRebootRequest(getInterfaceSettings("eth0").getMACAddress(), getUserId(), getPassword(), false);
                // After the UDP reboot request, later calls use direct TCP.
                setTransport(Transport.DIRECT);
            }
        } catch (IOException e) {
            throw new ReaderException(e.getMessage());
        } finally {
            // The channel is closed on every path, which also releases the serial lock when serial
            // is in use.
            if (cr != null) {
                close(cr);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.telrelia.readerconfig.reader.Reader#uploadFirmwareImage(com.telrelia.readerconfig.reader.CommandRunner, java.lang.String)
     */
    public void uploadFirmwareImage(CommandRunner cr, String filename) throws ReaderException
    {
        // 54 bytes is a multiple of 3, so each chunk encodes to 72 Base64 characters with no
        // padding.
        byte[] buffer = new byte[54];
        FileInputStream fis = null;
        
        try {
            int address = 0;
            int count = 0;
            
            File file = new File(filename);
            long length = file.length();
            fis = new FileInputStream(file);
            Arrays.fill(buffer, (byte)0);
            // The buffer is zero-filled before every read, so a short final chunk is sent padded
            // with zeros to the full 54 bytes. The address advances only by the bytes actually
            // read.
            while ((count = fis.read(buffer)) > -1) {
                String line = Base64.encodeBytes(buffer);
                String cmd = ":fw," + address + "," + line + "\r";
                String rsp = null;
                // Each chunk is tried up to three times. A null response or one starting with "E,"
                // counts as a failure.
                for (int i = 0; i < 3; i++) {
                    rsp = cr.runCommand(cmd);
                    if (rsp != null && !rsp.startsWith("E,")) {
                        if (_updateListener != null) {
                            // Progress is computed before address advances. For example, at
                            // address 5400 of a 10800-byte file this reports 50. An empty file
                            // never enters the loop, so it sends only the 100 event and :fw,done.
                            _updateListener.firmwareUpdateEvent(new FirmwareUpdate((int)((address * 100.0) / length)));
                        }
                        break;
                    }
                }
                // After three failures the channel is closed here and the whole upload is
                // abandoned. No later chunk is sent.
                if (rsp == null || rsp.startsWith("E,")) {
                    close(cr);
                    throw new ReaderException("Error executing command: " + cmd + "\nCommand response: " + rsp);
                } else {
                    address += count;
                    Arrays.fill(buffer, (byte)0);
                }
            }
            
            if (_updateListener != null) {
                _updateListener.firmwareUpdateEvent(new FirmwareUpdate(100));
            }
            
            cr.runCommand(":fw,done\r", false);
        } catch (IOException e) {
            throw new ReaderException(e.getMessage());
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (Exception e) {} 
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.telrelia.readerconfig.reader.Reader#verify()
     */
    public boolean verify() throws ReaderException
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.telrelia.readerconfig.reader.Reader#uploadSecuritySettings(java.lang.String, java.lang.String)
     */
    public void uploadSecuritySettings(String userId, String password) throws ReaderException
    {
        InterfaceSettings eth0 = getInterfaceSettings("eth0");
        
        if (isDirect() && interruptReader()) {
            sendInterruptRequest(getUserId(), getPassword(), 2000);
        }
            
        CommandRunner cr = (isSerial() ? open(115200) : new NetCommandRunner(getDevice(), eth0.getCurrentPort()));
        try {
            loginReader(cr, getUserId(), getPassword());
        
            // Empty or null values are sent with no value, which clears the setting on the reader.
            if (userId != null && userId.length() != 0) {
                cr.runCommand(":set,uid," + userId + "\r");
            } else {
                cr.runCommand(":set,uid,\r");
            }
            if (password != null && password.length() != 0) {
                cr.runCommand(":set,_pwd," + password + "\r");
            } else {
                cr.runCommand(":set,_pwd,\r");
            }
        
            // Use the new details
            setUserId(userId);
            setPassword(password);
            setLoginEnabled(userId != null && userId.length() != 0 || password != null && password.length() != 0); 
        
            // Reboot the reader
            cr.runCommand("K\r");
        } finally {
            // The channel is closed on every path, which also releases the serial lock when
            // serial is in use.
            close(cr);
        }
    }

    /* (non-Javadoc)
     * @see com.telrelia.readerconfig.reader.Reader#uploadUpconnectSettings(com.telrelia.readerconfig.reader.UpconnectSettings)
     */
    public void uploadUpconnectSettings(UpconnectSettings settings, boolean updatePassword) throws ReaderException
    {
        InterfaceSettings eth0 = getInterfaceSettings("eth0");
        
        if (isDirect() && interruptReader()) {
            sendInterruptRequest(getUserId(), getPassword(), 2000);
        }
            
        CommandRunner cr = (isSerial() ? open(115200) : new NetCommandRunner(getDevice(), eth0.getCurrentPort()));
        try {
            loginReader(cr, getUserId(), getPassword());
        
            // Empty values are sent with no value, which clears the setting. The upconnect password is
            // changed only when updatePassword is true.
            if (settings.getHostname() != null && settings.getHostname().length() != 0) {
                cr.runCommand(":set,outip," + settings.getHostname() + "\r");
            } else {
                cr.runCommand(":set,outip,\r");
            }
        
            cr.runCommand(":set,outport," + Integer.toString(settings.getPort()) + "\r");
        
            if (settings.getConnectId() != null && settings.getConnectId().length() != 0) {
                cr.runCommand(":set,rdrid," + settings.getConnectId() + "\r");
            } else {
                cr.runCommand(":set,rdrid,\r");
            }
        
            if (updatePassword) {
                if (settings.getPassword() != null && settings.getPassword().length() != 0) {
                    cr.runCommand(":set,_outpwd," + settings.getPassword() + "\r");
                } else {
                    cr.runCommand(":set,_outpwd,\r");
                }
            }
            // Use the new details
            setUpconnectSettings(settings);
        
            // Reboot the reader
            cr.runCommand("K\r");
        } finally {
            // The channel is closed on every path, which also releases the serial lock when
            // serial is in use.
            close(cr);
        }
    }

    private byte[] networkSettingsToByteArray()
    {
        InterfaceSettings eth0 = getInterfaceSettings("eth0");
        
        byte[] settings = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(bos);
        if (eth0.getIPAddress().equals("0.0.0.0")) {
            pw.printf("00000000");
            pw.printf("00000000");
            pw.printf("00000000");
        } else {
            IPAddress ipAddr = new IPAddress(eth0.getIPAddress());
            pw.printf("%02X%02X%02X%02X", ipAddr.getField1(), ipAddr.getField2(), ipAddr.getField3(), ipAddr.getField4());
            ipAddr = new IPAddress(eth0.getSubnetMask());
            pw.printf("%02X%02X%02X%02X", ipAddr.getField1(), ipAddr.getField2(), ipAddr.getField3(), ipAddr.getField4());
            ipAddr = new IPAddress(eth0.getGatewayAddress());
            pw.printf("%02X%02X%02X%02X", ipAddr.getField1(), ipAddr.getField2(), ipAddr.getField3(), ipAddr.getField4());
        }
        pw.printf("%02X", eth0.getKeepAlive());
        pw.printf("%04X", eth0.getKeepAliveTimeout());
        pw.printf("%04X", eth0.getBufferSize());
        pw.printf("%04X", eth0.getTimeout());
        pw.printf("%02X", 0);  // Reserved
        
        pw.flush();
        settings = bos.toByteArray();
        pw.close();
        
        return settings;
    }

    /**
     * Converts one hex digit in either case to its value from 0 to 15. Any other character throws
     * IllegalArgumentException. This includes end of stream, since -1 cast to char is not a hex
     * digit.
     */
    private static byte toHex(char ch)
    {
        switch (ch) {
            case '0': return 0; 
            case '1': return 1;
            case '2': return 2;
            case '3': return 3;
            case '4': return 4; 
            case '5': return 5;
            case '6': return 6;
            case '7': return 7;
            case '8': return 8;
            case '9': return 9;
            case 'a': case 'A': return 10;
            case 'b': case 'B': return 11;
            case 'c': case 'C': return 12;
            case 'd': case 'D': return 13;
            case 'e': case 'E': return 14;
            case 'f': case 'F': return 15;
        }
        throw new IllegalArgumentException("Invalid hex digit: " + ch);
    }

    /** Reads two bytes from the specified input stream and returns the
     *  value converted back to an integer.
     *  @param is the inputstream from which the bytes are read
     *  @return the value converted back to an integer
     */
    private int getNextOctet(InputStream is) throws IOException
    {
        int c1 = is.read();
        int c2 = is.read();
        return (toHex((char)c1) << 4 | toHex((char)c2));
    }
    
    /** Reads four bytes from the specified input stream and returns the
     *  value converted back to an integer.
     *  @param is the inputstream from which the bytes are read
     *  @return the value converted back to an integer
     */
    private int getNextInt(InputStream is) throws IOException
    {
        int c1 = is.read();
        int c2 = is.read();
        int c3 = is.read();
        int c4 = is.read();
        return (toHex((char)c1) << 12 | toHex((char)c2) << 8 | toHex((char)c3) << 4 | toHex((char)c4)); 
    }
    
    /** Reads eight bytes from the specified input stream and returns the
     *  value converted back to an network address.
     *  @param is the inputstream from which the bytes are read
     *  @return the value converted back to a network address
     */
    private String getNetworkAddress(InputStream is) throws IOException
    {
        long field1 = getNextOctet(is);
        long field2 = getNextOctet(is);
        long field3 = getNextOctet(is);
        long field4 = getNextOctet(is);
        return field1 + "." + field2 + "." + field3 + "." + field4;
    }
 
    private String getAFirmwareFilename(Version matchingVersion)
    {
        // The default is _aImages[0], which is the newest image only because getAvailableImages
        // reversed the A_ list. This method needs getAvailableImages to have succeeded first, or
        // _aImages is null.
        String filename = getOEM() + MODELDIR + "/" + A_IMAGES + "/" +_aImages[0];
        
        if (matchingVersion != null) {
            for (int i = 0; i < _aImages.length; i++) {
                Version v = new Version(_aImages[i]);
                if (matchingVersion.equals(v)) {
                    filename = getOEM() + MODELDIR + "/" + A_IMAGES + "/" +_aImages[i];
                    break;
                }
            }
        }
        
        return filename;
    }
    
    private String getBFirmwareFilename(Version matchingVersion)
    {
        // The default is the last entry because the B_ list is left in ascending order.
        // buildFirmwareImage passes null, so the newest B_ image is always chosen.
        String filename = getOEM() + MODELDIR + "/" + B_IMAGES + "/" + _bImages[_bImages.length-1];
        
        if (matchingVersion != null) {
            for (int i = 0; i < _bImages.length; i++) {
                Version v = new Version(_bImages[i]);
                if (matchingVersion.equals(v)) {
                    filename = getOEM() + MODELDIR + "/" + B_IMAGES + "/" + _bImages[i];
                    break;
                }
            }
        }
        
        return filename;
    }

    /**
     * Expects at least 8 hex characters, two per octet. Non-hex digits give null.
     */
    private String ipFromHex(String hexIp)
    {
        String rc = null;
        
        try {
            rc =  
                Integer.parseInt(hexIp.substring(0,2), 16) + "." +
                Integer.parseInt(hexIp.substring(2,4), 16) + "." +
                Integer.parseInt(hexIp.substring(4,6), 16) + "." +
                Integer.parseInt(hexIp.substring(6,8), 16);
        } catch (NumberFormatException e) {
            // ignore
        }
        
        return rc;
    }
    
    private String ipFromRegex(String line, String regex)
    {
        String rc = null;

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(line);
        // The pattern must match the whole line. Group 1 is the returned address, and no match
        // gives null.
        if (matcher.matches()) {
            rc = matcher.group(1);
        }
        
        return rc;
    }
    
    private void sleep(long millisecond)
    {
        // Interruption is swallowed, so the full delay is not guaranteed.
        try { Thread.currentThread().sleep(millisecond); } catch (Exception e) {}
    }

    /* Get the firmware version
     */
    private void getVersion(CommandRunner cr) throws ReaderException
    {
        // Get firmware version (VV is preferable).  Look for F, and if not found,
        // then assume the firmware is for some other architecture (not M200).
        String response = cr.runCommand("VV\r");
        String version = null;
        String build = null;
        // With no VV reply, neither version nor build is set.
        if (response != null) {
            // A VV reply needs at least three fields. The version is field 1 up to its first F,
            // and the build is field 2. For example, "VV,2.5.1F,123" gives version 2.5.1 and build
            // 123.
            if (response.startsWith("VV")) {
                String[] parts = response.split(",");
                if (parts.length > 2) {
                    response = parts[1];
                    // No F in the version field means the firmware is not for this architecture.
                    int index = response.indexOf("F");
                    if (index == -1) {
                        throw new ReaderException("Reader architecture is not M200");
                    }
                    response = response.substring(0, index);
                    version = response.trim();
                    build = parts[2];
                }
            } else if (response.startsWith("V")) {
                String[] parts = response.split(",");
                if (parts.length > 3) {
                    response = parts[2];
                    int index = response.indexOf("F");
                    if (index == -1) {
                        throw new ReaderException("Reader architecture is not M200");
                    }
                    response = response.substring(0, index);
                    version = response.trim();
                }
            } else {
                // Treat any other response as unrecognized
                response = null;
            }
            
            // Set the reader type. With no J reply the type stays as it is.
            response = cr.runCommand("J\r");
            String[] parts = (response != null ? response.split(",") : new String[0]);
            if (parts.length > 3) {
                String type = parts[1];
                // A model already set by setType takes precedence over the J reply.
                if (_jmodel == null) {
                    _jmodel = type;
                }
               
                // Readers flagged as Japanese take their type and version from the J reply,
                // overriding the version found above. Here the F suffix is optional.
                if (_isJapan) {
                    if (type.indexOf("MR-2") != -1 || type.indexOf("mr-2") != -1) {
                        _type = Type.MR2;
                    } else if (type.indexOf("SPIDER V") != -1 || type.indexOf("Spider V") != -1 || type.indexOf("SpiderV") != -1) {
                        _type = Type.SPIDERV;
                    }
               
                    // If the reader is Japanese, there may be a different version number
                    response = parts[2];
                    int index = response.indexOf("F");
                    if (index != -1) {
                        response = response.substring(0, index);
                    }
                    version = response.trim();
                }
            }
            
            if (version != null) {
                super.setVersion(new Version(version));
            }
            super.setBuild(build);
        }
    }
    
    /* Get the reader model designator
     */
    private boolean getType(CommandRunner cr) throws ReaderException
    {
        boolean foundType = false;
        String response = null;
        
        // Set the reader type (used to determine if the reader is 303 MHz or 433 MHz)
        response = cr.runCommand(":ver\r");
        // An "E,7" reply is retried exactly once.
        if (response != null && response.endsWith("E,7")) {
            // Retry once when the command is rejected
            response = cr.runCommand(":ver\r");
        }
        
        if (response != null) {
            if (response.startsWith("=,ver,")) {
                String[] parts = response.split(",");
                if (parts != null && parts.length > 3) {
                    String ubiType = parts[3];
                    // Any type other than UBI303 is treated as 433 MHz.
                    setFrequency((ubiType.equals("UBI303") ? Frequency.F303 : Frequency.F433));
                    foundType = true;
					if (_prodId == null) {
						_prodId = (is433() ? "UBI433" : "UBI303");
					}
                    
                    // DHCP is supported if the version of the ubicom module is 2.2 or greater
                    String ubiVersion = parts[2];
                    if (ubiVersion != null) {
                        try {
                            float val = Float.parseFloat(ubiVersion);
                            // 2.19 is used as the threshold so that version 2.2 passes despite
                            // float rounding. For example, "2.2" enables DHCP and "2.1" does not.
                            getInterfaceSettings("eth0").setSupportsDHCP(val > 2.19f);
                        } catch (Exception e2) {
                            // Ignore any invalid number/conversion problems
                        }
                    }
                }
            }
        }
        
        _model = getAttribute(cr, "model");
        // When the attribute store has no model, a default name is chosen from _type. Any type
        // other than M200 and MR2 falls back to the Spider V name.
        if (_model == null) {
            if (_type == Type.M200) {
                _model = com.telrelia.readerconfig.ui.ResourceBundle.translate("Reader.M200");
            } else if (_type == Type.MR2) {
                _model = com.telrelia.readerconfig.ui.ResourceBundle.translate("Reader.MR2");
            } else {
                _model = com.telrelia.readerconfig.ui.ResourceBundle.translate("Reader.SpiderV");
            }
        }
        return foundType;
    }
    
    /* Get current network settings for the (one) ethernet port.  This method
     * assumes the network settings reported by the IP command, is correct.  The
     * attribute store or file system may have more up to date settings and the
     * caller of this method must account for these differences.
     */
    private void getNetworkSettings(CommandRunner cr) throws ReaderException
    {
        InterfaceSettings eth0 = getInterfaceSettings("eth0");
        
        // The connect ID is cleared first so the MAC found below becomes the default.
        // getUpconnectSettings runs after this method in load, so an rdrid attribute replaces it.
        getUpconnectSettings().setConnectId(null);
        
        String[] netSettings = cr.runCommandList(":ip\r", 5000, isSerial() ? -1 : 7);
        
        // The attribute store probe and the default timing values are handled only when :ip
        // returned lines. An empty reply leaves earlier values unchanged.
        if (netSettings != null && netSettings.length > 0) {
            for (String response : netSettings) {
                int index = response.indexOf("MAC ");
                if (index != -1) {
                    // Extract the MAC ID (or Connection-ID)
                    response = response.substring(4);
                    response = response.trim();
                    // Only a 12-character MAC is used. The hostname is "telrelia" plus its last six
                    // characters, for example 001122AABBCC gives telreliaAABBCC.
                    if (response.length() == 12) {
                        eth0.setHostname("telrelia" + response.substring(6));
                        // Use the MAC address as the default outgoing connection ID
                        getUpconnectSettings().setConnectId(response.toUpperCase());
                    }
                } else {
                    index = response.indexOf("IP Address ");
                    if (index != -1) {
                        if (response.indexOf(".") != -1) {
                            // Address reported in dotted-decimal form
                            eth0.setIPAddress(ipFromRegex(response, "IP Address \\b((?:\\d{1,3}\\.){3}\\d{1,3})\\b.*"));
                        } else {
                            index += "IP Address ".length();
                            response = response.substring(index);
                            eth0.setIPAddress(ipFromHex(response.substring(0, 8)));
                        }
                        eth0.setIsDHCP(response.indexOf("(DHCP)") != -1);
                        
                        // If we can see the (dhcp) from this reader, then this reader supports DHCP
                        if (eth0.isDHCP()) {
                            eth0.setSupportsDHCP(true);
                        }
                    } else {
                        index = response.indexOf("IP SubMask ");
                        if (index != -1) {
                            if (response.indexOf(".") != -1) {
                                // Address reported in dotted-decimal form
                                eth0.setSubnetMask(ipFromRegex(response, "IP SubMask \\b((?:\\d{1,3}\\.){3}\\d{1,3})\\b.*"));
                            } else {
                                index += "IP SubMask ".length();
                                eth0.setSubnetMask(ipFromHex(response.substring(index, index+8)));
                            }
                        } else {
                            index = response.indexOf("IP Gateway ");
                            if (index != -1) {
                                if (response.indexOf(".") != -1) {
                                    // Address reported in dotted-decimal form
                                    eth0.setGatewayAddress(ipFromRegex(response, "IP Gateway \\b((?:\\d{1,3}\\.){3}\\d{1,3})\\b.*"));
                                } else {
                                    index += "IP Gateway ".length();
                                    eth0.setGatewayAddress(ipFromHex(response.substring(index, index+8)));
                                }
                            } else {
                                index = response.indexOf("Keep Alive ");
                                if (index != -1) {
                                    index += "Keep Alive ".length();
                                    // Keep-alive is reported as two hex digits.
                                    eth0.setKeepAlive(Integer.parseInt(response.substring(index, index+2), 16));
                                }
                            }
                        }
                    }
                }
            }
                
            String response = cr.runCommand("boguscmd\r");
                
            // Determine if the attribute store is supported
            response = cr.runCommand(":set,rfcdummy,whatever\r");
            for (int i = 0; i < 3; i++) {
                response = getAttribute(cr, "rfcdummy");
                if (response != null) {
                    setSupportsAttributeStore(true);
                    break;
                }
            }
            if (supportsAttributeStore()) {
                // Setting the attribute without a value removes the probe entry again.
                response = cr.runCommand(":set,rfcdummy\r");
            }
            
            // All three timing values are reset to the defaults 1000, 1400 and 500 when kaintv is
            // missing or any of them is not a number. When pktlen or pktintv is merely missing,
            // its previous value is kept.
            response = getAttribute(cr, "kaintv");
            if (response != null) {
                try {
                    eth0.setKeepAliveTimeout(Integer.parseInt(response));
                    response = getAttribute(cr, "pktlen");
                    if (response != null) {
                        eth0.setBufferSize(Integer.parseInt(response));
                    }
                    response = getAttribute(cr, "pktintv");
                    if (response != null) {
                        eth0.setTimeout(Integer.parseInt(response));
                    }
                } catch (NumberFormatException e) {
                    // If there is a problem reading this info from the ip command or the
                    // attribute store, set the defaults.
                    eth0.setKeepAliveTimeout(1000);
                    eth0.setBufferSize(1400);
                    eth0.setTimeout(500);
                }
            } else {
                // If there is a problem reading this info from the ip command or the
                // attribute store, set the defaults.
                eth0.setKeepAliveTimeout(1000);
                eth0.setBufferSize(1400);
                eth0.setTimeout(500);
            }

            // If the port attribute exists, assume the reader supports arbitrary port numbers
            // and set the port to the value found in the attribute store
            response = getAttribute(cr, "port");
            if (response != null) {
                eth0.setSupportsPort(true);
                try {
                    eth0.setPort(Integer.parseInt(response));
                } catch (NumberFormatException e2) {
                    eth0.setPort(6500);
                }
            }
        }
    }
        
    /** Gets the upconnect settings for the reader
     */
    private void getUpconnectSettings(CommandRunner cr) throws ReaderException
    {
        String response;
        
        // Assume reader does not support upconnect feature
        setSupportsUpconnect(false);
        
        getUpconnectSettings().setHostname(null);
        getUpconnectSettings().setPort(6503);
        getUpconnectSettings().setPassword(null);
        getUpconnectSettings().setEnabled(false);
        
        // Upconnect counts as supported only when outport is numeric. outport is read before outip
        // because enabling upconnect depends on that flag.
        response = getAttribute(cr, "outport");
        if (response != null) {
            try {
                getUpconnectSettings().setPort(Integer.parseInt(response));
                setSupportsUpconnect(true);
            } catch (NumberFormatException e2) {
                // Ignore conversion errors and assume reader does not support upconnect
            }
        }
        response = getAttribute(cr, "outip");
        // An outip that fails IPAddressField validation leaves the hostname null and upconnect
        // disabled.
        if (response != null && IPAddressField.isValid(response)) {
            getUpconnectSettings().setHostname(response);
            if (supportsUpconnect()) {
                getUpconnectSettings().setEnabled(true);
            }
        }

        response = getAttribute(cr, "rdrid");
        if (response != null) {
            getUpconnectSettings().setConnectId(response);
        }
        response = getAttribute(cr, "_outpwd");
        if (response != null) {
            getUpconnectSettings().setPassword(response);
        }
    }
    
    /** Retrieve an attribute value from the attribute store
     *  @param cr the command runner to use to run the command
     *  @param attribute is the name of the attribute to retrieve
     *  @return the value of the attribute
     *  @throws ReaderException
     */
    private String getAttribute(CommandRunner cr, String attribute) throws ReaderException
    {
        String rc = null;
        // The expected reply is "=,get,<name>,<value>", for example "=,get,port,6500" gives
        // "6500". A missing prefix, "<null>" or an empty value returns null.
        String response = cr.runCommand(":get," + attribute + "\r", 3000);
        if (response != null && response.startsWith("=,get," + attribute + ",") &&
            !response.startsWith("=,get," + attribute + ",<null>")) {
            response = response.substring(("=,get," + attribute + ",").length());
            if (response.length() > 0) {
                rc = response;
            }
        }
        return rc;    
    }
    
    /** Sets the jmodel and prodid attributes when they are not yet set.
     *  @param cr the command runner to be used to set the attributes
     *  @return true, if the reader needs to be rebooted, false otherwise
     *  @throws ReaderException
     */
    private boolean setJModelAndProdId(CommandRunner cr) throws ReaderException
    {
        // Each attribute is written only when the store has no value for it. Any write means the
        // reader must be rebooted before the value takes effect. Without an attribute store
        // nothing is written and false is returned.
        boolean needReboot = false;
        
        if (supportsAttributeStore()) {
            if (_jmodel != null) {
                String rsp = getAttribute(cr, "jmodel");
                if (rsp == null) {
                    rsp = cr.runCommand(":set,jmodel," + _jmodel + "\r");
                    needReboot = true;
                }
            }
            
            if (_prodId != null) {
                String rsp = getAttribute(cr, "prodid");
                if (rsp == null) {
                    rsp = cr.runCommand(":set,prodid," + _prodId + "\r");
                    needReboot = true;
                }
            }
        }
        
        return needReboot;
    }
}

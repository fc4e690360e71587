package com.telrelia.readerconfig.reader;

import com.telrelia.readerconfig.ui.ResourceBundle;
import com.telrelia.readerconfig.utilities.Base64;
import com.telrelia.readerconfig.utilities.HTTPCommandRunner;
import com.telrelia.readerconfig.utilities.ZipUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

/**
 * The M250Reader class represents an M250 reader.
 * These devices are unique in that they can be configured via a serial port interface,
 * via a HTTP (REST) interface and via the UDPChannel.
 */
public class M250Reader extends NetworkReader implements CommPortDevice {

   /**
    * Firmware images are listed in the zip under getOEM() followed by this directory.
    */
   private static final String MODELDIR = "/m250";
   private static final int FIRMWARE_REBOOT_DELAY = 230000;

   private CommPortIdentifier  _comm;
   /**
    * Static and shared by every instance. After the first getAvailableImages() call it stays
    * index-parallel with _displayNames.
    */
   private static String[]     _images;
   private static String[]     _displayNames;
   private boolean             _joinChannels;
   private int                 _range;
   private int                 _noiseFloorA;
   private int                 _noiseFloorB;
   private AtomicBoolean       _serialLock;

   /**
    * Constructs an M250Reader with the specified hostname.
    * The port is the default for HTTP interface (80).
    * @param hostname the IP address or hostname of the reader
    */
   public M250Reader(String hostname) {
      this(hostname, 80);
   }

   /**
    * Constructs an M250Reader with the specified hostname and port.
    * @param hostname the IP address or hostname of the reader
    * @param port the port to be used to connect to the reader
    */
   public M250Reader(String hostname, int port) {
      // The eth0 settings are configured from the given port, and the reader is marked as
      // supporting DHCP, a configurable port, login and upconnect.
      super(hostname, port);
      InterfaceSettings is = getInterfaceSettings("eth0");
      is.setPort(port);
      is.setCurrentPort(port);
      is.setSupportsDHCP(true);
      is.setSupportsPort(true);
      setSupportsLogin(true);
      setSupportsUpconnect(true);
      setRebootDelay(2500);
      setModel("M250");
      _serialLock = new AtomicBoolean(false);
   }

   /**
    * Constructs an M250Reader with the specified model and comm port (for serial connections).
    * @param model the string representation of the model
    * @param comm the CommPortIdentifier for the reader
    */
   public M250Reader(String model, CommPortIdentifier comm) {
      // The comm port name stands in as the device name, and port 80 is passed to the superclass.
      super(comm.getName(), 80);
      InterfaceSettings is = getInterfaceSettings("eth0");
      setModel(model);
      setTransport(Transport.SERIAL);
      is.setSupportsDHCP(true);
      is.setSupportsPort(true);
      setSupportsLogin(true);
      setSupportsUpconnect(true);
      setRebootDelay(2500);
      setModel(model);
      _comm = comm;
      _serialLock = new AtomicBoolean(false);
   }

   /**
    * Returns whether channels are joined.
    * @return whether channels are joined
    */
   public boolean getJoinChannels() {
      return _joinChannels;
   }

   /**
    * Returns the reader range
    * @return the reader range
    */
   public int getRange() {
      return _range;
   }

   /**
    * Returns the noise floor for antenna A
    * @return the noise floor for antenna A
    */
   public int getNoiseFloorA() {
      return _noiseFloorA;
   }

   /**
    * Returns the noise floor for antenna B
    * @return the noise floor for antenna B
    */
   public int getNoiseFloorB() {
      return _noiseFloorB;
   }

   /**
    * Opens a CommPortChannel to the reader (serial readers only)
    * @param baudRate the baudrate to use
    * @exception ReaderException thrown if commport channel can not be opened to the reader
    * @return the opened CommPortChannel
    */
   public CommPortChannel open(int baudRate) throws ReaderException {
      CommPortChannel commPort = null;

      // _serialLock is both the monitor and an in-use flag. open() sets the flag and leaves it set
      // after returning, so the returned channel belongs to this caller until
      // close(CommPortChannel) clears the flag and wakes one waiting thread. Every open() must be
      // paired with a close(), or later serial calls block. A channel that fails to open gives the
      // flag back.
      synchronized (_serialLock) {
         try {
            // If another thread is holding the commport, wait for it to release it.
            while (_serialLock.get()) {
               _serialLock.wait();
            }
            _serialLock.set(true);

            // Create the comm port and open at specified speed
            commPort = new CommPortChannel(_comm);
            commPort.open(baudRate);

            if (commPort.isConnected()) {
               String line = null;
               // 38400 baud gets 8 carriage-return attempts and every other rate gets 4. The loop
               // stops early once a reply line ends with "E,2". If none does, or the port never
               // connects, the channel is still returned.
               int maxTries = (baudRate == 38400) ? 8 : 4;

               // Try sending some <CR> characters to wake up the reader
               for (int i=0; i<maxTries; i++) {
                  commPort.sendCR();
                  line = commPort.readLine();
                  if ( (line != null) && (line.endsWith("E,2")) ) {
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
         } catch (UnsupportedCommOperationException e) {
            _serialLock.set(false);
            _serialLock.notify();
            throw new ReaderException(e.getMessage());
         }         
      }
      return commPort;
   }

   /**
    * Closes the CommandRunner.
    * @param cr the CommandRunner to be closed
    */
   public void close(CommandRunner cr) {   
      // A CommPortChannel goes through the overload that releases the serial lock. Any other
      // runner is just closed.
      if (cr instanceof CommPortChannel) {
         close((CommPortChannel)cr);
      } else {
         cr.close();
      }
   }
   
   /**
    * Closes the CommPortChannel and releases the serial lock.
    * @param commPort the commPort to close
    */
   public void close(CommPortChannel commPort) {
      // Shares the monitor with open(). The flag is cleared and a waiter notified in finally, even
      // when closing the port throws, so a later open() can proceed. A channel closed before gave
      // the flag back then, so closing it again leaves alone a flag another thread may hold now.
      synchronized (_serialLock) {
         if (!commPort.isConnected()) {
            return;
         }
         try {
            commPort.close();
         } catch (Exception e) {
            // continue on in error case
         } finally {
            _serialLock.set(false);
            _serialLock.notify();
         }
      }
   }

   /**
    * Returns a list of available reader firmware images.
    * @return a list of available reader firmware images.
    * @exception ReaderException thown if image files can not be found
    */
   public String[] getAvailableImages() throws ReaderException {
		
      // Images and display names are cached in static fields, so they are read from the zip once
      // and shared by every M250Reader. A failed lookup leaves _displayNames null, so the next
      // call tries again.
      if (_displayNames == null) {
         try {
            _images = ZipUtilities.getDirectoryList(getZipFilename(), getOEM() + MODELDIR);
            if ( (_images == null) || (_images.length <= 0) ) {
               throw new ReaderException("No firmware images found for the reader.");
            }
            // Names are sorted ascending and then stored in reverse, so index 0 holds the
            // highest-sorting name. _images and _displayNames stay index-parallel. Example:
            // {"B.IMG","A.IMG","C"} becomes images {"C","B.IMG","A.IMG"} and display names
            // {"C","B","A"}.
            Arrays.sort(_images);
            
            _displayNames = new String[_images.length]; 
            String[] temp = new String[_images.length];
            for (int i=0; i<_images.length; i++) {
              String name = _images[i];
              // Everything from the first ".IMG" onward is cut off, so "X.IMG.OLD" is shown as
              // "X". Names without ".IMG" are shown unchanged.
              int index = name.indexOf(".IMG");
              if (index != -1) {
                 name = name.substring(0, index);
              }
              temp[(_images.length - i) - 1] = _images[i];
              _displayNames[(_images.length - i) - 1] = name;
           }
           _images = temp;
         } catch (IOException e) {
            throw new ReaderException(e.getMessage());
         }
      }
      return _displayNames;
   }
	
   /**
    * Loads the firmware version and the settings from the reader.
    * @param userId the login user id (if applicable)
    * @param password the login password (if applicable)
    * @exception ReaderException thrown if can not load
    * @exception LoginException thrown if invalid credentials
    */
   public void load(String userId, String password) throws ReaderException {
      InterfaceSettings eth0 = getInterfaceSettings("eth0");

      // Reset deleted wireless list since loading from reader.
      setDeletedWirelessList(null);

      if (isSerial()) {
         // loginReader() closes the channel itself before throwing LoginException. Closing it again
         // in the finally below does nothing.
         CommandRunner cr = open(921600);
         try {
            loginReader(cr, userId, password);

            // Get version
            String[] result = cr.runCommandList("!version\r", 1000, 1);
            if ( (result == null) || (result.length <= 0) ) {
               close(cr);
               throw new ReaderException(ResourceBundle.translate("Reader.error.notReady"));
            } else {
               Properties props = getProperties("", result);
               if (props.containsKey("build") && props.containsKey("release")) {
                  setBuild(props.getProperty("build"));
                  setVersion(new Version(props.getProperty("release")));
               } else {
                	// If the first reply lacks build or release, the version query is sent once more.
                	// If that also fails, build and version keep their previous values.
                	result = cr.runCommandList("!version\r", 1000, 1);
                	props = getProperties("", result);
                	if (props.containsKey("build") && props.containsKey("release")) {
                     setBuild(props.getProperty("build"));
                     setVersion(new Version(props.getProperty("release")));
                	}
               }
            }

            // Get interface list (wired and wireless)
            result = cr.runCommandList("!interfacelist\r", 500, null, null);
            handleInterfaceList(result);

            // Get netconfig settings for eth0
            result = cr.runCommandList("!netconfigget\r", 500, null, null);
            handleNetConfigGet(result);

            // Get interface status for eth0
            result = cr.runCommandList("!interfacestatus eth0\r", 500, userId, password);
            handleInterfaceStatus(result, "eth0");
	
            result = cr.runCommandList("!rdrconfigget\r", 500, userId, password);
            handleRdrConfigGet(result);

            result = cr.runCommandList("!upconnlist\r", 500, userId, password);
            handleUpConnList(result);

            // Get interface list (wireless) if exists
            if (getInterfaceSettings("eth1") != null) {
	
               // Get interface status for eth1 
               result = cr.runCommandList("!interfacestatus eth1\r", 5000, userId, password);
               handleInterfaceStatus(result, "eth1");
		
               result = cr.runCommandList("!wifinetlist\r", 500, userId, password);
               handleWirelessList(result);
            }
         } finally {
            close(cr);
         }
      } else if (isDirect()) {
			HTTPCommandRunner cr = new HTTPCommandRunner(getDevice(), eth0.getCurrentPort(), eth0.isSSLConnect());
			try {
				// The whoami role check only runs when a user id is given. Any role other than
				// "admin" is rejected.
				if (userId != null) {
					String[] result = cr.runCommandList("whoami", 5000, userId, password);
					Properties userProps = getProperties(userId, result);
					String role = userProps.getProperty("role");
					if ( (role == null) || (role.equals("admin") == false) ) {
						close(cr);
						throw new LoginException("Error:  Invalid reader credentials.");
					}
				}
				setUserId(userId);
				setPassword(password);
	
				// Get version
				String[] result = cr.runCommandList("version", 5000, userId, password);
				if ( (result == null) || (result.length <= 0) ) {
					throw new ReaderException(ResourceBundle.translate("Reader.error.connectFail", getDevice(), eth0.getCurrentPort()));
				} else {
					Properties props = getProperties("", result);
					if (props.containsKey("build")) {
						setBuild(props.getProperty("build"));
					}
					if (props.containsKey("release")) {
						setVersion(new Version(props.getProperty("release")));
					}
				}

	         // Get interface list (wired and wireless)
				result = cr.runCommandList("interfacelist", 5000, userId, password);
				handleInterfaceList(result);
			
				// Get netconfig settings for eth0
				result = cr.runCommandList("netconfigget", 5000, userId, password);
				handleNetConfigGet(result);

				result = cr.runCommandList("interfacestatus?id=eth0", 5000, userId, password);
				handleInterfaceStatus(result, "eth0");

				result = cr.runCommandList("rdrconfigget", 5000, userId, password);
				handleRdrConfigGet(result);
	
				result = cr.runCommandList("upconnlist", 5000, userId, password);
				handleUpConnList(result);
	
				// Get interface list (wireless) if exists
				if (getInterfaceSettings("eth1") != null) {
		
					// Get interface status for eth1 
					result = cr.runCommandList("interfacestatus?id=eth1", 5000, userId, password);
					handleInterfaceStatus(result, "eth1");
	
					result = cr.runCommandList("wifinetlist", 5000, userId, password);
					handleWirelessList(result);
				}
			} catch (LoginException le) {
				// Bad credentials are rethrown as they are instead of falling into the UDP retry
				// below.
				throw le;
			} catch (ReaderException re) {
				
				// If Reader is known to support UDP, let's retry using UDP
				if (eth0.getMACAddress() != null) {
					// This fallback only applies when the MAC address is known. Switching
					// transport first makes the recursive load() take the UDP branch instead of
					// repeating HTTP.
					setTransport(Transport.UDP);					
					load(userId, password);				
				} else {
					throw re;
				}
			}
      } else {
         UDPChannelSettings udpSettings = getUDPChannel().getM250NetworkSettings(eth0.getMACAddress(), userId, password);
         if (udpSettings != null) {
            eth0.setIPAddress(udpSettings.getIPAddress());
            eth0.setSubnetMask(udpSettings.getSubnetMask());
            eth0.setGatewayAddress(udpSettings.getGatewayAddress());
            eth0.setSupportsDHCP(true);
            setSupportsLogin(true);
            if ( (udpSettings.getDHCP() != null) && (udpSettings.getDHCP().length() > 0) ) {
               eth0.setIsDHCP(Boolean.parseBoolean(udpSettings.getDHCP()));
            }
            setLoginEnabled( ((userId != null) && (userId.length() != 0)) ||
                             ((password != null) && (password.length() != 0)) );
            setUserId(userId);
            setPassword(password);
            eth0.setHostname(udpSettings.getHostname());

            if ( (udpSettings.getPort() != null) && (udpSettings.getPort().length() > 0) ) {
               eth0.setPort(Integer.parseInt(udpSettings.getPort()));
            }
            if ( (udpSettings.getHTTPSPort() != null) && (udpSettings.getHTTPSPort().length() > 0) ) {
               eth0.setHTTPSPort(Integer.parseInt(udpSettings.getHTTPSPort()));
            }
            eth0.setDomain(udpSettings.getDomain());
            if ( (udpSettings.getEnabled() != null) && (udpSettings.getEnabled().length() > 0) ) {
               eth0.setIsEnabled(Boolean.parseBoolean(udpSettings.getEnabled()));
            }            
         }
      }
   }

   /* 
    * Handles the response to !interfacelist.  Example response:
    eth0:  enabled=true, dhcp=true, ipaddress="10.0.0.220", subnet="255.255.255.0", gateway="10.0.0.1"
    eth1:  enabled=true, dhcp=false, ipaddress="192.168.0.72", subnet="255.255.255.0", gateway="192.168.0.1"
    */
   private void handleInterfaceList(String[] result) {
      Properties props = getProperties("eth0", result);
      // Static address fields are copied only when the interface is not on DHCP. Under DHCP the
      // gateway is cleared to an empty string.
      InterfaceSettings eth0 = getInterfaceSettings("eth0");
      if (props.containsKey("dhcp")) {
         eth0.setIsDHCP(Boolean.parseBoolean(props.getProperty("dhcp")));
      }
      if (props.containsKey("enabled")) {
         eth0.setIsEnabled(Boolean.parseBoolean(props.getProperty("enabled")));
      }
      if (eth0.isDHCP() == false) {
         if (props.containsKey("gateway")) {
            eth0.setGatewayAddress(props.getProperty("gateway"));
         }
         if (props.containsKey("ipaddress")) {
            eth0.setIPAddress(props.getProperty("ipaddress"));
         }
         if (props.containsKey("subnet")) {
            eth0.setSubnetMask(props.getProperty("subnet"));
         }
      } else {
         eth0.setGatewayAddress("");
      }

      // eth1 settings are created and registered only when the reply has an eth1 line. The later
      // getInterfaceSettings("eth1") checks in load() and build() depend on this, so this handler
      // must run first.
      props = getProperties("eth1", result);
      if ( (props != null) && (props.size() > 0) ) {
         InterfaceSettings eth1 = new InterfaceSettings("eth1");
         addInterfaceSettings("eth1", eth1);
         if (props.containsKey("dhcp")) {
            eth1.setIsDHCP(Boolean.parseBoolean(props.getProperty("dhcp")));
         }
         if (props.containsKey("enabled")) {
            eth1.setIsEnabled(Boolean.parseBoolean(props.getProperty("enabled")));
         }
         if (eth1.isDHCP() == false) {
            if (props.containsKey("gateway")) {
               eth1.setGatewayAddress(props.getProperty("gateway"));
            }
            if (props.containsKey("ipaddress")) {
               eth1.setIPAddress(props.getProperty("ipaddress"));
            }
            if (props.containsKey("subnet")) {
               eth1.setSubnetMask(props.getProperty("subnet"));
            }
         } else {
            eth1.setGatewayAddress("");
         }
      }
   }

   /* 
    * Handles the response to !netconfigget (hostname, dnsdomain, httpport, httpsport).
    */
   private void handleNetConfigGet(String[] result) {
      Properties props = getProperties("netconfig", result);
      InterfaceSettings eth0 = getInterfaceSettings("eth0");

      if (props.containsKey("hostname")) {
         eth0.setHostname(props.getProperty("hostname"));
      }
      if (props.containsKey("httpport")) {
         // Integer.parseInt throws NumberFormatException if the port value is not numeric.
         eth0.setPort(Integer.parseInt(props.getProperty("httpport")));
      }
      if (props.containsKey("httpsport")) {
         eth0.setHTTPSPort(Integer.parseInt(props.getProperty("httpsport")));
      }
      if (props.containsKey("dnsdomain"))  {
         eth0.setDomain(props.getProperty("dnsdomain"));
      }
   }

   /* 
    * Handles the response to !interfacestatus.  Example response:
    eth0:  enabled=true, ssid="", rssi=0, speed=0, up=true, ipaddress="10.0.0.220", subnet="255.255.255.0"
    */
   private void handleInterfaceStatus(String[] result, String interfaceId) {
      Properties props = getProperties(interfaceId, result);
      // interfaceId must already have registered InterfaceSettings.
      InterfaceSettings iface = getInterfaceSettings(interfaceId);

      if (props.containsKey("ipaddress")) {
         iface.setIPAddressStatus(props.getProperty("ipaddress"));
      }
      if (props.containsKey("subnet")) {
         iface.setSubnetMaskStatus(props.getProperty("subnet"));
      }
      if (props.containsKey("up")) {
         iface.setIsActive(Boolean.parseBoolean(props.getProperty("up")));
      }
      if (props.containsKey("ssid")) {
         iface.setSSID(props.getProperty("ssid"));
      }
      if (props.containsKey("rssi")) {
         iface.setSignalLevel(props.getProperty("rssi"));
      }
      if (props.containsKey("speed")) {
         iface.setSpeed(props.getProperty("speed"));
      }
      // Wireless is decided by whether an ssid key is present, not by its value, so ssid="" still
      // counts.
      iface.setIsWireless(props.containsKey("ssid"));
   }

   /* 
    * Handles the response to !rdrconfigget.  Example response:
    readerconfig:  antenna=0, codingscheme=mO, join=True, noisefloorA=0, noisefloorB=0, power=0, range=250
    */
   private void handleRdrConfigGet(String[] result) {
      Properties props = getProperties("readerconfig", result);
      // Fields keep their previous values when a key is missing. Boolean.parseBoolean ignores
      // case, so join=True reads as true.
      if (props.containsKey("range")) {
         _range = Integer.parseInt(props.getProperty("range"));
      }
      if (props.containsKey("join")) {
         _joinChannels = Boolean.parseBoolean(props.getProperty("join"));
      }
      if (props.containsKey("noisefloorA")) {
         _noiseFloorA = Integer.parseInt(props.getProperty("noisefloorA"));
      }
      if (props.containsKey("noisefloorB")) {
         _noiseFloorB = Integer.parseInt(props.getProperty("noisefloorB"));
      }
   }

   /* 
    * Handles the response to !upconnlist.  Example response:
    u0:  enabled=true, hostname="10.0.0.221", port=5228, rdrid="AUTO", pwd=None
    u3:  enabled=true, hostname="10.0.0.221", port=6230, rdrid="RDR1", pwd=None
    */
   private void handleUpConnList(String[] result) {
      Map<String, Properties> propMap = getPropertyMap(result);
      List<UpconnectSettings> upconnList = new ArrayList<UpconnectSettings>(); 
      // The upconnect list is rebuilt from the HashMap in no defined order. The pwd field of each
      // entry is not read.
      for (String key : propMap.keySet()) {
         UpconnectSettings settings = new UpconnectSettings();
         Properties props = propMap.get(key);
         settings.setId(key);
         if (props.containsKey("port")) {
            settings.setPort(Integer.parseInt(props.getProperty("port")));
         }
         if (props.containsKey("enabled")) {
         	settings.setEnabled(Boolean.parseBoolean(props.getProperty("enabled")));
         }
         if (props.containsKey("hostname")) {
            settings.setHostname(props.getProperty("hostname"));
         }
         if (props.containsKey("rdrid")) {
            settings.setConnectId(props.getProperty("rdrid"));
         }
         upconnList.add(settings);
      }
      setUpconnectSettingsList(upconnList);
   }

   /* 
    * Handles the response to !wifinetlist (one line per wireless network keyed by its id).
    */
   private void handleWirelessList(String[] result) {
      Map<String, Properties> propMap = getPropertyMap(result);
      List<WirelessSettings> wirelessList = new ArrayList<WirelessSettings>(); 
      for (String key : propMap.keySet()) {
         WirelessSettings settings = new WirelessSettings();
         Properties props = propMap.get(key);
         settings.setID(key);
         if (props.containsKey("enabled")) {
            settings.setIsEnabled(Boolean.parseBoolean(props.getProperty("enabled")));
         }
         if (props.containsKey("security")) {
            settings.setSecurity(props.getProperty("security"));
         }
         if (props.containsKey("ssid")) {
            settings.setSSID(props.getProperty("ssid"));
         }
         if (props.containsKey("priority")) {
            settings.setPriority(Integer.parseInt(props.getProperty("priority")));
         }
         if (props.containsKey("wepsharedauth")) {
            settings.setWepSharedAuth(Boolean.parseBoolean(props.getProperty("wepsharedauth")));
         }
         if (props.containsKey("username")) {
            settings.setUsername(props.getProperty("username"));
         }
         if (props.containsKey("password")) {
            settings.setPassword(props.getProperty("password"));
         }
         wirelessList.add(settings);
      }
      // Sorting gives the wireless list its natural order instead of the map's arbitrary order.
      Collections.sort(wirelessList);
      setWirelessSettingsList(wirelessList);
   }

   /**
    * Logs into the reader.
    * @param cr the command runner
    * @param userId the login userId (if applicable)
    * @param password the login password (if applicable)
    * @exception ReaderException thrown if unable to login
    * @exception LoginException thrown if invalid credentials
    */
   protected void loginReader(CommandRunner cr, String userId, String password) throws ReaderException {
      try {
         // Check Reader's credentials
         String command = ":login," + ((userId == null) ? "" : userId) + "," + ((password == null) ? "" : password) + "\r";
         String rsp = cr.runCommand(command);
         // An "E,8" reply is treated as rejected credentials. The channel is closed first so the
         // serial lock is released before the exception leaves.
         if ( (rsp != null) && (rsp.equals("E,8")) ) {
            close(cr);
            throw new LoginException("Error:  Invalid reader credentials.");
         }
         // The admin-role check only runs when both user id and password are non-null. A null half
         // skips the check but is still stored below.
         if ( (userId != null) && (password != null) ) {
				rsp = cr.runCommand("!whoami\r");
				if (rsp != null) {
					Properties p = getProperties(userId, rsp);
					String role = p.getProperty("role");
					if ( (role == null) || (role.equals("admin") == false) ) {
						close(cr);
						throw new LoginException("Error:  Invalid reader credentials.");
					}
				} else {
					rsp = cr.runCommand("!whoami\r");
				}
         }
         setUserId(userId);
         setPassword(password);
         // Login counts as enabled when either the user id or the password is non-empty.
         setLoginEnabled( ((userId != null) && (userId.length() != 0)) ||
                          ((password != null) && (password.length() != 0)) );
      } catch (ReaderException re) {
         throw re;
      } 
   }

   /**
    * Sends the interface, wireless and network settings to the reader (nothing over serial or
    * HTTP while a firmware update is pending), or sets them over UDP.
    * @exception ReaderException thrown if the settings cannot be sent to the reader
    */
   public void build() throws ReaderException {
      InterfaceSettings eth0 = getInterfaceSettings("eth0");
      
      if (isSerial()) {
         // When a firmware update is pending, settings are not pushed here. upload() handles that
         // case.
         if (isFirmwareUpdate() == false) {
            setRebootDelay(7000);
            CommandRunner cr = open(921600);
            try {
               String[] result = cr.runCommandList(createInterfaceCommand(true, "eth0", eth0), 500, null, null);
					if (getInterfaceSettings("eth1") != null) {
		            cr.runCommandList(createInterfaceCommand(true, "eth1", getInterfaceSettings("eth1")), 500, null, null);
               }
               uploadWifiSettings(cr, true);

               StringBuffer sb = new StringBuffer("!netconfigset");
               // An empty hostname or domain is still sent, as "hostname=" or "dnsdomain=", rather
               // than being left out.
               if ( (eth0.getHostname() == null) || (eth0.getHostname().length() == 0) ){
               	sb.append(" hostname=");
					} else {
		            sb.append(" hostname=" + eth0.getHostname());
               }
               if ( (eth0.getDomain() == null) || (eth0.getDomain().length() == 0) ){
               	sb.append(" dnsdomain=");
					} else {
		            sb.append(" dnsdomain=" + eth0.getDomain());
               }
               sb.append(" httpport=");
               sb.append(eth0.getPort());
               sb.append(" httpsport=");
               sb.append(eth0.getHTTPSPort());
               sb.append("\r");
               result = cr.runCommandList(sb.toString(), 500, null, null);

               // Re-apply network settings (eth0 only)
               result = cr.runCommandList("!netconfigapply\r", 500, null, null);
            } finally {
               close(cr);
            }
         }
      } else if (isDirect()) {
         if (isFirmwareUpdate() == false) {
            setRebootDelay(7000);
            HTTPCommandRunner cr = new HTTPCommandRunner(getDevice(), eth0.getCurrentPort(), eth0.isSSLConnect());
            String[] result = cr.runCommandList(createInterfaceCommand(false, "eth0", eth0), 5000, getUserId(), getPassword());
				if (getInterfaceSettings("eth1") != null) {
            	result = cr.runCommandList(createInterfaceCommand(false, "eth1", getInterfaceSettings("eth1")), 5000, getUserId(), getPassword());
            }
            uploadWifiSettings(cr, false);

            StringBuffer sb = new StringBuffer("netconfigset");
            if ( (eth0.getHostname() == null) || (eth0.getHostname().length() == 0) ){
            	sb.append("?hostname");
				} else {
	            sb.append("?hostname=" + eth0.getHostname());
				}
            if ( (eth0.getDomain() == null) || (eth0.getDomain().length() == 0) ){
            	sb.append("&dnsdomain=");
				} else {
	            sb.append("&dnsdomain=" + eth0.getDomain());
				}
            sb.append("&httpport=");
            sb.append(eth0.getPort());
            sb.append("&httpsport=");
            sb.append(eth0.getHTTPSPort());
            result = cr.runCommandList(sb.toString(), 5000, getUserId(), getPassword());
            
            // Re-apply network settings (eth0 only)
            result = cr.runCommandList("netconfigapply", 5000, getUserId(), getPassword());
         }
      } else {
         getUDPChannel().setM250NetworkSettings (
               eth0.getMACAddress(),
               eth0.getIPAddress(),             
               (eth0.getPort() == 0) ? "" : Integer.toString(eth0.getPort()),
               (eth0.getHTTPSPort() == 0) ? "" : Integer.toString(eth0.getHTTPSPort()),
               eth0.getSubnetMask(),
               eth0.getGatewayAddress(),
               Boolean.toString(eth0.isDHCP()),
               (eth0.getHostname() == null) ? "" : eth0.getHostname(),
               (eth0.getDomain() == null) ? "" : eth0.getDomain(),
               getUserId(),
               getPassword(),
               Boolean.toString(eth0.isEnabled()));
      }
   }
   
   /**
    * With DHCP the static address fields are left out. Values are not escaped or URL-encoded.
    * Example: serial, "eth0", DHCP on, enabled gives "!interfaceset eth0 dhcp=true
    * enabled=true\r".
    */
   private String createInterfaceCommand(boolean serial, String id, InterfaceSettings settings) {
      StringBuffer sb = new StringBuffer();
      if (serial) {
            sb.append("!interfaceset " + id);
            if (settings.isDHCP()) {
               sb.append(" dhcp=");
               sb.append(settings.isDHCP());
            } else {
               sb.append(" ipaddress=");
               sb.append(settings.getIPAddress());
               sb.append(" subnet=");
               sb.append(settings.getSubnetMask());
               sb.append(" gateway=");
               sb.append(settings.getGatewayAddress());
               sb.append(" dhcp=");
               sb.append(settings.isDHCP());
            }
            sb.append(" enabled=");
            sb.append(settings.isEnabled());
            sb.append("\r");
      } else {
            sb.append("interfaceset?id=" + id);
            if (settings.isDHCP()) {
               sb.append("&dhcp=");
               sb.append(settings.isDHCP());
            } else {
               sb.append("&ipaddress=");
               sb.append(settings.getIPAddress());
               sb.append("&subnet=");
               sb.append(settings.getSubnetMask());
               sb.append("&gateway=");
               sb.append(settings.getGatewayAddress());
               sb.append("&dhcp=");
               sb.append(settings.isDHCP());
            }
            sb.append("&enabled=");
            sb.append(settings.isEnabled());
      }
      return sb.toString();
   }

   /**
    * Uploads the currently loaded firmware image to the reader (serial or direct),
    * or sends a reboot request over UDP.
    * @exception ReaderException thown if upload was not successful
    * @exception TimeoutException thrown on timeout
    */
   public void upload() throws ReaderException, TimeoutException {
      if (isSerial()) {
      	if (isFirmwareUpdate()) {
            setRebootDelay(FIRMWARE_REBOOT_DELAY);

				CommandRunner cr = open(921600);
				String[] result = cr.runCommandList("!softwareupgrade\r", 500, 1);
				if ( (result != null) && (result.length > 0) && result[0].startsWith("OK")) {
					// The image is read in 180-byte chunks. Each full chunk becomes 240 Base64
					// characters and is sent as one "!"-prefixed line.
					byte[] buffer = new byte[180];
					InputStream is = null;
					try {
				      int count = 0;
				      int index = 0;
				      
				      String filename = getFirmwareFilename(getVersion());
				      long length = ZipUtilities.getSize(getZipFilename(), filename);
				      is = ZipUtilities.getInputStream(getZipFilename(), filename);
				      Arrays.fill(buffer, (byte)0);
				      int lineCount = 0;
				      ArrayList<String> lines = new ArrayList<String>(50);
				      while ((count = is.read(buffer)) > -1) {
				         String line = Base64.encodeBytes(buffer, 0, count);
				         Arrays.fill(buffer, (byte)0);
				         lineCount++;
				         index += count;
				         
				         // write base64 encoded line to M250
				         // If reached upper bound of lines (50), run and wait for results
				         lines.add("!" + line + "\r");
				         // Lines are sent in batches of 50, which is 9000 image bytes per full
				         // batch. Each batch's first reply line must start with "OK". Progress is
				         // bytes sent over image size. Example: after one batch of a 90000-byte
				         // image, 9000*100.0/90000 = 10.
				         if ((lines.size() % 50) == 0) {
				            result = ((CommPortChannel)cr).runCommandsList(lines, 500, null, null, 1);
								if ( (result != null) && (result.length > 0) ) {
									if (result[0].startsWith("OK") == false) {
						      		close(cr);
						         	throw new ReaderException("Error transmissing firmware image line: " + lineCount);
									}
								} 
								if (_updateListener != null) {
								  _updateListener.firmwareUpdateEvent(new FirmwareUpdate((int)((index * 100.0) / length)));
								}
								lines.clear();
				         }
				      }
				      if (lines.size() > 0) {
				         result = ((CommPortChannel)cr).runCommandsList(lines, 500, null, null, 1);
							if (_updateListener != null) {
								_updateListener.firmwareUpdateEvent(new FirmwareUpdate(100));
							}
				      }
				      
				      // Send empty command to validate the received image.
				      // accepted=true means accepted, anything else, no reply included, is failure.
				      result = cr.runCommandList("!\r", 2000, 1);
				      if ( (result != null) && (result.length > 0) ) {
				      	Properties p = getProperties(result[0]);
							if ( (p.containsKey("accepted") == false) || (Boolean.parseBoolean(p.getProperty("accepted")) == false) ) {
				      		throw new ReaderException("The firmware image was not accepted by the device.");
				      	}
				      } else {
				      	throw new ReaderException("The firmware image was not accepted by the device.");
				      }
				      
							// Firmware update complete, the reader will reboot.
							if (_updateListener != null) {
								_updateListener.firmwareUpdateEvent(new FirmwareUpdate(-1));
							}
				   } catch (IOException e) {
				      throw new ReaderException(e.getMessage());
				   } finally {
				   	if (is != null) {
				      	try {
				         	is.close();
				      	} catch (Exception ex) {}
				   	}
						close(cr);
				   }
				} else {
					close(cr);
					throw new ReaderException("Error executing software upgrade command.");
				}
			}
      } else if (isDirect()) {
      	if (isFirmwareUpdate()) {
            setRebootDelay(FIRMWARE_REBOOT_DELAY);
				try {
					InterfaceSettings eth0 = getInterfaceSettings("eth0");
		         String filename = getFirmwareFilename(getVersion());
					HTTPCommandRunner cr = new HTTPCommandRunner(getDevice(), eth0.getCurrentPort(), eth0.isSSLConnect());
	         	String response = cr.uploadFirmware(getUserId(), getPassword(), ZipUtilities.getInputStream(getZipFilename(), filename));
					Properties p = getProperties(response);
					// The HTTP upload reply must contain accepted=true, or a ReaderException is
					// thrown.
					if ( (p.containsKey("accepted") == false) || (Boolean.parseBoolean(p.getProperty("accepted")) == false) ) {
	      		throw new ReaderException("The firmware image was not accepted by the device.");
		      }
			   } catch (IOException e) {
			      throw new ReaderException(e.getMessage());
				}
         }
      } else {
         // After the reboot request, transport switches to DIRECT so later calls to this reader
         // use HTTP.
         getUDPChannel().sendRebootRequest(getInterfaceSettings("eth0").getMACAddress(), getUserId(), getPassword(), false);
			setTransport(Transport.DIRECT);
      }
   }

   /**
    * Does nothing for this reader; firmware is uploaded by upload().
    * @param cr the CommandRunner to use to upload firmware
    * @param filename the firmware file name
    * @exception ReaderException thown if upload was not successful
    */
   public void uploadFirmwareImage(CommandRunner cr, String filename) throws ReaderException {
   }

   /**
    * Verifies the reader hardware; this reader always reports success.
    * @return always true
    * @exception ReaderException thrown if unable to verify reader hardware
    */
   public boolean verify() throws ReaderException {
      return true;
   }

   /**
    * Upload security settings for user authentication (not supported, does nothing).
    * @param userId the new userId 
    * @param password the new password
    * @exception ReaderException thrown if upload to reader failed.
    */
	public void uploadSecuritySettings(String userId, String password) throws ReaderException {
   }

   /**
    * Upload upconnect settings to reader.
    * @param settings UpconnectSettings to upload to the reader
    * @param updatePassword if true will send the password to the reader
    * @exception ReaderException thown if unable to upload settings to reader
    */
   public void uploadUpconnectSettings(UpconnectSettings settings, boolean updatePassword) throws ReaderException {
      setRebootDelay(1000);
      if (isSerial()) {
         CommandRunner cr = open(921600);
         StringBuffer sb = new StringBuffer("");
         // A new entry always sends its password. An existing entry sends it only when
         // updatePassword is set. The hostname is neither escaped nor encoded.
         if (settings.isNew()) {
            sb.append("!upconncreate");
         } else {
            sb.append("!upconnset");            
         }
         sb.append(" " + escapeString(settings.getId()));
         sb.append(" enabled=" + settings.isEnabled());
         sb.append(" hostname=" + settings.getHostname());
         sb.append(" port=" + settings.getPort());
         sb.append(" rdrid=" + escapeString(settings.getConnectId()));
         if (settings.isNew()) {
            sb.append(" pwd=" + escapeString(settings.getPassword()));
         } else {
            if (updatePassword) {
               sb.append(" pwd=" + escapeString(settings.getPassword()));
            }
         }
         sb.append("\r");

         try {
            cr.runCommandList(sb.toString(), 500, null, null);
         } finally {
            close(cr);
         }
      } else {
         // Any non-serial transport, including UDP, sends this over HTTP.
         StringBuffer sb = new StringBuffer("");
         if (settings.isNew()) {
            sb.append("upconncreate");
         } else {
            sb.append("upconnset");            
         }
         sb.append("?id=" + urlEncodeString(settings.getId()));
         sb.append("&enabled=" + settings.isEnabled());
         sb.append("&hostname=" + settings.getHostname());
         sb.append("&port=" + settings.getPort());
         sb.append("&rdrid=" + urlEncodeString(settings.getConnectId())); 
         if (settings.isNew()) {
            sb.append("&pwd=" + urlEncodeString(settings.getPassword()));
         } else {
            if (updatePassword) {
               sb.append("&pwd=" + urlEncodeString(settings.getPassword()));
            }
         }

			InterfaceSettings eth0 = getInterfaceSettings("eth0");
			HTTPCommandRunner cr = new HTTPCommandRunner(getDevice(), eth0.getCurrentPort(), eth0.isSSLConnect());
         cr.runCommandList(sb.toString(), 5000, getUserId(), getPassword());
      }
   }

   /**
    * Deletes upconnect settings to reader.
    * @param id the upconnect id
    * @exception ReaderException thown if unable to delete upconnect settings from reader
    */
   public void deleteUpconnectSettings(String id) throws ReaderException {
      setRebootDelay(1000);
      if (isSerial()) {
         CommandRunner cr = open(921600);
         try {
            cr.runCommandList("!upconndelete " + escapeString(id) + "\r", 500, null, null);
         } finally {
            close(cr);
         }
      } else {
			InterfaceSettings eth0 = getInterfaceSettings("eth0");
			HTTPCommandRunner cr = new HTTPCommandRunner(getDevice(), eth0.getCurrentPort(), eth0.isSSLConnect());
         cr.runCommandList("upconndelete?id=" + urlEncodeString(id), 5000, getUserId(), getPassword());
      }
   }

   /**
    * Get upconnect status for specified id.  The returned
    * properties object will look something like the following:
    * --------
    *   status=Connecting
    *   desc=Trying to connect.
    * --------
    * @param id the unique upconnect id
    * @return the upconnect status for the id
    * @exception ReaderException thown if unable to obtain upconnect status
    */
   public Properties getUpconnectStatus(String id) throws ReaderException {
      Properties props = null;
      if (isSerial()) {
         CommandRunner cr = open(921600);
         try {
            String[] result = cr.runCommandList("!upconnstatus " + escapeString(id) + "\r", 500, null, null);
         	// An empty Properties comes back when no reply line starts with the id and a colon.
         	props = getProperties(id, result);
         } finally {
            close(cr);
         }
      } else {
			InterfaceSettings eth0 = getInterfaceSettings("eth0");
			HTTPCommandRunner cr = new HTTPCommandRunner(getDevice(), eth0.getCurrentPort(), eth0.isSSLConnect());
         String[] result = cr.runCommandList("upconnstatus?id=" + urlEncodeString(id), 5000, getUserId(), getPassword());         
         props = getProperties(id, result);  
      }
      return props;
   }

   public void updateInterfaceStatus(String interfaceId) throws ReaderException {
      // A UDP transport does nothing here.
      if (isSerial()) {
         CommandRunner cr = open(921600);
	      try {
		      handleInterfaceStatus(cr.runCommandList("!interfacestatus " + interfaceId + "\r", 500, getUserId(), getPassword()), interfaceId);
	      } finally {
	         close(cr);
	      }
      } else if (isDirect()) {
			InterfaceSettings eth0 = getInterfaceSettings("eth0");
			HTTPCommandRunner cr = new HTTPCommandRunner(getDevice(), eth0.getCurrentPort(), eth0.isSSLConnect());
			handleInterfaceStatus(cr.runCommandList("interfacestatus?id=" + interfaceId, 5000, getUserId(), getPassword()), interfaceId);
      }
   }

   public String[] getWifiNetScan() throws ReaderException {
      ArrayList<String> networks = new ArrayList<String>();
      if (isSerial()) {
         CommandRunner cr = open(921600);
         // The scan waits 3500 ms. The channel is closed before parsing so the serial lock is
         // released early.
         String[] result;
         try {
            result = cr.runCommandList("!wifinetscan\r", 3500, null, null);  
         } finally {
            close(cr);
         }
         Map<String, Properties> propMap = getPropertyMap(result);
         // Only entries with an ssid are listed, in map order. The same SSID can appear more than
         // once.
         for (String key : propMap.keySet()) {
            Properties props = propMap.get(key);
            if (props.containsKey("ssid")) {
            	networks.add(props.getProperty("ssid"));
            }
         }
      } else {
			InterfaceSettings eth0 = getInterfaceSettings("eth0");
			HTTPCommandRunner cr = new HTTPCommandRunner(getDevice(), eth0.getCurrentPort(), eth0.isSSLConnect());
         String[] result = cr.runCommandList("wifinetscan", 5000, getUserId(), getPassword());         
         Map<String, Properties> propMap = getPropertyMap(result);
         for (String key : propMap.keySet()) {
            Properties props = propMap.get(key);
            if (props.containsKey("ssid")) {
            	networks.add(props.getProperty("ssid"));
            }
         }
      }
      return networks.toArray(new String[networks.size()]);
   }

   private void uploadWifiSettings (CommandRunner cr, boolean serial) throws ReaderException {
      // Deletions are sent before creates and updates. Only entries marked dirty are uploaded.
      if (getDeletedWirelessList() != null) {
         for (String wifiId : getDeletedWirelessList()) {
            if (serial) {
               cr.runCommandList("!wifinetdelete " + escapeString(wifiId) + "\r", 500, null, null);
            } else {
               cr.runCommandList("wifinetdelete?id=" + urlEncodeString(wifiId), 5000, getUserId(), getPassword());
            }
         }
      }
      List<WirelessSettings> wifiSettings = getWirelessSettingsList();
      if (wifiSettings != null) {
         StringBuffer sb = null;
         if (serial) {
            for (int i=0; i<wifiSettings.size(); i++) {
               WirelessSettings settings = wifiSettings.get(i);
               if (settings.isDirty()) {
                  // A channel is opened here only when none was passed in.
                  if (cr == null) {
                     cr = open(921600);
                  }
                  sb = new StringBuffer();
                  if (settings.getID() == null) {
                     Random random = new Random();
                     // A new entry gets a random "WIFI_" id that is written back to the settings,
                     // so the next upload uses wifinetset. Math.abs leaves Integer.MIN_VALUE
                     // negative, so the id can carry a minus sign.
                     settings.setID("WIFI_" + Math.abs(random.nextInt()));
                     // The serial create command takes the SSID as a positional argument rather
                     // than as ssid=.
                     sb.append("!wifinetcreate " + escapeString(settings.getID()) + " " + escapeString(settings.getSSID()));
                  } else {
                     sb.append("!wifinetset " + escapeString(settings.getID()));
                     sb.append(" ssid=" + escapeString(settings.getSSID()));
                  }
                  sb.append(" enabled=" + settings.isEnabled());
                  sb.append(" priority=" + settings.getPriority());
                  sb.append(" security=" + settings.getSecurity());
                  if ("wep".equals(settings.getSecurity())) {
                     // Key and credential fields are left out of the command when they are empty.
                     // For wep, wepsharedauth is always sent.
                     if ( (settings.getWepKey() != null) && (settings.getWepKey().length() > 0)) {
                        sb.append(" wepkey=" + escapeString(settings.getWepKey()));
                     }
                     sb.append(" wepsharedauth=" + settings.isWepSharedAuth());
                  } else if ("wpa".equals(settings.getSecurity())) {
                     if ( (settings.getPsaKey() != null) && (settings.getPsaKey().length() > 0)) {
                        sb.append(" psk=" + escapeString(settings.getPsaKey()));
                     }
                  } else if ("wpa-eap".equals(settings.getSecurity())) {
                     if ( (settings.getUsername() != null) && (settings.getUsername().length() > 0)) {
                        sb.append(" username=" + escapeString(settings.getUsername()));
                     }
                     if ( (settings.getPassword() != null) && (settings.getPassword().length() > 0)) {
                        sb.append(" password=" + escapeString(settings.getPassword()));
                     }
                  }
                  sb.append("\r");
                  cr.runCommandList(sb.toString(), 500, null, null);
               }
            }
         } else {
            for (int i=0; i<wifiSettings.size(); i++) {
               WirelessSettings settings = wifiSettings.get(i);
               if (settings.isDirty()) {
                  sb = new StringBuffer();
                  if (settings.getID() == null) {
                     Random random = new Random();
                     settings.setID("WIFI_" + Math.abs(random.nextInt()));
                     sb.append("wifinetcreate?id=" + urlEncodeString(settings.getID()));
                  } else {
                     sb.append("wifinetset?id=" + urlEncodeString(settings.getID()));
                  }
                  sb.append("&enabled=" + settings.isEnabled());
                  sb.append("&ssid=" + urlEncodeString(settings.getSSID()));
                  sb.append("&priority=" + settings.getPriority());
                  sb.append("&security=" + settings.getSecurity());
                  if ("wep".equals(settings.getSecurity())) {
                     if ( (settings.getWepKey() != null) && (settings.getWepKey().length() > 0)) {
                        sb.append("&wepkey=" + urlEncodeString(settings.getWepKey()));
                     }
                     sb.append("&wepsharedauth=" + settings.isWepSharedAuth());
                  } else if ("wpa".equals(settings.getSecurity())) {
                     if ( (settings.getPsaKey() != null) && (settings.getPsaKey().length() > 0)) {
                        sb.append("&psk=" + urlEncodeString(settings.getPsaKey()));
                     }
                  } else if ("wpa-eap".equals(settings.getSecurity())) {
                     if ( (settings.getUsername() != null) && (settings.getUsername().length() > 0)) {
                        sb.append("&username=" + urlEncodeString(settings.getUsername()));
                     }
                     if ( (settings.getPassword() != null) && (settings.getPassword().length() > 0)) {
                        sb.append("&password=" + urlEncodeString(settings.getPassword()));
                     }
                  }
                  cr.runCommandList(sb.toString(), 5000, getUserId(), getPassword());
               }
            }
         }
      }
   }

   public void uploadReaderSettings(boolean joinChannels, int range, int noiseFloorA, int noiseFloorB) throws ReaderException {
   	if (isSerial()) {
	      StringBuffer sb = new StringBuffer("!rdrconfigset");
	      sb.append(" join=" + joinChannels);
	      sb.append(" noisefloorA=" + noiseFloorA);
	      sb.append(" noisefloorB=" + noiseFloorB);
	      sb.append(" range=" + range);
	      sb.append("\r");
	      CommandRunner cr = open(921600);
	      try {
		      cr.runCommandList(sb.toString(), 500, null, null);
	      } finally {
	         close(cr);
	      }
		} else {
	      StringBuffer sb = new StringBuffer("rdrconfigset");
	      sb.append("?join=" + joinChannels);
	      sb.append("&noisefloorA=" + noiseFloorA);
	      sb.append("&noisefloorB=" + noiseFloorB);
	      sb.append("&range=" + range);
	      InterfaceSettings eth0 = getInterfaceSettings("eth0");
	      HTTPCommandRunner cr = new HTTPCommandRunner(getDevice(), eth0.getCurrentPort(), eth0.isSSLConnect());
	      cr.runCommandList(sb.toString(), 5000, getUserId(), getPassword());
		}
		// The cached values change only after the command returned without an exception.
		_joinChannels = joinChannels;
		_range = range;
		_noiseFloorA = noiseFloorA;
		_noiseFloorB = noiseFloorB;
   }

   private void sleep (long millisecond) {
      try {
         Thread.currentThread().sleep (millisecond);
      } catch (Exception e) {
      }
   }

   private void getUpconnectSettings(CommandRunner cr) throws ReaderException {
   }

   private String getFirmwareFilename(Version matchingVersion) {
      // Requires getAvailableImages() to have filled _images. Without a matching version the
      // default is the last entry, which after the reversal is the lowest-sorting name. Otherwise
      // the first image whose name parses to an equal Version is used.
      String filename = getOEM() + MODELDIR + "/" + _images[_images.length - 1];
      if (matchingVersion != null) {
         for (int i=0; i<_images.length; i++) {
            Version v = new Version(_images[i]);
            if (matchingVersion.equals(v)) {
               filename = getOEM() + MODELDIR + "/" + _images[i];
               break;
            }
         }
      }
      return filename;
   }

   /**
    * Parses results from command into Map keyed by prefix.  The following prefixes
    * are used to Properties (examples):
    * hostname:  ethername="hostname"
    * upconnlist:  u0:  enabled=true, hostname="10.0.0.334", port=5228, rdrid="AUTO", pwd=None
    * returns the response as a Map of Properties keyed by the unique ids of the elements.
    * @param results the response of the command
    * @return the response as a Map of Properties keyed by the ids
    */
   private Map<String, Properties> getPropertyMap(String[] results) {
      Map<String, Properties> rc = new HashMap<String, Properties>();
      if (results != null) {
         for (int i=0; i<results.length; i++) {
            String line = results[i];
            if ( (line != null) && (line.length() > 0) ) {
               int index = line.indexOf(":");
               if (index != -1) {
                  Properties p = new Properties();
                  // The key is everything before the first colon and is not trimmed. A later line
                  // with the same key replaces the earlier one. The HashMap gives no ordering.
                  String key = line.substring(0, index);
                  line = line.substring(index + 1);
                  line = line.trim();
                  rc.put(key, p);
                  String[] values = line.split(",");
                  if (values != null) {
                     for (int j=0; j<values.length; j++) {
                        String[] keyValuePair = values[j].split("=");
                        if ( (keyValuePair != null) && (keyValuePair.length == 2) ) {
                           String value = keyValuePair[1].trim();
                           if (value.startsWith("\"")) {
                              value = value.substring(1);
                           }
                           if (value.endsWith("\"")) {
                              value = value.substring(0, value.length() - 1);
                           }
                           p.put(keyValuePair[0].trim(), value);
                        }
                     }
                  }
               }
            }
         }
      }
      return rc;
   }

   /**
    * Parses the first result line starting with the given key prefix into a Properties object.
    * Examples:
    * hostname:  ethername="hostname"
    * status:  status=Connecting, desc=Trying to connect.
    * @param key the line prefix (without the colon); empty matches any line
    * @param results the response of the command
    * @return the response as a Properties
    */
   private Properties getProperties(String key, String[] results) {
      Properties p = new Properties();
      if ( (key != null) && (results != null) ) {
	      // A colon is appended to the key so "u1" matches "u1:" but not "u10:". An empty key gets
	      // no colon, so it matches the first line. Only the first matching line is parsed. If no
	      // line matches, an empty Properties is returned.
	      if (key.length() > 0) {
	         key += ":";
	      }
	      for (int i=0; i<results.length; i++) {
	         if (results[i].startsWith(key)) {
	            String line = (key.length() > 0) ? results[i].substring(key.length()) : results[i];;
	            line = line.trim();
	            String[] values = line.split(",");
	            if (values != null) {
	               for (int j=0; j<values.length; j++) {
	                  String[] keyValuePair = values[j].split("=");
	                  if ( (keyValuePair != null) && (keyValuePair.length == 2) ) {
	                     String value = keyValuePair[1].trim();
	                     if (value.startsWith("\"")) {
	                        value = value.substring(1);
	                     }
	                     if (value.endsWith("\"")) {
	                        value = value.substring(0, value.length() - 1);
	                     }
	                     p.put(keyValuePair[0].trim(), value);
	                  }
	               }
	            }
	            return p;
	         }
	      }
      }
      return p;
   }

   /**
    * Parses result from a command into a Properties object.  The following prefixes
    * are used to Properties (examples):
    * status:  status=Connecting, desc=Trying to connect.
    * returns the response as a Properties object.
    * @param key the line prefix (without the colon)
    * @param result the response of the command
    * @return the response as a Properties
    */
   private Properties getProperties(String key, String result) {
      Properties p = new Properties();
      if ( (key != null) && (result != null) ) {
	      // The colon is always appended here, even for an empty key, so only a line that starts
	      // with the key and a colon is parsed. Anything else gives an empty Properties.
	      key += ":";
	      if (result.startsWith(key)) {
	         String line = result.substring(key.length());
	         line = line.trim();
	         String[] values = line.split(",");
	         if (values != null) {
	            for (int j=0; j<values.length; j++) {
	               String[] keyValuePair = values[j].split("=");
	               if ( (keyValuePair != null) && (keyValuePair.length == 2) ) {
	                  String value = keyValuePair[1].trim();
	                  if (value.startsWith("\"")) {
	                     value = value.substring(1);
	                  }
	                  if (value.endsWith("\"")) {
	                     value = value.substring(0, value.length() - 1);
	                  }
	                  p.put(keyValuePair[0].trim(), value);
	               }
	            }
	         }
	      }
      }
      return p;
   }

   /**
    * Parses result from a command into a Properties object.  Example:
    * status=Connecting, desc=Trying to connect.
    * @param result the response of the command
    * @return the response as a Properties
    */
   private Properties getProperties(String result) {
      // No prefix is expected. The whole reply is parsed as comma-separated key=value pairs.
      Properties p = new Properties();
      if (result != null) {
	      result = result.trim();
	      String[] values = result.split(",");
	      if (values != null) {
	         for (int j=0; j<values.length; j++) {
	            String[] keyValuePair = values[j].split("=");
	            if ( (keyValuePair != null) && (keyValuePair.length == 2) ) {
	               String value = keyValuePair[1].trim();
	               if (value.startsWith("\"")) {
	                  value = value.substring(1);
	               }
	               if (value.endsWith("\"")) {
	                  value = value.substring(0, value.length() - 1);
	               }
	               p.put(keyValuePair[0].trim(), value);
	            }
	         }
	      }
      }
      return p;
   }

   private void dumpResults(String[] results) {
      if (results != null) {
         System.out.println("-------------------- result length is: " + results.length);
         for (int i=0; i<results.length; i++) {
            System.out.println("::: " + results[i]);
         }
      }
   }   
   
   private static String escapeString(String s) {
      // Wraps the value in backslash-quote pairs. Example: "u0" becomes \"u0\".
      return "\\\"" + s + "\\\"";
   }

   private static String urlEncodeString(String s) throws ReaderException {
      try {
         // Every Java platform must support UTF-8, so this catch should never run. Spaces are
         // encoded as '+'.
         return URLEncoder.encode(s, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new ReaderException("Could not url encode: " + s, e);
      }
   }

}

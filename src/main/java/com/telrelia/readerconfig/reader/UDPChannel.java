package com.telrelia.readerconfig.reader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class discovers RFC readers on network through UDP
 */
public class UDPChannel implements Runnable {

    private DatagramChannel dg;

    // Broadcast MAC adddress used for sending all discovery requests.
    private static final byte[] BROADCAST_MAC = new byte[] { -1, -1, -1, -1, -1, -1 };

    // Command codes
    private static final short CC_DISCOVER = 0x80;
    private static final short CC_GET = 0x81;
    private static final short CC_SET = 0x82;
    private static final short CC_REBOOT = 0x83;

    // Sequence numbers
    private static final short SEQNUM_DISCOVER = 0;
    private static final short SEQNUM_DISCOVER_PORT = 0;
    private static final short SEQNUM_GET_IP = 2;
    private static final short SEQNUM_GET_PORT = 3;
    private static final short SEQNUM_GET_HTTPS_PORT = 4;
    private static final short SEQNUM_GET_SUBNET = 5;
    private static final short SEQNUM_GET_GATEWAY = 6;
    private static final short SEQNUM_GET_DHCP = 7;
    private static final short SEQNUM_GET_HOSTNAME = 8;
    private static final short SEQNUM_GET_DOMAIN = 9;
    private static final short SEQNUM_GET_ENABLE = 10;
    private static final short SEQNUM_GET_MAC = 11;
    private static final short SEQNUM_SET_IP = 18;
    private static final short SEQNUM_SET_PORT = 19;
    private static final short SEQNUM_SET_HTTPS_PORT = 20;
    private static final short SEQNUM_SET_SUBNET = 21;
    private static final short SEQNUM_SET_GATEWAY = 22;
    private static final short SEQNUM_SET_DHCP = 23;
    private static final short SEQNUM_SET_HOSTNAME = 24;
    private static final short SEQNUM_SET_DOMAIN = 25;
    private static final short SEQNUM_SET_ENABLE = 26;
    
    // Misc constants
    private static final int TELRELIA_DISC_SOCKET = 6500;
    private static final int UDP_RESPONSE_WAIT = 6000;
    // Where discovery, get, set and reboot requests go: the broadcast address unless the setting
    // readerconfig.udp.address names another.
    private static final String UDP_ADDRESS = System.getProperty("readerconfig.udp.address", "255.255.255.255");

    // discovery listener that receives discovery notifications
    private UDPDiscoveryListener _discoveryListener;

    private static UDPChannel _defaultChannel;

    // Map of pending requests keyed by MAC address string (or sequence number string)
    private UDPRequestMap _requestMap = new UDPRequestMap();
    
    /**
     * Private constructor for UDPChannel 
     * 
     * It can only be accessed by static method getUDPChannel()
     */
    private UDPChannel() {
    }
    
    /**
     * gets default UDPChannel
     * if default UDPChannel is null then create new one and return it else return the same one which already exists
     * @return the default UDPChannel
     */
    public static UDPChannel getUDPChannel() {
        synchronized (UDPChannel.class) {
            if (_defaultChannel == null) {
                _defaultChannel = new UDPChannel();
            }
        }
        return _defaultChannel;
    }
    
    /**
     * Sets the Discovery Listener
     * 
     * @param l
     *            listener
     */
    public void setDiscoveryListener(UDPDiscoveryListener l) {
        _discoveryListener = l;
    }

    /**
     * Opens a connection to listen to UDP discovery packets. Discovery events are then made to the discovery listener.
     * 
     * @exception UDPDiscoveryException
     *                thrown if an error occurred opening the UDP channel
     */
    public void doDiscovery() throws UDPDiscoveryException {
        if (dg == null) {
            try {
                // create new UDP socket
                dg = DatagramChannel.open();
                dg.configureBlocking(false);
                DatagramSocket s = dg.socket();
                s.setBroadcast(true);
                // now start the thread
                Thread t = new Thread(this, "RFC UDP Connect");
                t.setDaemon(true);
                t.start();
            } catch (IOException x) {
                throw new UDPDiscoveryException(x.getMessage());
            }
        } else {
            try {
                // send discovery request to LAN
                sendDiscoveryRequest(SEQNUM_DISCOVER);
            } catch (IOException x) {
                throw new UDPDiscoveryException(x.getMessage());
            }
        }
    }

    /**
     * Return MAC address from the reader as a byte array.
     * 
     * @param ipAddress
     * 			    IP address of the reader
     * @return MAC address or null
     * @throws ReaderException
     */
    public byte[] getMACAddress(String ipAddress) throws ReaderException {
        byte[] mac = null;
        String key = Short.toString(SEQNUM_GET_MAC);
        _requestMap.put(key, "bogus");
        try {
	        synchronized (key) {
	            ByteBuffer bb = buildPacket(CC_DISCOVER, SEQNUM_GET_MAC, BROADCAST_MAC, null, null, null, null);
	            bb.flip();
	            dg.send(bb, new InetSocketAddress(ipAddress, TELRELIA_DISC_SOCKET));
	            key.wait(UDP_RESPONSE_WAIT);
	        }
        }
        catch (UDPDiscoveryException x) {
            throw new ReaderException(x.getMessage());
        }
        catch (IOException e) {
            throw new ReaderException(e.getMessage());
        }
        catch (InterruptedException ie) {
            throw new ReaderException(ie.getMessage());
        }
        finally {
        	// Remove request key
        	Object val = _requestMap.remove(key);
        	if (val != null && val instanceof byte[]) {
		        mac = (byte[]) val;
        	}
        }
        return mac;
    }

    /**
     * Gets network settings from a legacy reader.
     * 
     * @param macAddress
     * 			  MAC address of the reader as a byte array.
     * @param userId
     * 			  User ID for logging into the reader.
     * @param password
     * 			  Password for logging into the reader.
     * @return Reader network settings.
     * @throws ReaderException
     */
    public UDPChannelSettings getLegacyNetworkSettings(byte[] macAddress, String userId, String password) throws ReaderException {
    	// Create new UDPChannelSettings
        UDPChannelSettings udpSettings = new UDPChannelSettings(macAddress);
        // Get MAC address as a string
        String mac = udpSettings.getMACAddressAsString();
        _requestMap.put(mac, udpSettings);

        if (userId == null) {
        	userId = "";
        }
        if (password == null) {
        	password = "";
        }

        try {
	        synchronized (mac) {
	            // Call get to get each setting
	            sendGetAttributeRequest(SEQNUM_GET_IP, macAddress, userId, password, "ip");
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getIPAddress() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getIPAddress().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }
	            
	            sendGetAttributeRequest(SEQNUM_GET_PORT, macAddress, userId, password, "port");
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getPort() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getPort().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }
	
	            sendGetAttributeRequest(SEQNUM_GET_SUBNET, macAddress, userId, password, "subnet");
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getSubnetMask() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getSubnetMask().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }
	
	            sendGetAttributeRequest(SEQNUM_GET_GATEWAY, macAddress, userId, password, "gw");
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getGatewayAddress() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getGatewayAddress().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }
	        }
        }
        catch (IOException e) {
            throw new ReaderException(e.getMessage());
        }
        catch (InterruptedException ie) {
            throw new ReaderException(ie.getMessage());
        }
        finally {
            // Remove request key
            _requestMap.remove(mac);
        }
        return udpSettings;
    }

    /**
     * Gets network settings from an M250 reader.
     * 
     * @param macAddress
     * 			  MAC address of the reader as a byte array.
     * @param userId
     * 			  User ID for logging into the reader.
     * @param password
     * 			  Password for logging into the reader.
     * @return Reader network settings.
     * @throws ReaderException
     */
    public UDPChannelSettings getM250NetworkSettings(byte[] macAddress, String userId, String password) throws ReaderException {
    	// Create new UDPChannelSettings
    	UDPChannelSettings udpSettings = new UDPChannelSettings(macAddress);
	    // Get MAC address as a string
    	String mac = udpSettings.getMACAddressAsString();
        _requestMap.put(mac, udpSettings);

        if (userId == null) {
        	userId = "";
        }
        if (password == null) {
        	password = "";
        }

        try {
	        synchronized (mac) {
	            // Call get to get each setting
	            sendGetAttributeRequest(SEQNUM_GET_IP, macAddress, userId, password, "ip");
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getIPAddress() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getIPAddress().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }
	            
	            sendGetAttributeRequest(SEQNUM_GET_PORT, macAddress, userId, password, "httpport");
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getPort() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getPort().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }

	            sendGetAttributeRequest(SEQNUM_GET_HTTPS_PORT, macAddress, userId, password, "httpsport");
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getHTTPSPort() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getHTTPSPort().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }

	            sendGetAttributeRequest(SEQNUM_GET_SUBNET, macAddress, userId, password, "subnet");
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getSubnetMask() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getSubnetMask().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }
	
	            sendGetAttributeRequest(SEQNUM_GET_GATEWAY, macAddress, userId, password, "gw");
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getGatewayAddress() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getGatewayAddress().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }

	            sendGetAttributeRequest(SEQNUM_GET_DHCP, macAddress, userId, password, "dhcp");
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getDHCP() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getDHCP().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }

	            sendGetAttributeRequest(SEQNUM_GET_HOSTNAME, macAddress, userId, password, "hostname");
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getHostname() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getHostname().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }

	            sendGetAttributeRequest(SEQNUM_GET_DOMAIN, macAddress, userId, password, "dnsdomain");
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getDomain() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getDomain().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }

	            sendGetAttributeRequest(SEQNUM_GET_ENABLE, macAddress, userId, password, "enable");
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getEnabled() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getEnabled().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }
            }
        }
        catch (IOException e) {
            throw new ReaderException(e.getMessage());
        }
        catch (InterruptedException ie) {
            throw new ReaderException(ie.getMessage());
        }
        finally {
	        // Remove request key
	        _requestMap.remove(mac);
        }
	    return udpSettings;
    }

    /**
     * Sets legacy network settings on a reader.
     * 
     * @param macAddress
     * 			  MAC address of the reader as a byte array.
     * @param ipAddress
     * 			  IP address of the reader
     * @param port
     * 			  Socket port for the reader. May be null.
     * @param subnetMask
     * 			  Subnet mask for the reader
     * @param gatewayAddress
     * 			  Gateway address for the reader
     * @param userId
     * 			  User ID for logging into the reader. May be null.
     * @param password
     * 			  Password for logging into the reader. May be null.
     * @throws ReaderException
     */
    public void setLegacyNetworkSettings(byte[] macAddress, String ipAddress, String port, String subnetMask, String gatewayAddress,
            String userId, String password) throws ReaderException {
        UDPChannelSettings udpSettings = new UDPChannelSettings(macAddress);
        String mac = udpSettings.getMACAddressAsString();
        _requestMap.put(mac, udpSettings);

        if (userId == null) {
        	userId = "";
        }
        if (password == null) {
        	password = "";
        }

        try {
	        synchronized (mac) {
	            // Call set for each setting
	            sendSetAttributeRequest(SEQNUM_SET_IP, macAddress, userId, password, "ip", ipAddress);
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getIPAddress() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getIPAddress().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }
	
	            // The port is only set when one was given.
	            if (port != null) {
	                sendSetAttributeRequest(SEQNUM_SET_PORT, macAddress, userId, password, "port", port);
	                mac.wait(UDP_RESPONSE_WAIT);
	                if (udpSettings.getPort() == null) {
	                    throw new TimeoutException("Timeout occurred attempting to contact reader.");
	                }
	                else if (udpSettings.getPort().equals("E,8")) {
	                    throw new LoginException("Error:  Invalid reader credentials.");
	                }
	            }
	
	            sendSetAttributeRequest(SEQNUM_SET_SUBNET, macAddress, userId, password, "subnet", subnetMask);
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getSubnetMask() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getSubnetMask().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }
	
	            sendSetAttributeRequest(SEQNUM_SET_GATEWAY, macAddress, userId, password, "gw", gatewayAddress);
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getGatewayAddress() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getGatewayAddress().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }
            }
        }
        catch (IOException e) {
            throw new ReaderException(e.getMessage());
        }
        catch (InterruptedException ie) {
            throw new ReaderException(ie.getMessage());
        }
        finally {
            _requestMap.remove(mac);
        }
    }

    /**
     * Sets network settings on an M250 reader.
     * 
     * @param macAddress
     * 			  MAC address of the reader as a byte array.
     * @param ipAddress
     * 			  IP address of reader
     * @param port
     * 			  HTTP port for the reader. May be null.
     * @param httpsPort
     * 			  HTTPS port for the reader. May be null.
     * @param subnetMask
     * 			  Subnet mask for the reader
     * @param gatewayAddress
     * 			  Gateway address for the reader
     * @param dhcp
     * 			  DHCP setting for the reader.
     * @param hostname
     * 			  Host name for the reader.
     * @param domain
     * 			  DNS domain for the reader.
     * @param userId
     * 			  User ID for logging into the reader. May be null.
     * @param password
     * 			  Password for logging into the reader. May be null.
     * @param enabled
     * 			  Enable setting for the reader.
     * @throws ReaderException
     */
    public void setM250NetworkSettings(byte[] macAddress, String ipAddress, String port, String httpsPort,
    									String subnetMask, String gatewayAddress, String dhcp,
    									String hostname, String domain, String userId,
    									String password, String enabled) throws ReaderException {
        UDPChannelSettings udpSettings = new UDPChannelSettings(macAddress);
        String mac = udpSettings.getMACAddressAsString();
        _requestMap.put(mac, udpSettings);

        if (userId == null) {
        	userId = "";
        }
        if (password == null) {
        	password = "";
        }

        try {
	        synchronized (mac) {
	    	    // Call set for each setting
	            sendSetAttributeRequest(SEQNUM_SET_IP, macAddress, userId, password, "ip", ipAddress);
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getIPAddress() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getIPAddress().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }
	
	            // The HTTP port is only set when one was given.
	            if (port != null) {
		            sendSetAttributeRequest(SEQNUM_SET_PORT, macAddress, userId, password, "httpport", port);
		            mac.wait(UDP_RESPONSE_WAIT);
		            if (udpSettings.getPort() == null) {
		                throw new TimeoutException("Timeout occurred attempting to contact reader.");
		            }
		            else if (udpSettings.getPort().equals("E,8")) {
		                throw new LoginException("Error:  Invalid reader credentials.");
		            }
	            }

	            // The HTTPS port is only set when one was given.
	            if (httpsPort != null) {
		            sendSetAttributeRequest(SEQNUM_SET_HTTPS_PORT, macAddress, userId, password, "httpsport", httpsPort);
		            mac.wait(UDP_RESPONSE_WAIT);
		            if (udpSettings.getHTTPSPort() == null) {
		                throw new TimeoutException("Timeout occurred attempting to contact reader.");
		            }
		            else if (udpSettings.getHTTPSPort().equals("E,8")) {
		                throw new LoginException("Error:  Invalid reader credentials.");
		            }
	            }
	
	            sendSetAttributeRequest(SEQNUM_SET_SUBNET, macAddress, userId, password, "subnet", subnetMask);
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getSubnetMask() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getSubnetMask().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }
	
	            sendSetAttributeRequest(SEQNUM_SET_GATEWAY, macAddress, userId, password, "gw", gatewayAddress);
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getGatewayAddress() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getGatewayAddress().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }

	            sendSetAttributeRequest(SEQNUM_SET_DHCP, macAddress, userId, password, "dhcp", dhcp);
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getDHCP() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getDHCP().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }

	            sendSetAttributeRequest(SEQNUM_SET_HOSTNAME, macAddress, userId, password, "hostname", hostname);
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getHostname() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getHostname().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }

	            sendSetAttributeRequest(SEQNUM_SET_DOMAIN, macAddress, userId, password, "dnsdomain", domain);
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getDomain() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getDomain().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }

	            sendSetAttributeRequest(SEQNUM_SET_ENABLE, macAddress, userId, password, "enable", enabled);
	            mac.wait(UDP_RESPONSE_WAIT);
	            if (udpSettings.getEnabled() == null) {
	                throw new TimeoutException("Timeout occurred attempting to contact reader.");
	            }
	            else if (udpSettings.getEnabled().equals("E,8")) {
	                throw new LoginException("Error:  Invalid reader credentials.");
	            }
	        }
        }
        catch (IOException e) {
            throw new ReaderException(e.getMessage());
        }
        catch (InterruptedException ie) {
            throw new ReaderException(ie.getMessage());
        }
        finally {
            _requestMap.remove(mac);
        }
    }

    /**
     * Broadcasts a reboot request to reader.
     * 
     * @param macAddress
     * 			  MAC address of the reader as a byte array.
     * @param userId
     * 			  User ID for logging into the reader. May be null.
     * @param password
     * 			  Password for logging into the reader. May be null.
     * @param wait
     * 			  If true then wait up to a timeout period for a response and
     *            generate an exception if the reader rejects the credentials.
     *            If false then don't wait for a response.
     * @throws ReaderException
     */
    public void sendRebootRequest(byte[] macAddress, String userId, String password, boolean wait) throws ReaderException {
        if (userId == null) {
        	userId = "";
        }
        if (password == null) {
        	password = "";
        }
        String mac = UDPChannelSettings.MACAddressToString(macAddress);
        _requestMap.put(mac, "bogus");
        try {
	        synchronized (mac) {
	        	// Send the message to the reader
	        	sendRebootRequest(CC_REBOOT, macAddress, userId, password);
	            if (wait) {
		            // Block until the listener thread calls notify() on the
		            //    mac Object or the wait times out.
		            mac.wait(UDP_RESPONSE_WAIT);
		            Object val = _requestMap.remove(mac);
		        	if (val != null && val instanceof String) {
		        		if (val.equals("E,8")) {
		        			throw new LoginException("Error:  Invalid reader credentials.");
		        		}
		        	}
	            }
	        }
        }
        catch (IOException e) {
            throw new ReaderException(e.getMessage());
        }
        catch (InterruptedException ie) {
            throw new ReaderException(ie.getMessage());
        }
        finally {
            // Remove the MAC address and the request from the map in case a
            //   response comes back after a timeout. This prevents the
            //   listener thread from attempting to do a notify() on
            //   an object that no one is blocked on.
            _requestMap.remove(mac);
        }
    }

    /**
     * Implements the Runnable interface
     * 
     */
    public void run() {
        // now wait for UDP packets
        Selector sel = null;
        try {
            sel = Selector.open();
            SelectionKey sk = getChannel().register(sel, SelectionKey.OP_READ);
            // send discovery request to LAN
            sendDiscoveryRequest(SEQNUM_DISCOVER);

            while (sel.select(10000) >= 0) {
                Set k = sel.selectedKeys();
                Iterator iter = k.iterator();
                if (!iter.hasNext())
                    continue;
                while (iter.hasNext()) {
                    SelectionKey skey = (SelectionKey) iter.next();
                    if (skey == sk) {
                        DecodedPacket dp = handleRead();
                        // skip read if data is null
                        if (dp == null)
                            continue;

                        List<String> attrs = dp.getParameters();
                        if (dp.getSequenceID() == SEQNUM_DISCOVER) {
                            // only notify when a discovery listener is registered
                            if (_discoveryListener != null && attrs != null) {
                                if (attrs.size() > 0) {
                                	String ipAddress = dp.getSocketAddress();
                                	if (ipAddress == null || ipAddress.equals("0.0.0.0")) {
                                		continue;
                                	}
                                    // The expected attribute 0 value is the firmware version
                                    // of the reader.
                                	String version = attrs.get(0);
                                    if (version == null) {
                                    	continue;
                                    }
                                    if (version.startsWith("M250")) {
                            	        String port = null;
                            	        String httpsPort = null;
                            	        if (attrs.size() > 2) {
                                    	   // The expected attribute 2 value is the character string value of
                                    	   // HTTP port.
	                                       try {
	                                    	   int temp = Integer.parseInt(attrs.get(2));
	                                           if (temp != 0) {
	                                        	   port = "" + temp;
	                                           }
	                                       }
	                                       catch (Exception ex) {
	                                    	   // Ignore it - the port stays null
	                                       }
                            	        }
                            	        if (attrs.size() > 3) {
                                    	   // The expected attribute 3 value is the character string value of
                                    	   // HTTPS port.
	                                       try {
	                                    	   int temp = Integer.parseInt(attrs.get(3));
	                                           if (temp != 0) {
	                                        	   httpsPort = "" + temp;
	                                           }
	                                       }
	                                       catch (Exception ex) {
	                                    	   // Ignore it - the HTTPS port stays null
	                                       }
                            	        }
                                    	UDPDiscoveryEvent event = new UDPDiscoveryEvent(dp.getMACAddress(), ipAddress, port, httpsPort);
                                    	// This is how we know this reader is an M250.
                                    	event.getUDPChannelSettings().setIsM250(true);
            			                _discoveryListener.udpDiscoveryEvent(event);
                                    }
                                    else {
                                        // Default to 6500 as the port value.
                                    	String port = "6500";
                                        if (attrs.size() > 1) {
                                    	   // The expected attribute 1 value is the character string value of
                                    	   // the port.
                                           port = attrs.get(1);
                                           // normalize the port if it is a number
                                           try {
                                               port = "" + Integer.parseInt(port);
                                           }
                                           catch (Exception ex) {
                                        	   // not a number; keep the value as received
                                           }
                                        }
                                        _discoveryListener.udpDiscoveryEvent(new UDPDiscoveryEvent(dp.getMACAddress(), ipAddress, port));
                                    }
                                }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_GET_IP) {
                            // Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null && udpSettings.getIPAddress() == null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setIPAddress("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("ip")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the IP address.
                                    udpSettings.setIPAddress(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_GET_PORT) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setPort("E,8");
                                }
                                else if (attrs.size() > 1) {
                                    // If the response contained a 2 value attribute list then get the
                                    // value in the list for both a legacy and M250 reader.
                                	if ((attrs.get(0).equals("port") || attrs.get(0).equals("httpport")) 
                                		&& attrs.get(1).length() > 0) {
                                		udpSettings.setPort(attrs.get(1));
                                	}
                                	else {
                                		// Default to 6500 when no usable port value came back.
                                        udpSettings.setPort("6500");
                                	}
                                    // If we got a 2 value response then it has port configuration capabilities
                                    udpSettings.setSupportsPort(true);
                                }
                                else {
                                	// Default to 6500 when no port value came back.
                                    udpSettings.setPort("6500");
                                    // If we got a 1 or no value response then it doesn't have port configuration capabilities
                                    udpSettings.setSupportsPort(false);
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_GET_HTTPS_PORT) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setHTTPSPort("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("httpsport") && attrs.get(1).length() > 0) {
                                    // If the response contained a 2 value attribute list then get the
                                    // value in the list.
                                    udpSettings.setHTTPSPort(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_GET_SUBNET) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null && udpSettings.getSubnetMask() == null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setSubnetMask("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("subnet")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the subnet mask.
                                    udpSettings.setSubnetMask(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_GET_GATEWAY) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null && udpSettings.getGatewayAddress() == null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setGatewayAddress("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("gw")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the gateway address.
                                    udpSettings.setGatewayAddress(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_GET_DHCP) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null && udpSettings.getDHCP() == null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setDHCP("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("dhcp")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the dhcp flag.
                                    udpSettings.setDHCP(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_GET_HOSTNAME) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null && udpSettings.getHostname() == null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setHostname("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("hostname")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the hostname.
                                    udpSettings.setHostname(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_GET_DOMAIN) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null && udpSettings.getDomain() == null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setDomain("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("dnsdomain")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the domain.
                                    udpSettings.setDomain(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_GET_ENABLE) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null && udpSettings.getEnabled() == null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setEnabled("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("enable")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the enable flag.
                                    udpSettings.setEnabled(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_SET_IP) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null && udpSettings.getIPAddress() == null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setIPAddress("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("ip")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the IP address.
                                    udpSettings.setIPAddress(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_SET_PORT) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null && udpSettings.getPort() == null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setPort("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("port")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the port configuration.
                                    udpSettings.setPort(attrs.get(1));
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("httpport")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the port configuration.
                                    udpSettings.setPort(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_SET_HTTPS_PORT) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null && udpSettings.getHTTPSPort() == null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setHTTPSPort("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("httpsport")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the port configuration.
                                    udpSettings.setHTTPSPort(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_SET_SUBNET) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null && udpSettings.getSubnetMask() == null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setSubnetMask("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("subnet")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the subnet mask.
                                	udpSettings.setSubnetMask(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_SET_GATEWAY) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null && udpSettings.getGatewayAddress() == null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setGatewayAddress("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("gw")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the gateway address.
                                    udpSettings.setGatewayAddress(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_SET_DHCP) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null && udpSettings.getDHCP() == null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setDHCP("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("dhcp")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the dhcp flag.
                                	udpSettings.setDHCP(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_SET_HOSTNAME) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null && udpSettings.getHostname() == null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setHostname("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("hostname")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the hostname.
                                	udpSettings.setHostname(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_SET_DOMAIN) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null && udpSettings.getDomain() == null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setDomain("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("dnsdomain")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the domain.
                                	udpSettings.setDomain(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_SET_ENABLE) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));
                        	UDPChannelSettings udpSettings = (UDPChannelSettings) _requestMap.get(key);
                        	
                            if (udpSettings != null && udpSettings.getEnabled() == null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	udpSettings.setEnabled("E,8");
                                }
                                else if (attrs.size() > 1 && attrs.get(0).equals("enable")) {
                                    // The expected response contains a 2 value attribute list. The second
                                    // value in the attribute value list is the enable flag.
                                	udpSettings.setEnabled(attrs.get(1));
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                            }
                        }
                        else if (dp.getSequenceID() == SEQNUM_GET_MAC) {
                        	String key = _requestMap.getKey(Short.toString(SEQNUM_GET_MAC));
                        	// A late response after the request was removed has no waiter
                        	if (key != null) {
	                        	_requestMap.put(key, dp.getMACAddress());
	                            synchronized (key) {
	                            	key.notify();
	                            }
                        	}
                        }
                        else if (dp.getSequenceID() == CC_REBOOT) {
                        	// Look up the pending request by MAC address
                        	String key = _requestMap.getKey(UDPChannelSettings.MACAddressToString(dp.getMACAddress()));

                        	if (key != null) {
                                if (dp.getReturnCode() == 0x8) {
                                	// Invalid reader credentials
                                	_requestMap.put(key, "E,8");
                                }
                                synchronized (key) {
	                                key.notify();
	                            }
                        	}
                        }
                    }
                }
            }
        }
        catch (UDPDiscoveryException ude) {
            System.out.println(ude);
            ude.printStackTrace();
        }
        catch (IOException ioe) {
            System.out.println(ioe);
            ioe.printStackTrace();
        }
        finally {
            // The loop ends only on an exception; the selector goes with it.
            if (sel != null) {
                try { sel.close(); } catch (IOException e) {}
            }
        }
    }

    // decoded packet from the RFC reader
    private static class DecodedPacket {
        private short returncode;
        private short sequenceid;
        private byte[] mac;
        // attributes received in the UDP response
        private ArrayList<String> parms;
        private String ipAddress;

        public DecodedPacket(ByteBuffer bb, String socketAddress) throws UDPDiscoveryException {
            // if socket address is in the form ex. "/203.0.113.11:6000" then strip of the slash and port
            // to make it in the form "203.0.113.11".
            ipAddress = socketAddress;
            if (ipAddress != null && ipAddress.startsWith("/")) {
                ipAddress = ipAddress.substring(1);
                int index = ipAddress.indexOf(":");
                if (index != -1) {
                    ipAddress = ipAddress.substring(0, index);
                }
            }

            int len = bb.position();
            bb.position(0);
            if (len < 9)
                throw new UDPDiscoveryException("Bad reply");

            returncode = (short) (0xff & bb.get());
            sequenceid = bb.getShort();
            mac = new byte[6];
            bb.get(mac);
            parms = new ArrayList<String>();
            StringBuffer sb = new StringBuffer();
            while (bb.position() < len) {
                byte c = bb.get();
                if (c != 0) {
                    sb.append((char) c);
                }
                else {
                    parms.add(sb.toString());
                    sb.setLength(0);
                }
            }
        }

        public short getReturnCode() {
            return returncode;
        }

        public short getSequenceID() {
            return sequenceid;
        }

        public byte[] getMACAddress() {
            return mac;
        }

        public String getSocketAddress() {
            return ipAddress;
        }

        public List<String> getParameters() {
            return parms;
        }
    }

    private ByteBuffer buildPacket(short commandcode, short sequencenum, byte[] mac, String uid, String pwd, String attrid,
            String attrval) throws UDPDiscoveryException {
        byte[] uidbytes = null;
        byte[] pwdbytes = null;
        byte[] attridbytes = null;
        byte[] attrvalbytes = null;

        if (mac == null) {
            mac = BROADCAST_MAC;
        }

        if (mac.length != 6) {
            throw new UDPDiscoveryException("Bad MAC address");
        }

        if (uid == null) {
            uid = "";
        }
        if (pwd == null) {
            pwd = "";
        }
        if (attrid == null) {
            attrid = "";
        }
        if (attrval == null) {
            attrval = "";
        }
        int len = 9;
        try {

            if (commandcode != CC_DISCOVER) {
                uidbytes = uid.getBytes("UTF-8");
                pwdbytes = pwd.getBytes("UTF-8");
                len += uidbytes.length + 1 + pwdbytes.length + 1;
            }

            if (commandcode == CC_GET) {
                attridbytes = attrid.getBytes("UTF-8");
                len += attridbytes.length + 1;
            } else if (commandcode == CC_SET) {
                attridbytes = attrid.getBytes("UTF-8");
                attrvalbytes = attrval.getBytes("UTF-8");
                len += attridbytes.length + 1 + attrvalbytes.length + 1;
            }

        } catch (UnsupportedEncodingException uex) {
            throw new UDPDiscoveryException("UTF-8 unsupported???");
        }

        ByteBuffer bb = ByteBuffer.allocateDirect(len);
        bb.put((byte) commandcode);
        bb.putShort(sequencenum);
        bb.put(mac);

        if (commandcode != CC_DISCOVER) {
            bb.put(uidbytes);
            bb.put((byte) 0);

            bb.put(pwdbytes);
            bb.put((byte) 0);
        }

        if (commandcode == CC_GET) {
            bb.put(attridbytes);
            bb.put((byte) 0);
        } else if (commandcode == CC_SET) {
            bb.put(attridbytes);
            bb.put((byte) 0);

            bb.put(attrvalbytes);
            bb.put((byte) 0);
        }
        return bb;
    }

    private void sendDiscoveryRequest(short seqnum) throws IOException, UDPDiscoveryException {
        ByteBuffer bb = buildPacket(CC_DISCOVER, seqnum, BROADCAST_MAC, null, null, null, null);
        bb.flip();
        dg.send(bb, new InetSocketAddress(UDP_ADDRESS, TELRELIA_DISC_SOCKET));
    }

    private void sendGetAttributeRequest(short seqnum, byte[] mac, String uid, String pwd, String attribid) throws IOException,
            UDPDiscoveryException {
        ByteBuffer bb = buildPacket(CC_GET, seqnum, mac, uid, pwd, attribid, null);
        bb.flip();
        dg.send(bb, new InetSocketAddress(UDP_ADDRESS, TELRELIA_DISC_SOCKET));
    }

    private void sendSetAttributeRequest(short seqnum, byte[] mac, String uid, String pwd, String attribid, String attribval)
            throws IOException, UDPDiscoveryException {
        ByteBuffer bb = buildPacket(CC_SET, seqnum, mac, uid, pwd, attribid, attribval);
        bb.flip();
        dg.send(bb, new InetSocketAddress(UDP_ADDRESS, TELRELIA_DISC_SOCKET));
    }

    private void sendRebootRequest(short seqnum, byte[] mac, String uid, String pwd) throws IOException, UDPDiscoveryException {
        ByteBuffer bb = buildPacket(CC_REBOOT, seqnum, mac, uid, pwd, null, null);
        bb.flip();
        dg.send(bb, new InetSocketAddress(UDP_ADDRESS, TELRELIA_DISC_SOCKET));
    }

    private void sendRebootRequest(short seqnum, byte[] mac, String ipAddress, String uid, String pwd) throws IOException,
            UDPDiscoveryException {
        ByteBuffer bb = buildPacket(CC_REBOOT, seqnum, mac, uid, pwd, null, null);
        bb.flip();
        dg.send(bb, new InetSocketAddress(ipAddress, TELRELIA_DISC_SOCKET));
    }

    // return Datagram channel associated with this UDP connection
    private DatagramChannel getChannel() {
        return dg;
    }

    private DecodedPacket handleRead() throws IOException, UDPDiscoveryException {
        ByteBuffer bb = ByteBuffer.allocate(1024);
        SocketAddress sa;
        sa = dg.receive(bb);
        if (bb.position() == 0)
            return null;

        String name = null;
        if (sa instanceof InetSocketAddress) {
            InetSocketAddress ia = (InetSocketAddress) sa;
            name = ia.getAddress().getHostAddress();
        }

        if (name == null)
            name = sa.toString();

        return new DecodedPacket(bb, name);
    }
    
    /**
     * This is a HashMap which also has a new method
     * called getKey(), which searches through the keys
     * and returns the key instance stored in the map that
     * equals the given string. The waiting thread and the
     * listener thread synchronize on that same instance.
     * Both threads use the map, so its methods are synchronized.
     */
    private static class UDPRequestMap extends HashMap<String, Object> {
    	public UDPRequestMap() {
    		super();
    	}
    	
    	public synchronized Object put(String key, Object value) {
    		return super.put(key, value);
    	}
    	
    	public synchronized Object get(Object key) {
    		return super.get(key);
    	}
    	
    	public synchronized Object remove(Object key) {
    		return super.remove(key);
    	}
    	
    	public synchronized String getKey(String key) {
    		String rc = null;
    		Set<String> keys = this.keySet();
    		for (String temp : keys) {
    			if (temp.equals(key)) {
    				rc = temp;
    				break;
    			}
    		}
    		return rc;
    	}
    }
}

package com.telrelia.readerconfig.reader;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * A MulticastChannel is responsible for most non-HTTP communication with the reader.
 * This is the channel used for discovery and for all Compact Reader (M250) management.
 */
public class MulticastChannel extends AbstractChannel {

	/** Default MulticastChannel */
	private static MulticastChannel _defaultChannel;
	
	private DiscoveryListener _discoveryListener;
	
	private static final String MULTICAST_ADDRESS = "239.98.8.20";
	
	/**
	 * Default constructor
	 */
	private MulticastChannel() {
	}
	
	/**
	 * Get the one MulticastChannel instance in an application.
	 * @return the default MulticastChannel
	 */
	public static MulticastChannel getChannel() {
		synchronized(MulticastChannel.class) {
			if(_defaultChannel==null) {
				_defaultChannel = new MulticastChannel();
			}
		}
		return _defaultChannel;
	}
	
	/**
	 * If the application is searching for readers, the discoveryListener must be supplied.  If no discoveryListener
	 * is set, discovery responses are ignored.
	 *
	 * @param l the new discovery listener
	 */
	public void setDiscoveryListener(DiscoveryListener l) {
		_discoveryListener = l;
	}
	
	/**
	 * Performs reader discovery on a separate thread, reporting any results as events on the DiscoveryListener.
	 * It is important to note that doDiscovery returns immediately, but no results may be returned for several seconds.  
	 */
	public void doDiscovery() {
		Runnable r = new Runnable() {
			public void run() {
				try {
					sendDiscoveryRequest((short) 0);
				}catch(Exception ex) {
					// exceptions are ignored here
				}
			}
		};
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Prepare the Multicast socket
	 * @throws IOException if unable to connect to local network interface
	 */
	private MulticastSocket createSocket() throws IOException {
		MulticastSocket socket = new MulticastSocket();
		try {
			socket.setLoopbackMode(true);
			socket.setTimeToLive(32);
			socket.setSoTimeout(4000);
			socket.joinGroup(InetAddress.getByName(MULTICAST_ADDRESS));
		} catch (IOException e) {
			// The caller gets no socket to close, so it is closed here.
			socket.close();
			throw e;
		}
		return socket;
	}

	
	/**
	 * Query a reader for its network settings
	 * @param macAddress the device mac address
	 * @param userId the user identifier
	 * @param password the user's password
	 * @return a DiscoveredReaderSettings instance containing the specified reader's settings
	 * @throws ReaderException if unable to query the settings
	 */
	public DiscoveredReaderSettings getM250NetworkSettings(byte[] macAddress, String userId, String password) 
																													throws ReaderException {
		DiscoveredReaderSettings settings = new DiscoveredReaderSettings(macAddress);
		settings.setTransport(Transport.UDP_MULTICAST);
		if(userId==null) {
			userId = "";
		}
		if(password==null) {
			password = "";
		}
		DecodedPacket dp;
		List<String> attrs;
		MulticastSocket socket = null;
		try {
			socket = createSocket();
			// Send and receive the block of get attribute requests
			dp = sendGetAttributeRequest(socket, (short) 2, macAddress, userId, password, "ip");
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}
			attrs = dp.getParameters();
			if (attrs.size() <= 1 || !attrs.get(0).equals("ip")) { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
			settings.setIPv4Address(attrs.get(1));
			
			dp = sendGetAttributeRequest(socket, (short) 3, 
												macAddress, userId, password, "httpport");
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}
			attrs = dp.getParameters();
			if (attrs.size() > 1) {
				if ((attrs.get(0).equals("port") || attrs.get(0).equals("httpport")) && attrs.get(1).length() > 0) {
					settings.setPort(attrs.get(1));
				} else {
					settings.setPort("6500");
				}
				settings.setSupportsPort(true);
			} else { 
				settings.setPort("6500"); // M250 if no port, default 6500
				settings.setSupportsPort(false);
			}
			
			dp = sendGetAttributeRequest(socket, (short) 4, 
										macAddress, userId, password, "httpsport");
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("httpsport") && attrs.get(1).length() > 0) {
				settings.setHTTPSPort(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
	
			dp = sendGetAttributeRequest(socket, (short) 5, macAddress, userId, password, "subnet");
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("subnet")) {
				settings.setSubnetMask(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
	
			dp = sendGetAttributeRequest(socket, (short) 6, macAddress, userId, password, "gw");
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}			
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("gw")) {
				settings.setIPv4GatewayAddress(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
	
			dp = sendGetAttributeRequest(socket, (short) 10, macAddress, userId, password, "ip6");
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}			
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("ip6")) {
				settings.setIPv6Address(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
	
			dp = sendGetAttributeRequest(socket, (short) 11, macAddress, userId, password, "gw6");
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("gw6")) {
				settings.setIPv6GatewayAddress(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
	
			dp = sendGetAttributeRequest(socket, (short) 12, macAddress, userId, password, "maskcnt6");
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}			
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("maskcnt6")) {
				settings.setIPv6MaskLength(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
	
			dp = sendGetAttributeRequest(socket, (short) 13, macAddress, userId, password, "auto6");
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}			
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("auto6")) {
				settings.setIPv6AutoConfigure(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
	
			dp = sendGetAttributeRequest(socket, (short) 7, macAddress, userId, password, "dhcp");
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}			
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("dhcp")) {
				settings.setDHCP(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
	
			dp = sendGetAttributeRequest(socket, (short) 8, macAddress, userId, password, "hostname");
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}			
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("hostname")) {
				settings.setHostname(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
	
			dp = sendGetAttributeRequest(socket, (short) 9, macAddress, userId, password, "dnsdomain");
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}			
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("dnsdomain")) {
				settings.setDomain(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
	
			dp = sendGetAttributeRequest(socket, (short) 14, macAddress, userId, password, "enable");
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}			
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("enable")) {
				settings.setEnabled(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
		} catch (IOException e) {
			// SocketTimeout caught here.
			throw new ReaderException(e.getMessage());
		} finally {
			try {
				if(socket!=null) {
					socket.leaveGroup(InetAddress.getByName(MULTICAST_ADDRESS));
					socket.close();
				}
			}catch(Exception ex) {
				// get rid of this socket
			}
		}
		return settings;
	}
	
	/**
	 * Tell the reader to change its network settings.  Note the caller may supply a null for the port settings if no change is desired 
	 * in those settings.
 	 *
 	 * @param macAddress the reader to set
 	 * @param ipAddress the (IPv4) address to set
 	 * @param port the port on which the M250 will listen for HTTP connections (set null if no change)
 	 * @param httpsPort The port on which the M250 will listen for HTTPS connections (set null if no change)
	 * @param subnetMask the (IPv4) subnet mask
	 * @param gatewayAddress the (IPv4) gateway address
	 * @param ipv6AutoConfigure the ipv6 autoconfigure setting
	 * @param ipv6Address the ipv6 address to set (used only if ipv6AutoConfigure is "Disabled")
	 * @param ipv6GatewayAddress the ipv6 gateway address to set (used only if ipv6AutoConfigure is "Disabled")
	 * @param ipv6MaskLength the ipv6 mask length to set (used only if ipv6AutoConfigure is "Disabled")
	 * @param dhcp the ip configuration method
	 * @param hostname the host name to set
	 * @param domain the domain to set
	 * @param userId the user identifier
	 * @param password the user's password
	 * @param enabled the socket configuration status
 	 * @throws ReaderException if unable to set the settings
	 */
	public void setM250NetworkSettings(byte[] macAddress, String ipAddress, String port, String httpsPort, String subnetMask, 
			String gatewayAddress, String ipv6AutoConfigure, String ipv6Address, String ipv6GatewayAddress, 
			String ipv6MaskLength, String dhcp, String hostname, String domain, 
				String userId, String password,	String enabled) throws ReaderException {
		DiscoveredReaderSettings settings = new DiscoveredReaderSettings(macAddress);
		if(userId==null) {
			userId = "";
		}
		if(password==null) {
			password = "";
		}
		DecodedPacket dp;
		List<String> attrs;
		MulticastSocket socket = null;
		try {
			socket = createSocket();

			// "ip"
			dp = sendSetAttributeRequest(socket, (short) 32, macAddress, userId, password,
					"ip", ipAddress);
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("ip")) {
				settings.setIPv4Address(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
			
			// "httpport"
			if (port != null) {
				dp = sendSetAttributeRequest(socket, (short) 33, macAddress, userId, password,
						"httpport", port);
				if (dp.getReturnCode() == 8) {
					throw new LoginException("Error:  Invalid reader credentials.");
				}
				attrs = dp.getParameters();
				if (attrs.size() > 1 && attrs.get(0).equals("port")) {
					settings.setPort(attrs.get(1));
				} else if (attrs.size() > 1 && attrs.get(0).equals("httpport")) {
					settings.setPort(attrs.get(1));
				} else {
					throw new TimeoutException("Timeout occurred attempting to contact reader.");
				}
			}
		
			// "httpsport"
			if (httpsPort != null) {
				dp = sendSetAttributeRequest(socket, (short) 34, macAddress, userId, password,
						"httpsport", httpsPort);
				if (dp.getReturnCode() == 8) {
					throw new LoginException("Error:  Invalid reader credentials.");
				}
				attrs = dp.getParameters();
				if (attrs.size() > 1 && attrs.get(0).equals("httpsport")) {
					settings.setHTTPSPort(attrs.get(1));
				} else { 
					throw new TimeoutException("Timeout occurred attempting to contact reader.");
				}
			}
		
			// "subnet"
			dp = sendSetAttributeRequest(socket, (short) 35, macAddress, userId, password,
					"subnet", subnetMask);
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("subnet")) {
				settings.setSubnetMask(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
			
			// "gw"
			dp = sendSetAttributeRequest(socket, (short) 36, macAddress, userId, password,
					"gw", gatewayAddress);
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("gw")) {
				settings.setIPv4GatewayAddress(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
			
			// "auto6"
			dp = sendSetAttributeRequest(socket, (short) 43, macAddress, userId, password,
					"auto6", ipv6AutoConfigure);
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("auto6")) {
				settings.setIPv6AutoConfigure(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
			
			/*
			 *	The manual IPv6 settings are only sent when IPv6 autoconfiguration is disabled.
			 */
			if(ipv6AutoConfigure.equals("Disabled")) {
				// "ip6"
				dp = sendSetAttributeRequest(socket, (short) 40, macAddress, userId, password,
						"ip6", ipv6Address);
				if (dp.getReturnCode() == 8) {
					throw new LoginException("Error:  Invalid reader credentials.");
				}
				attrs = dp.getParameters();
				if (attrs.size() > 1 && attrs.get(0).equals("ip6")) {
					settings.setIPv6Address(attrs.get(1));
				} else { 
					throw new TimeoutException("Timeout occurred attempting to contact reader.");
				}
				
				// "gw6"
				dp = sendSetAttributeRequest(socket, (short) 41, macAddress, userId, password,
						"gw6", ipv6GatewayAddress);
				if (dp.getReturnCode() == 8) {
					throw new LoginException("Error:  Invalid reader credentials.");
				}
				attrs = dp.getParameters();
				if (attrs.size() > 1 && attrs.get(0).equals("gw6")) {
					settings.setIPv6GatewayAddress(attrs.get(1));
				} else { 
					throw new TimeoutException("Timeout occurred attempting to contact reader.");
				}
				
				// "maskcnt6"
				dp = sendSetAttributeRequest(socket, (short) 42, macAddress, userId, password,
						"maskcnt6", ipv6MaskLength);
				if (dp.getReturnCode() == 8) {
					throw new LoginException("Error:  Invalid reader credentials.");
				}
				attrs = dp.getParameters();
				if (attrs.size() > 1 && attrs.get(0).equals("maskcnt6")) {
					settings.setIPv6MaskLength(attrs.get(1));
				} else { 
					throw new TimeoutException("Timeout occurred attempting to contact reader.");
				}
			}
			
			// "dhcp"
			dp = sendSetAttributeRequest(socket, (short) 37, macAddress, userId, password,
					"dhcp", dhcp);
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("dhcp")) {
				settings.setDHCP(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
	
			// "hostname"
			dp = sendSetAttributeRequest(socket, (short) 38, macAddress, userId, password,
					"hostname", hostname);
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("hostname")) {
				settings.setHostname(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
	
			// "dnsdomain"
			dp = sendSetAttributeRequest(socket, (short) 39, macAddress, userId, password,
					"dnsdomain", domain);
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("dnsdomain")) {
				settings.setDomain(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}
	
			// "enable"
			dp = sendSetAttributeRequest(socket, (short) 44, macAddress, userId, password,
					"enable", enabled);
			if (dp.getReturnCode() == 8) {
				throw new LoginException("Error:  Invalid reader credentials.");
			}
			attrs = dp.getParameters();
			if (attrs.size() > 1 && attrs.get(0).equals("enable")) {
				settings.setEnabled(attrs.get(1));
			} else { 
				throw new TimeoutException("Timeout occurred attempting to contact reader.");
			}

		} catch (IOException e) {
			throw new ReaderException(e.getMessage());
		}finally {
			try {
				if(socket!=null) {
					socket.leaveGroup(InetAddress.getByName(MULTICAST_ADDRESS));
					socket.close();
				}
			}catch(Exception ex) {
				// get rid of this socket
			}
		}
	}

	/**
	 *  Send a M250 discovery request
	 * @param seqnum the sequence number to use for eventually identifying a discovery response
	 * @exception DiscoveryException if discovery fails
	 */
	private void sendDiscoveryRequest(short seqnum) throws DiscoveryException {
		MulticastSocket socket = null;
		try {
			socket = createSocket();
			ByteBuffer bb = buildPacket((short) 128, 
											seqnum, BROADCAST_MAC, null, null, null, null);
			bb.flip();
			byte buf[] = new byte[bb.capacity()];
			for(int i=0;i<bb.capacity();i++) {
				buf[i] = bb.get(i);
			}
			DatagramPacket pack = new DatagramPacket(buf, buf.length, InetAddress.getByName(MULTICAST_ADDRESS), 6500);
			socket.send(pack);
			DecodedPacket dp = null;
			do {
				dp = handleRead(socket);
				if (dp != null) {
					List<String> attrs = dp.getParameters();
					if (_discoveryListener != null && attrs != null && attrs.size() > 0) {
						String ipAddress = dp.getSocketAddress();
						
						// Responses received from '0.0.0.0' are rejected.
						if(ipAddress != null && !ipAddress.equals("0.0.0.0")) { 
							String version = attrs.get(0);
							if (version != null) {
								if (version.startsWith("M250")) {
									String port = null;
									String httpsPort = null;
									if (attrs.size() > 2) {
										try {
											int temp = Integer.parseInt(attrs.get(2));
											if (temp != 0) {
												port = "" + temp;
											}
										} catch (Exception e) {
											// nothing
										}
									}
									if (attrs.size() > 3) {
										try {
											int temp = Integer.parseInt(attrs.get(3));
											if (temp != 0) {
												httpsPort = "" + temp;
											}
										} catch (Exception e) {
											// nothing
										}
									}
	
									DiscoveryEvent event = new DiscoveryEvent(dp.getMACAddress(),
													ipAddress, port, httpsPort, Transport.UDP_MULTICAST);
									event.getDiscoveredReaderSettings().setIsM250(true);
									_discoveryListener.discoveryEvent(event);
									
								} else { // RFC reader
									String port = "6500";
									if (attrs.size() > 1) {
										port = attrs.get(1);
										try {
											port = "" + Integer.parseInt(port);
										} catch (Exception e) {
											// nothing
										}
									}
									_discoveryListener.discoveryEvent(new DiscoveryEvent(dp.getMACAddress(), 
															ipAddress, port, Transport.UDP_BROADCAST));
								}
							}
						}
					}
				}
			} while (dp != null);
		}catch(IOException e) {
			// SocketTimeoutException goes here... but it could be other issues
			throw new DiscoveryException(e.getMessage());
		} finally {
			try {
				if(socket!=null) {
					socket.leaveGroup(InetAddress.getByName(MULTICAST_ADDRESS));
					socket.close();
				}
			}catch(Exception ex) {
				// get rid of this socket
			}
		}
	}

	/**
	 * Convert a byte array representation of a M250 mac address to a hexadecimal string.
	 * @param macAddress the mac address to convert
	 * @param sep the separator to use between bytes  (null for none)
	 * @return the mac address represented as a "hex" string.
	 */
	public static String MACAddressToString(byte[] macAddress, String sep) {
		String rc = null;
		if (macAddress != null) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < macAddress.length; i++) {
				sb.append(Integer.toHexString((macAddress[i] >> 4) & 0x0F));
				sb.append(Integer.toHexString(macAddress[i] & 0x0F));
				if (sep!=null && i + 1 < macAddress.length) {
					sb.append(sep);
				}
			}
			rc = sb.toString();
		}
		return rc;
	}

	/**
	 * Send a read attribute request and wait for the response.
	 */	
	private DecodedPacket sendGetAttributeRequest(MulticastSocket socket, short seqnum, byte[] mac, String uid, 
																	String pwd, String attribid) throws IOException, DiscoveryException {
		
		ByteBuffer bb = buildPacket((short) 129, seqnum, mac, uid, pwd, attribid, null);
		bb.flip();
		byte buf[] = new byte[bb.capacity()];
		for(int i=0;i<bb.capacity();i++) {
			buf[i] = bb.get(i);
		}
		DatagramPacket pack = new DatagramPacket(buf, buf.length, InetAddress.getByName(MULTICAST_ADDRESS), 6500);
		socket.send(pack);
		DecodedPacket dp = handleRead(socket);
		if (dp == null) {
			// A reply too short to decode is no answer.
			throw new IOException("No valid reply from the reader.");
		}
		return dp;
	}

	/**
	 * Send a write attribute request and wait for the response.
	 */	
	private DecodedPacket sendSetAttributeRequest(MulticastSocket socket, short seqnum, 
									byte[] mac, String uid, String pwd, 
									String attribid, String attribval) throws IOException, DiscoveryException {
		
		ByteBuffer bb = buildPacket((short) 130, seqnum, mac, uid, pwd, attribid, attribval);
		bb.flip();
		byte buf[] = new byte[bb.capacity()];
		for(int i=0;i<bb.capacity();i++) {
			buf[i] = bb.get(i);
		}
		DatagramPacket pack = new DatagramPacket(buf, buf.length, InetAddress.getByName(MULTICAST_ADDRESS), 6500);
		socket.send(pack);
		DecodedPacket dp = handleRead(socket);
		if (dp == null) {
			// A reply too short to decode is no answer.
			throw new IOException("No valid reply from the reader.");
		}
		return dp;
	}

	
	/**
	 * Request a Compact Reader system reboot
	 * 
	 * @param mac the mac address
	 * @param uid the user identifier
	 * @param pwd the current password
	 * @throws ReaderException if unable to reboot the system
	 */	
	public void sendRebootRequest(byte[] mac, String uid, String pwd)  throws ReaderException {
		MulticastSocket socket = null;
		try {		
			socket = createSocket();
			ByteBuffer bb = buildPacket((short) 131,
										(short) 131, mac, uid, pwd, null, null);
			bb.flip();
			byte buf[] = new byte[bb.capacity()];
			for (int i = 0; i < bb.capacity(); i++) {
				buf[i] = bb.get(i);
			}
			DatagramPacket pack = new DatagramPacket(buf, buf.length, InetAddress.getByName(MULTICAST_ADDRESS), 6500);
			socket.send(pack);
		}catch (IOException e) {
			throw new ReaderException(e.getMessage());
		} finally {
			try {
				if(socket!=null) {
					socket.leaveGroup(InetAddress.getByName(MULTICAST_ADDRESS));
					socket.close();
				}
			}catch(Exception ex) {
				// get rid of this socket
			}
		}
	}

	/**
	 * Receive one packet from the socket and decode it.
	 * @return the decoded packet, or null if the packet is too short or has no sender address
	 */
	private DecodedPacket handleRead(MulticastSocket socket) throws IOException, DiscoveryException {
		byte buf[] = new byte[1024];
		DatagramPacket pack = new DatagramPacket(buf, buf.length);
		socket.receive(pack);
		if (pack.getLength() > 8) {
			ByteBuffer bb = ByteBuffer.allocateDirect(pack.getLength());
			for(int i=0;i<pack.getLength();i++) {
				bb.put(buf[i]);
			}
			SocketAddress sa = pack.getSocketAddress();
			String name = null;
			
			if (sa != null) {
				if (sa instanceof InetSocketAddress) {
					// Use the plain host address rather than the full socket address string
					InetSocketAddress ia = (InetSocketAddress) sa;
					name = ia.getAddress().getHostAddress();
				} 
				if (name == null) {
					name = sa.toString();
				}
				return new DecodedPacket(bb, name);
			} 
		}
		return null;
	}
	
}

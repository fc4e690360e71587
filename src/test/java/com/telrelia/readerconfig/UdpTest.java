package com.telrelia.readerconfig;

import static com.telrelia.readerconfig.Harness.*;
import static org.junit.Assert.*;

import com.telrelia.readerconfig.reader.LoginException;
import com.telrelia.readerconfig.reader.M200Reader;
import com.telrelia.readerconfig.reader.M250Reader;
import com.telrelia.readerconfig.reader.NetworkReader;
import com.telrelia.readerconfig.reader.UDPChannel;
import com.telrelia.readerconfig.reader.UDPChannelSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;

import standin.ReaderStandIn;

/**
 * Job 4's fallback: a reader whose TCP or HTTP port cannot be reached but whose MAC is known is
 * loaded and saved over the UDP channel.
 */
public class UdpTest
{
    private ReaderStandIn _standIn;

    @After
    public void standInDown()
    {
        _standIn.close();
    }

    /** Discovers the readers and returns them by model. */
    private static Map<Boolean, UDPChannelSettings> discover() throws Exception
    {
        Map<Boolean, UDPChannelSettings> found = new ConcurrentHashMap<Boolean, UDPChannelSettings>();
        UDPChannel.getUDPChannel().setDiscoveryListener(e -> found.put(e.getUDPChannelSettings().isM250(), e.getUDPChannelSettings()));
        UDPChannel.getUDPChannel().doDiscovery();
        UDPChannel.getUDPChannel().doDiscovery();
        long end = System.currentTimeMillis() + 10000;
        while (found.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(2, found.size());
        return found;
    }

    /** Builds the reader as the network page does for a discovered entry. */
    private static NetworkReader reader(UDPChannelSettings entry)
    {
        NetworkReader reader = entry.isM250() ? new M250Reader(entry.getIPAddress(), Integer.parseInt(entry.getPort()))
                                              : new M200Reader(entry.getIPAddress(), Integer.parseInt(entry.getPort()));
        reader.getInterfaceSettings("eth0").setMACAddress(entry.getMACAddress());
        reader.setUDPChannel(UDPChannel.getUDPChannel());
        return reader;
    }

    @Test
    public void subnetSavedOverUdpComesBackOnReload() throws Exception
    {
        _standIn = standIn("--udp-only");
        for (UDPChannelSettings entry : discover().values()) {
            NetworkReader reader = reader(entry);
            reader.load(null, null);
            assertTrue(reader.isUDP());
            assertEquals("255.255.255.0", reader.getInterfaceSettings("eth0").getSubnetMask());
            reader.getInterfaceSettings("eth0").setSubnetMask("255.255.0.0");
            reader.build();
            reader.upload();
            // As the save worker does, give the reader its time to reboot before asking again.
            Thread.sleep(reader.getRebootDelay());

            NetworkReader again = reader(entry);
            again.load(null, null);
            assertEquals("255.255.0.0", again.getInterfaceSettings("eth0").getSubnetMask());
        }
    }

    @Test
    public void wrongCredentialsOverUdpAreRefused() throws Exception
    {
        _standIn = standIn("--udp-only", "--user", "admin", "--password", "secret");
        for (UDPChannelSettings entry : discover().values()) {
            try {
                reader(entry).load("admin", "wrong");
                fail("wrong credentials are refused");
            } catch (LoginException e) {
                // The program asks for others.
            }
            NetworkReader reader = reader(entry);
            reader.load("admin", "secret");
            assertEquals("127.0.0.1", reader.getInterfaceSettings("eth0").getIPAddress());
        }
    }
}

package com.telrelia.readerconfig.reader;

import java.io.IOException;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

/** Finds out which reader, if any, answers on a serial port. */
public class ReaderFactory
{
    /**
     * Asks the port for an M250 ("!version" at 921600 baud), then for an M200 ("VV" and "J" at
     * 115200 baud).
     * @return the reader found, or null when nothing answers
     * @throws PortInUseException when another program holds the port
     */
    public static Reader create(CommPortIdentifier port, boolean isJapan) throws PortInUseException
    {
        CommPortChannel channel = new CommPortChannel(port);
        try {
            channel.open(921600);
            String version = channel.runCommand("!version\r", 1000);
            if (version != null && version.indexOf("release=") != -1) {
                return new M250Reader("M250", port);
            }
            channel.close();

            channel.open(115200);
            version = channel.runCommand("VV\r");
            if (version != null && version.startsWith("V")) {
                String type = channel.runCommand("J\r");
                String[] parts = (type == null) ? new String[0] : type.split(",");
                M200Reader reader = new M200Reader(parts.length > 3 ? parts[1] : "M200", port);
                reader.setIsJapan(isJapan);
                return reader;
            }
        } catch (IOException e) {
        } catch (UnsupportedCommOperationException e) {
        } catch (ReaderException e) {
            // A port that cannot be set up or talked to holds no reader we know.
        } finally {
            channel.close();
        }
        return null;
    }
}

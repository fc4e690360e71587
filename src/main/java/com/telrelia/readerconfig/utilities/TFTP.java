package com.telrelia.readerconfig.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.tftp.TFTPClient;

/** Reads and writes files of a reader's file system over TFTP (RFC 1350, port 69). */
public class TFTP
{
    private static final int TFTP_PORT = 69;

    private String _hostname;

    public TFTP(String hostname)
    {
        _hostname = hostname;
    }

    /**
     * Reads remoteName into localFilename.
     * @param binary octet mode when true, netascii otherwise
     * @param overwrite whether an existing local file may be replaced
     */
    public void getFile(String remoteName, boolean binary, String localFilename, boolean overwrite) throws IOException
    {
        File file = new File(localFilename);
        if (!overwrite && file.exists() && file.length() > 0) {
            throw new IOException(localFilename + " exists");
        }
        TFTPClient client = open();
        OutputStream out = new FileOutputStream(file);
        try {
            client.receiveFile(remoteName, mode(binary), out, _hostname, TFTP_PORT);
        } finally {
            out.close();
            client.close();
        }
    }

    /** Writes localFilename to remoteName on the reader. */
    public void sendFile(String localFilename, boolean binary, String remoteName) throws IOException
    {
        TFTPClient client = open();
        InputStream in = new FileInputStream(localFilename);
        try {
            client.sendFile(remoteName, mode(binary), in, _hostname, TFTP_PORT);
        } finally {
            in.close();
            client.close();
        }
    }

    private TFTPClient open() throws IOException
    {
        TFTPClient client = new TFTPClient();
        client.setDefaultTimeout(java.time.Duration.ofSeconds(5));
        client.open();
        return client;
    }

    private static int mode(boolean binary)
    {
        return binary ? TFTPClient.BINARY_MODE : TFTPClient.ASCII_MODE;
    }
}

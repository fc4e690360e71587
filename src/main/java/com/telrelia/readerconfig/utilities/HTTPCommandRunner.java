/*
 * Turns each command into its own HTTP request against one base URL built from host, port and
 * scheme. The open method sets the connect and read timeouts and, when a user id is given, a Basic
 * Authorization header. Every response passes through readLines, which maps 401 or 403 to
 * LoginException and any other non-200 status to ReaderException, returns the non-blank body
 * lines, and always disconnects. The CommandRunner variants are layered on the credential form:
 * runCommand keeps the first line and runCommandList truncates to maxLines.
 */
package com.telrelia.readerconfig.utilities;

import com.telrelia.readerconfig.reader.CommandRunner;
import com.telrelia.readerconfig.reader.LoginException;
import com.telrelia.readerconfig.reader.ReaderException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs M250 REST commands: each command is the path and query of a request to the reader's HTTP
 * or HTTPS port, and the reply is the lines of the response body. With a user id the request
 * carries basic authentication; a refusal (401 or 403) is a LoginException. HTTPS trusts the
 * certificates of the JVM's trust store (javax.net.ssl.trustStore).
 */
public class HTTPCommandRunner implements CommandRunner
{
    /**
     * In milliseconds, used as both the connect and the read timeout when the caller gives none,
     * including for uploadFirmware.
     */
    private static final int DEFAULT_TIMEOUT = 5000;

    private String _baseURL;

    public HTTPCommandRunner(String hostname, int port, boolean ssl)
    {
        _baseURL = (ssl ? "https://" : "http://") + hostname + ":" + port + "/";
    }

    public String runCommand(String command) throws ReaderException
    {
        return runCommand(command, DEFAULT_TIMEOUT);
    }

    /** Every request gets its response; the response is read either way. */
    public String runCommand(String command, boolean waitForResponse) throws ReaderException
    {
        // waitForResponse has no effect here.
        return runCommand(command);
    }

    public String runCommand(String command, int timeout) throws ReaderException
    {
        String[] lines = runCommandList(command, timeout, 1);
        // An empty body gives null.
        return (lines.length > 0) ? lines[0] : null;
    }

    public String[] runCommandList(String command, int timeout, int maxLines) throws ReaderException
    {
        // This path never sends credentials.
        String[] lines = runCommandList(command, timeout, null, null);
        // For example, five body lines with maxLines 1 keep only the first; a negative maxLines
        // keeps all of them.
        if (maxLines >= 0 && lines.length > maxLines) {
            lines = java.util.Arrays.copyOf(lines, maxLines);
        }
        return lines;
    }

    public String[] runCommandList(String command, int timeout, String userId, String password) throws ReaderException
    {
        HttpURLConnection connection = open(command, timeout, userId, password);
        return readLines(connection);
    }

    /** Sends a firmware image to the reader and returns its verdict, such as "accepted=true". */
    public String uploadFirmware(String userId, String password, InputStream image) throws ReaderException
    {
        HttpURLConnection connection = open("softwareupgrade", DEFAULT_TIMEOUT, userId, password);
        try {
            // Must be set before getOutputStream, which starts sending the request.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.getOutputStream();
            // The image stream is not closed here, so the caller keeps ownership of it.
            image.transferTo(out);
            out.close();
        } catch (IOException e) {
            throw new ReaderException(e.getMessage(), e);
        }
        // readLines waits for the status and verdict under the same 5-second read timeout.
        String[] lines = readLines(connection);
        return (lines.length > 0) ? lines[0] : null;
    }

    /** Each request has its own connection, so there is nothing to close. */
    public void close()
    {
    }

    private HttpURLConnection open(String command, int timeout, String userId, String password) throws ReaderException
    {
        try {
            // openConnection only prepares the request; the network is first used at
            // getOutputStream or getResponseCode, so most failures surface in uploadFirmware or
            // readLines.
            HttpURLConnection connection = (HttpURLConnection)new URL(_baseURL + command).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (userId != null) {
                // A null password is sent as empty; for example user "admin" with a null password
                // encodes "admin:".
                String credentials = userId + ":" + (password == null ? "" : password);
                connection.setRequestProperty("Authorization", "Basic "
                    + java.util.Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            return connection;
        } catch (IOException e) {
            throw new ReaderException(e.getMessage(), e);
        }
    }

    private String[] readLines(HttpURLConnection connection) throws ReaderException
    {
        List<String> lines = new ArrayList<String>();
        try {
            int status = connection.getResponseCode();
            // Tested before the 200 check so credential refusals get their own exception type.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new LoginException("Error:  Invalid reader credentials.");
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ReaderException("Error executing command: " + connection.getURL() + "\nCommand response: " + status);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank and whitespace-only lines are dropped, so lines[0] is the first line with
                // content.
                if (line.trim().length() > 0) {
                    lines.add(line);
                }
            }
            reader.close();
        } catch (IOException e) {
            // Connection refusals and timeouts raised by getResponseCode or the body read are
            // reported with the host and port.
            throw new ReaderException("Unable to connect to " + connection.getURL().getHost() + ":"
                + connection.getURL().getPort() + ": " + e.getMessage(), e);
        } finally {
            // Runs on every outcome, including a thrown LoginException.
            connection.disconnect();
        }
        return lines.toArray(new String[lines.size()]);
    }
}

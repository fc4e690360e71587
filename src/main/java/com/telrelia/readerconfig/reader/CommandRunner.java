package com.telrelia.readerconfig.reader;

/**
 * A channel that sends commands to a reader and returns its reply lines: a serial line, the M200
 * command port or the M250 HTTP interface. A reply is the list of lines the reader sends back;
 * null or empty when it sent nothing in time.
 */
public interface CommandRunner
{
    /** Sends the command and returns the first reply line. */
    public String runCommand(String command) throws ReaderException;

    /** Sends the command and returns the first reply line, or sends it and returns null at once. */
    public String runCommand(String command, boolean waitForResponse) throws ReaderException;

    /** Sends the command and returns the first reply line, waiting up to timeout ms for it. */
    public String runCommand(String command, int timeout) throws ReaderException;

    /** Returns up to maxLines reply lines (all of them when maxLines is negative). */
    public String[] runCommandList(String command, int timeout, int maxLines) throws ReaderException;

    /** Returns every reply line, sending the credentials where the channel carries them. */
    public String[] runCommandList(String command, int timeout, String userId, String password) throws ReaderException;

    public void close();
}

/*
 * STAND-IN for javax.comm (Java Communications API), which no package registry serves.
 * Only the members this program calls; the serial I/O is handed to jSerialComm.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** An open communications port. */
public abstract class CommPort
{
    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract void close();
}

/*
 * STAND-IN for javax.comm (Java Communications API), which no package registry serves.
 * Only the members this program calls.
 */
package javax.comm;

/** The port is held by another program. */
public class PortInUseException extends Exception
{
    public PortInUseException(String message) { super(message); }
}

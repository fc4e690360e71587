/*
 * STAND-IN for javax.comm (Java Communications API), which no package registry serves.
 * Only the members this program calls.
 */
package javax.comm;

/** The port does not take the requested parameters. */
public class UnsupportedCommOperationException extends Exception
{
    public UnsupportedCommOperationException(String message) { super(message); }
}

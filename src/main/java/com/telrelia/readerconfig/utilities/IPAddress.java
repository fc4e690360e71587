package com.telrelia.readerconfig.utilities;

/** A dotted IPv4 address such as 192.168.1.20. */
public class IPAddress
{
    private int[] _fields = new int[4];

    /** @throws IllegalArgumentException when text is not four dotted numbers from 0 to 255 */
    public IPAddress(String text)
    {
        String[] parts = (text == null) ? new String[0] : text.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid IP address: " + text);
        }
        for (int i = 0; i < 4; i++) {
            try {
                _fields[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid IP address: " + text);
            }
            if (_fields[i] < 0 || _fields[i] > 255 || parts[i].startsWith("+")) {
                throw new IllegalArgumentException("Invalid IP address: " + text);
            }
        }
    }

    public int getField1() { return _fields[0]; }
    public int getField2() { return _fields[1]; }
    public int getField3() { return _fields[2]; }
    public int getField4() { return _fields[3]; }

    /** The address as an unsigned 32-bit number, first field highest. */
    public long getAsLong()
    {
        return ((long)_fields[0] << 24) | (_fields[1] << 16) | (_fields[2] << 8) | _fields[3];
    }
}

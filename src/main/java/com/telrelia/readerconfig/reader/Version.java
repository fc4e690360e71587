package com.telrelia.readerconfig.reader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A firmware version such as 2.6.0, ordered by major, minor and patch level. */
public class Version implements Comparable<Version>
{
    private static final Pattern DOTTED = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    private int _major;
    private int _minor;
    private int _patch;

    public Version(int major, int minor, int patch)
    {
        _major = major;
        _minor = minor;
        _patch = patch;
    }

    /**
     * Reads the first dotted number in text such as "2.6.0", "A_2.6.0.IMG" or "M250 1.2". A missing
     * patch level is 0; text without a dotted number gives 0.0.0.
     */
    public Version(String text)
    {
        Matcher m = DOTTED.matcher(text == null ? "" : text);
        if (m.find()) {
            _major = Integer.parseInt(m.group(1));
            _minor = Integer.parseInt(m.group(2));
            _patch = (m.group(3) == null) ? 0 : Integer.parseInt(m.group(3));
        }
    }

    public int compareTo(Version v)
    {
        if (_major != v._major) {
            return Integer.compare(_major, v._major);
        }
        if (_minor != v._minor) {
            return Integer.compare(_minor, v._minor);
        }
        return Integer.compare(_patch, v._patch);
    }

    public boolean equals(Object o)
    {
        return (o instanceof Version) && compareTo((Version)o) == 0;
    }

    public int hashCode()
    {
        return (_major * 1000 + _minor) * 1000 + _patch;
    }

    public String toString()
    {
        return _major + "." + _minor + "." + _patch;
    }
}

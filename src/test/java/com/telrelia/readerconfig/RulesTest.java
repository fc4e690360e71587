package com.telrelia.readerconfig;

import static org.junit.Assert.*;

import com.telrelia.readerconfig.reader.Version;
import com.telrelia.readerconfig.ui.PasswordField;
import com.telrelia.readerconfig.utilities.IPAddress;

import java.util.Arrays;

import org.junit.Test;

/** The rules the panels rest on when they filter firmware, check addresses and keep passwords. */
public class RulesTest
{
    @Test
    public void versionsAreReadFromImageNamesAndOrdered()
    {
        assertEquals(new Version(2, 6, 0), new Version("A_2.6.0.IMG"));
        assertEquals(new Version(2, 2, 0), new Version("2.2"));
        assertEquals(new Version(1, 3, 0), new Version("M250 1.3.0"));
        assertTrue(new Version("2.10.0").compareTo(new Version("2.9.9")) > 0);
        assertTrue(new Version("1.2.0").compareTo(new Version(0, 0, -1)) > 0);
    }

    @Test
    public void addressesMustBeFourDottedNumbersUpTo255()
    {
        for (String bad : new String[] { "300.1.2.3", "1.2.3", "1.2.3.4.5", "a.b.c.d", "1..2.3", "", null }) {
            try {
                new IPAddress(bad);
                fail(bad + " is no address");
            } catch (IllegalArgumentException e) {
                // The panels show their field error.
            }
        }
        // The scope check compares addresses masked as unsigned 32-bit numbers.
        assertEquals(0xC0A80114L, new IPAddress("192.168.1.20").getAsLong());
        assertEquals(new IPAddress("10.1.2.3").getAsLong() & new IPAddress("255.255.0.0").getAsLong(),
                     new IPAddress("10.1.200.7").getAsLong() & new IPAddress("255.255.0.0").getAsLong());
    }

    @Test
    public void aStoredPasswordStaysUnchangedUntilTyped()
    {
        PasswordField password = new PasswordField(8), confirm = new PasswordField(8);
        password.setHasValue(true);
        confirm.setHasValue(true);
        assertFalse(password.hasValueChanged());
        assertTrue(Arrays.equals(password.getPassword(), confirm.getPassword()));

        password.setText("new");
        assertTrue(password.hasValueChanged());
        password.setHasValue(false);
        assertFalse(password.hasValueChanged());
        assertEquals("", password.getText());
    }
}

package com.telrelia.readerconfig;

import static org.junit.Assert.*;

import com.telrelia.readerconfig.reader.Version;

import org.junit.Test;

/** The rule the Firmware tab filters its images by, where the test firmware zip holds no case of it. */
public class RulesTest
{
    @Test
    public void versionsAreOrderedByNumberNotByText()
    {
        assertTrue(new Version("A_2.10.0.IMG").compareTo(new Version("2.9.9")) > 0);
    }
}

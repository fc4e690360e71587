package com.telrelia.readerconfig;

import static com.telrelia.readerconfig.Harness.*;
import static org.junit.Assert.*;

import com.telrelia.readerconfig.ui.IPAddressField;

import org.junit.Test;

/**
 * Network settings and firmware on an M200 without an attribute store: its settings live in
 * network.txt of its file system, which is read and written back over TFTP.
 */
public class LegacyTest extends ReaderPageTest
{
    protected String[] options()
    {
        return new String[] { "--legacy" };
    }

    @Test
    public void networkTxtSaveComesBackOnReload() throws Exception
    {
        connect(false);
        assertEquals("255.255.255.0", onEdt(() -> field(_frame, "Subnet mask:", IPAddressField.class).getText()));
        saveSubnet();
    }

    @Test
    public void firmwareGoesOverTftp() throws Exception
    {
        connect(false);
        upgradeFirmware();
    }
}

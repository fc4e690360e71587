package com.telrelia.readerconfig;

import static com.telrelia.readerconfig.Harness.*;
import static com.telrelia.readerconfig.M200Test.connect;
import static org.junit.Assert.*;

import com.telrelia.readerconfig.ui.IPAddressField;
import com.telrelia.readerconfig.ui.WizardFrame;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ReaderStandIn;

/**
 * Job 5 and 9 on an M200 without an attribute store: its settings live in network.txt of its file
 * system, which is read and written back over TFTP.
 */
public class LegacyTest
{
    private ReaderStandIn _standIn;
    private WizardFrame _frame;

    @Before
    public void start() throws Exception
    {
        firmwareZip();
        _standIn = standIn("--legacy");
        _frame = wizard();
        run(() -> button(_frame, "Next >").doClick());
    }

    @After
    public void stop() throws Exception
    {
        close(_frame);
        _standIn.close();
    }

    @Test
    public void networkTxtSaveComesBackOnReload() throws Exception
    {
        connect(_frame, false);
        assertEquals("255.255.255.0", onEdt(() -> field(_frame, "Subnet mask:", IPAddressField.class).getText()));
        run(() -> field(_frame, "Subnet mask:", IPAddressField.class).setText("255.255.0.0"));
        click(_frame, "Update");
        assertEquals("The reader was updated.", answerDialog(30));
        waitFor("the reload", 30, () -> button(_frame, "Connect").isEnabled()
            && "255.255.0.0".equals(field(_frame, "Subnet mask:", IPAddressField.class).getText()));
    }

    @Test
    public void firmwareGoesOverTftp() throws Exception
    {
        connect(_frame, false);
        tab(_frame, "Firmware");
        run(() -> field(_frame, "Available firmware:", JComboBox.class).setSelectedItem("2.6.0"));
        click(_frame, "Update firmware");
        answerDialog(5);
        assertEquals("The reader was updated.", answerDialog(60));
        connect(_frame, false);
        tab(_frame, "Firmware");
        assertEquals("V2.6.0", onEdt(() -> field(_frame, "Current firmware:", JLabel.class).getText()));
    }
}

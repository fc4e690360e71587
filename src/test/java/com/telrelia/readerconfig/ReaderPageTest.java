package com.telrelia.readerconfig;

import static com.telrelia.readerconfig.Harness.*;
import static org.junit.Assert.*;

import com.telrelia.readerconfig.reader.UDPChannelSettings;
import com.telrelia.readerconfig.ui.IPAddressField;
import com.telrelia.readerconfig.ui.WizardFrame;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import standin.ReaderStandIn;

/**
 * The wizard on its network page, shared by a class's tests, and a reader stand-in fresh from
 * the factory for each test, started with the class's options.
 */
public abstract class ReaderPageTest
{
    protected static WizardFrame _frame;
    protected ReaderStandIn _standIn;

    protected abstract String[] options();

    @BeforeClass
    public static void openWizard() throws Exception
    {
        firmwareZip();
        _frame = wizard();
        run(() -> button(_frame, "Next >").doClick());
    }

    @AfterClass
    public static void closeWizard() throws Exception
    {
        close(_frame);
    }

    @Before
    public void standInUp() throws Exception
    {
        _standIn = standIn(options());
    }

    @After
    public void standInDown()
    {
        _standIn.close();
    }

    /** Picks the discovered M200 or M250 and connects, answering a login with admin/secret. */
    static void connect(boolean m250) throws Exception
    {
        pick(m250);
        click(_frame, "Connect");
        waitFor("the load", 30, () -> openDialog() != null || idle());
        if (onEdt(() -> openDialog() != null)) {
            login("secret");
            waitFor("the load", 30, () -> idle());
        }
    }

    /** Picks the discovered M200 or M250 in the address list, once no load runs. */
    static void pick(boolean m250) throws Exception
    {
        tab(_frame, "Network");
        waitFor("the page", 30, () -> idle());
        // A scan empties the list when its first answer comes, so it is asked for only when the
        // reader is not listed yet, and the entry is taken once it is listed again.
        if (onEdt(() -> entry(m250) == null)) {
            run(() -> button(_frame, "Scan").doClick());
        }
        waitFor("discovery", 20, () -> entry(m250) != null);
        run(() -> find(_frame, JComboBox.class, c -> c.isEditable()).setSelectedItem(entry(m250)));
    }

    /** Answers the login dialog, which must come, with admin and the password. */
    static void login(String password) throws Exception
    {
        waitFor("the login", 30, () -> openDialog() != null);
        run(() -> {
            JDialog dialog = openDialog();
            find(dialog, JTextField.class, f -> !(f instanceof JPasswordField)).setText("admin");
            find(dialog, JPasswordField.class, f -> true).setText(password);
            button(dialog, "OK").doClick();
        });
    }

    /** Connects to the picked reader, which must ask for a login: each password in turn, the last of which loads it. */
    static void connectWith(String... passwords) throws Exception
    {
        click(_frame, "Connect");
        for (String password : passwords) {
            login(password);
        }
        waitFor("the load", 30, () -> idle());
        assertNull("the load failed", onEdt(() -> openDialog()));
    }

    /** True when no load runs: Stop is enabled only while one does. */
    static boolean idle()
    {
        return !button(_frame, "Stop").isEnabled();
    }

    static UDPChannelSettings entry(boolean m250)
    {
        JComboBox box = find(_frame, JComboBox.class, c -> c.isEditable());
        for (int i = 0; i < box.getItemCount(); i++) {
            Object item = box.getItemAt(i);
            if (item instanceof UDPChannelSettings && ((UDPChannelSettings)item).isM250() == m250) {
                return (UDPChannelSettings)item;
            }
        }
        return null;
    }

    /** Saves a new subnet mask on the connected M200 and waits for the reload to show it. */
    static void saveSubnet() throws Exception
    {
        run(() -> field(_frame, "Subnet mask:", IPAddressField.class).setText("255.255.0.0"));
        click(_frame, "Update");
        assertEquals("The reader was updated.", answerDialog(30));
        waitFor("the reload", 30, () -> idle() && "255.255.0.0".equals(field(_frame, "Subnet mask:", IPAddressField.class).getText()));
    }

    /** Upgrades the connected M200 to 2.6.0 from the Firmware tab, then connects again to read its version. */
    static void upgradeFirmware() throws Exception
    {
        tab(_frame, "Firmware");
        assertEquals(2, onEdt(() -> field(_frame, "Available firmware:", JComboBox.class).getItemCount()).intValue());
        updateFirmware(_frame, "2.6.0");
        assertEquals("The reader was updated.", answerDialog(60));
        connect(false);
        tab(_frame, "Firmware");
        assertEquals("V2.6.0", onEdt(() -> field(_frame, "Current firmware:", JLabel.class).getText()));
    }
}

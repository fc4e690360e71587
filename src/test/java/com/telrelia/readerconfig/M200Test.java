package com.telrelia.readerconfig;

import static com.telrelia.readerconfig.Harness.*;
import static org.junit.Assert.*;

import com.telrelia.readerconfig.reader.ConnectionInUseException;
import com.telrelia.readerconfig.reader.M200Reader;
import com.telrelia.readerconfig.reader.UDPChannelSettings;
import com.telrelia.readerconfig.ui.IPAddressField;
import com.telrelia.readerconfig.ui.PasswordField;
import com.telrelia.readerconfig.ui.WizardFrame;
import com.telrelia.readerconfig.utilities.NetCommandRunner;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ReaderStandIn;

/** Jobs 4, 5, 7, 8 and 9 for an M200 with an attribute store, over TCP, in the running wizard. */
public class M200Test
{
    private static ReaderStandIn _standIn;
    private static WizardFrame _frame;

    @BeforeClass
    public static void start() throws Exception
    {
        firmwareZip();
        _frame = wizard();
        run(() -> button(_frame, "Next >").doClick());
    }

    @AfterClass
    public static void stop() throws Exception
    {
        close(_frame);
    }

    /** Each test meets a reader fresh from the factory. */
    @Before
    public void standInUp() throws Exception
    {
        _standIn = standIn();
    }

    @After
    public void standInDown()
    {
        _standIn.close();
    }

    /** Picks the discovered M200 and connects; returns once its settings show. */
    static void connect(WizardFrame frame, boolean m250) throws Exception
    {
        tab(frame, "Network");
        run(() -> button(frame, "Scan").doClick());
        waitFor("discovery", 20, () -> entry(frame, m250) != null);
        run(() -> {
            JComboBox box = find(frame, JComboBox.class, c -> c.isEditable());
            box.setSelectedItem(entry(frame, m250));
            button(frame, "Connect").doClick();
        });
        waitFor("the load", 30, () -> button(frame, "Connect").isEnabled()
            && !all(frame, JLabel.class, l -> String.valueOf(l.getText()).startsWith("Reader: ")).isEmpty());
    }

    static UDPChannelSettings entry(WizardFrame frame, boolean m250)
    {
        JComboBox box = find(frame, JComboBox.class, c -> c.isEditable());
        for (int i = 0; i < box.getItemCount(); i++) {
            Object item = box.getItemAt(i);
            if (item instanceof UDPChannelSettings && ((UDPChannelSettings)item).isM250() == m250) {
                return (UDPChannelSettings)item;
            }
        }
        return null;
    }

    @Test
    public void loadShowsTheReaderSettings() throws Exception
    {
        connect(_frame, false);
        assertEquals("Reader: 127.0.0.1 (M200)", onEdt(() -> find(_frame, JLabel.class, l -> String.valueOf(l.getText()).startsWith("Reader: ")).getText()));
        assertEquals("127.0.0.1", onEdt(() -> field(_frame, "IP address:", IPAddressField.class).getText()));
        assertTrue(onEdt(() -> find(_frame, JTabbedPane.class, t -> true).indexOfTab("Security") != -1));
        tab(_frame, "Firmware");
        assertEquals("V2.5.0", onEdt(() -> field(_frame, "Current firmware:", JLabel.class).getText()));
    }

    @Test
    public void networkSaveComesBackOnReload() throws Exception
    {
        connect(_frame, false);
        run(() -> {
            field(_frame, "IP address:", IPAddressField.class).setText("300.1.2.3");
        });
        click(_frame, "Update");
        assertEquals("Please enter a valid IP address.", answerDialog(5));

        run(() -> {
            field(_frame, "IP address:", IPAddressField.class).setText("127.0.0.1");
            field(_frame, "Subnet mask:", IPAddressField.class).setText("255.255.0.0");
        });
        click(_frame, "Update");
        assertEquals("The reader was updated.", answerDialog(30));
        waitFor("the reload", 30, () -> button(_frame, "Connect").isEnabled()
            && "255.255.0.0".equals(field(_frame, "Subnet mask:", IPAddressField.class).getText()));
    }

    @Test
    public void securityAsksForTheNewCredentials() throws Exception
    {
        connect(_frame, false);
        tab(_frame, "Security");
        run(() -> {
            find(_frame, JCheckBox.class, c -> c.isShowing()).doClick();
            field(_frame, "User id:", JTextField.class).setText("admin");
            field(_frame, "Password:", PasswordField.class).setText("secret");
            field(_frame, "Confirm password:", PasswordField.class).setText("secret");
        });
        click(_frame, "Update");
        assertEquals("The reader was updated.", answerDialog(30));

        // A new connection has no credentials: the reader refuses it and the user is asked.
        tab(_frame, "Network");
        click(_frame, "Connect");
        waitFor("the login dialog", 20, () -> openDialog() != null);
        run(() -> {
            javax.swing.JDialog dialog = openDialog();
            find(dialog, JTextField.class, f -> !(f instanceof javax.swing.JPasswordField)).setText("admin");
            find(dialog, javax.swing.JPasswordField.class, f -> true).setText("secret");
            button(dialog, "OK").doClick();
        });
        waitFor("the load", 30, () -> button(_frame, "Connect").isEnabled());
        tab(_frame, "Security");
        assertEquals("admin", onEdt(() -> field(_frame, "User id:", JTextField.class).getText()));
    }

    @Test
    public void upconnectSaveComesBackOnReload() throws Exception
    {
        connect(_frame, false);
        tab(_frame, "Upconnect");
        run(() -> {
            find(_frame, JCheckBox.class, c -> true).doClick();
            field(_frame, "Upconnect address:", IPAddressField.class).setText("10.0.0.9");
            field(_frame, "Upconnect id:", JTextField.class).setText(" ");
        });
        click(_frame, "Update");
        assertEquals("Please enter an upconnect id.", answerDialog(5));

        run(() -> {
            field(_frame, "Upconnect id:", JTextField.class).setText("RDR7");
            field(_frame, "Upconnect password:", PasswordField.class).setText("pw");
            field(_frame, "Confirm password:", PasswordField.class).setText("pw");
        });
        click(_frame, "Update");
        assertEquals("The reader was updated.", answerDialog(30));
        connect(_frame, false);
        tab(_frame, "Upconnect");
        assertEquals("10.0.0.9", onEdt(() -> field(_frame, "Upconnect address:", IPAddressField.class).getText()));
        assertEquals("RDR7", onEdt(() -> field(_frame, "Upconnect id:", JTextField.class).getText()));
    }

    @Test
    public void firmwareUpgradeReportsTheNewVersion() throws Exception
    {
        connect(_frame, false);
        tab(_frame, "Firmware");
        JComboBox images = onEdt(() -> field(_frame, "Available firmware:", JComboBox.class));
        assertEquals(2, onEdt(() -> images.getItemCount()).intValue());
        run(() -> {
            images.setSelectedItem("2.6.0");
        });
        click(_frame, "Update firmware");
        answerDialog(5);
        assertEquals("The reader was updated.", answerDialog(60));
        connect(_frame, false);
        tab(_frame, "Firmware");
        assertEquals("V2.6.0", onEdt(() -> field(_frame, "Current firmware:", JLabel.class).getText()));
    }

    @Test
    public void aSecondClientFindsTheReaderInUse() throws Exception
    {
        NetCommandRunner first = new NetCommandRunner("127.0.0.1", 6500);
        try {
            new M200Reader("127.0.0.1", 6500).load(null, null);
            fail("the reader serves one client at a time");
        } catch (ConnectionInUseException e) {
            // The load worker tries again a few seconds later.
        } finally {
            first.close();
        }
    }
}

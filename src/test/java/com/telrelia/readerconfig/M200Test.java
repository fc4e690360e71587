/*
 * Drives the shared wizard against the M200 that ReaderPageTest starts for each test, over TCP.
 * Each test connects, changes fields found by their labels, and presses Update through click so
 * the dialog that follows can be answered. It then reconnects, or waits for the reload, to read
 * the saved value back. The last test skips the UI: it holds one NetCommandRunner connection open
 * while an M200Reader tries to load.
 */
package com.telrelia.readerconfig;

import static com.telrelia.readerconfig.Harness.*;
import static org.junit.Assert.*;

import com.telrelia.readerconfig.reader.ConnectionInUseException;
import com.telrelia.readerconfig.reader.M200Reader;
import com.telrelia.readerconfig.ui.IPAddressField;
import com.telrelia.readerconfig.ui.PasswordField;
import com.telrelia.readerconfig.utilities.NetCommandRunner;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Test;

/** Load, network, security, upconnect and firmware for an M200 with an attribute store, over TCP, in the running wizard. */
public class M200Test extends ReaderPageTest
{
    /**
     * No extra options: the reader starts with its attribute store, unlike LegacyTest's.
     */
    protected String[] options()
    {
        return new String[0];
    }

    @Test
    public void loadShowsTheReaderSettings() throws Exception
    {
        connect(false);
        // Compared whole, the header checks both the loopback address and the M200 model.
        assertEquals("Reader: 127.0.0.1 (M200)", onEdt(() -> find(_frame, JLabel.class, l -> String.valueOf(l.getText()).startsWith("Reader: ")).getText()));
        assertEquals("127.0.0.1", onEdt(() -> field(_frame, "IP address:", IPAddressField.class).getText()));
        assertTrue(onEdt(() -> find(_frame, JTabbedPane.class, t -> true).indexOfTab("Security") != -1));
        // field finds only showing components, so the Firmware tab is selected first.
        tab(_frame, "Firmware");
        assertEquals("V2.5.0", onEdt(() -> field(_frame, "Current firmware:", JLabel.class).getText()));
    }

    @Test
    public void networkSaveComesBackOnReload() throws Exception
    {
        connect(false);
        // 300 is not a valid octet, so this Update must stop at the validation message.
        run(() -> field(_frame, "IP address:", IPAddressField.class).setText("300.1.2.3"));
        click(_frame, "Update");
        assertEquals("Please enter a valid IP address.", answerDialog(5));

        // An address outside the subnet is warned of, and Cancel saves nothing.
        run(() -> field(_frame, "IP address:", IPAddressField.class).setText("127.0.1.5"));
        click(_frame, "Update");
        assertTrue(answerDialog(5, "Cancel").startsWith("The new address is outside the current subnet"));
        // The pause gives a save wrongly started by Cancel time to show a dialog or disable Update
        // before both are checked.
        Thread.sleep(1000);
        assertTrue(onEdt(() -> openDialog() == null && button(_frame, "Update").isEnabled()));

        // Back inside the subnet, so saveSubnet meets no warning.
        run(() -> field(_frame, "IP address:", IPAddressField.class).setText("127.0.0.1"));
        saveSubnet();
    }

    @Test
    public void securityAsksForTheNewCredentials() throws Exception
    {
        connect(false);
        tab(_frame, "Security");
        run(() -> {
            find(_frame, JCheckBox.class, c -> c.isShowing()).doClick();
            field(_frame, "User id:", JTextField.class).setText("admin");
            field(_frame, "Password:", PasswordField.class).setText("secret");
            field(_frame, "Confirm password:", PasswordField.class).setText("secret");
        });
        click(_frame, "Update");
        assertEquals("The reader was updated.", answerDialog(30));

        // A new connection has no credentials: the reader refuses it, a wrong password is asked
        // for again, and the right one loads the reader.
        pick(false);
        // connectWith answers both logins with user admin, which matches the id just saved; only
        // the second password, secret, matches the one saved.
        connectWith("wrong", "secret");
        tab(_frame, "Security");
        // Read after a fresh load, admin shows that the user id was stored.
        assertEquals("admin", onEdt(() -> field(_frame, "User id:", JTextField.class).getText()));
    }

    @Test
    public void upconnectSaveComesBackOnReload() throws Exception
    {
        connect(false);
        tab(_frame, "Upconnect");
        run(() -> {
            find(_frame, JCheckBox.class, c -> true).doClick();
            field(_frame, "Upconnect address:", IPAddressField.class).setText("10.0.0.9");
            // One space counts as no id, so the save below is refused.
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
        // The reconnect reloads from the reader, so the values read next are the saved ones, not
        // the typed ones.
        connect(false);
        tab(_frame, "Upconnect");
        assertEquals("10.0.0.9", onEdt(() -> field(_frame, "Upconnect address:", IPAddressField.class).getText()));
        assertEquals("RDR7", onEdt(() -> field(_frame, "Upconnect id:", JTextField.class).getText()));
    }

    @Test
    public void firmwareUpgradeReportsTheNewVersion() throws Exception
    {
        connect(false);
        upgradeFirmware();
    }

    @Test
    public void aSecondClientFindsTheReaderInUse() throws Exception
    {
        NetCommandRunner first = new NetCommandRunner("127.0.0.1", 6500);
        try {
            // Null credentials; the load must throw ConnectionInUseException while the first
            // connection is open.
            new M200Reader("127.0.0.1", 6500).load(null, null);
            fail("the reader serves one client at a time");
        } catch (ConnectionInUseException e) {
            // The load worker tries again a few seconds later.
        } finally {
            // Closed in finally, so the reader is freed even when fail is reached.
            first.close();
        }
    }
}

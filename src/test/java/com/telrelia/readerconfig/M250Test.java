package com.telrelia.readerconfig;

import static com.telrelia.readerconfig.Harness.*;
import static com.telrelia.readerconfig.M200Test.connect;
import static org.junit.Assert.*;

import com.telrelia.readerconfig.reader.M250Reader;
import com.telrelia.readerconfig.reader.ReaderException;
import com.telrelia.readerconfig.reader.Version;
import com.telrelia.readerconfig.ui.PasswordField;
import com.telrelia.readerconfig.ui.RFTable;
import com.telrelia.readerconfig.ui.WizardFrame;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ReaderStandIn;

/** Jobs 4, 6, 8, 9 and 10 for an M250 over HTTP and HTTPS. */
public class M250Test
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

    @Before
    public void standInUp() throws Exception
    {
        _standIn = standIn("--user", "admin", "--password", "secret");
    }

    @After
    public void standInDown()
    {
        _standIn.close();
    }

    /** Connects to the discovered M250 and gives the credentials it asks for. */
    private void login() throws Exception
    {
        tab(_frame, "Network");
        run(() -> button(_frame, "Scan").doClick());
        waitFor("discovery", 20, () -> M200Test.entry(_frame, true) != null);
        run(() -> {
            find(_frame, JComboBox.class, c -> c.isEditable()).setSelectedItem(M200Test.entry(_frame, true));
        });
        click(_frame, "Connect");
        waitFor("the login dialog", 20, () -> openDialog() != null);
        run(() -> {
            JDialog dialog = openDialog();
            find(dialog, JTextField.class, f -> !(f instanceof javax.swing.JPasswordField)).setText("admin");
            find(dialog, javax.swing.JPasswordField.class, f -> true).setText("secret");
            button(dialog, "OK").doClick();
        });
        waitFor("the load", 30, () -> button(_frame, "Connect").isEnabled()
            && !all(_frame, JLabel.class, l -> String.valueOf(l.getText()).startsWith("Reader: ")).isEmpty());
    }

    private static JDialog window(String title) throws Exception
    {
        waitFor(title, 10, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog)w).getTitle().startsWith(title)) {
                    return true;
                }
            }
            return false;
        });
        return onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog)w).getTitle().startsWith(title)) {
                    return (JDialog)w;
                }
            }
            return null;
        });
    }

    @Test
    public void loadOverHttpsAsksForCredentials() throws Exception
    {
        run(() -> find(_frame, JToggleButton.class, b -> b.getText() == null || b.getText().isEmpty()).setSelected(true));
        try {
            login();
        } finally {
            run(() -> find(_frame, JToggleButton.class, b -> b.getText() == null || b.getText().isEmpty()).setSelected(false));
        }
        assertEquals("Reader: 127.0.0.1 (M250)", onEdt(() -> find(_frame, JLabel.class, l -> String.valueOf(l.getText()).startsWith("Reader: ")).getText()));
        assertEquals("m250-test", onEdt(() -> field(_frame, "Host name:", JTextField.class).getText()));
        assertTrue(onEdt(() -> find(_frame, JTabbedPane.class, t -> true).indexOfTab("Security") == -1));
        assertTrue(onEdt(() -> find(_frame, JComboBox.class, c -> c.isEditable()).getEditor().getItem().toString().contains(":8443")));
    }

    @Test
    public void networkSaveWithWirelessNetworkComesBackOnReload() throws Exception
    {
        login();
        tab(_frame, "General");
        run(() -> field(_frame, "Host name:", JTextField.class).setText("m250-new"));
        tab(_frame, "Wireless networks");
        assertEquals(2, onEdt(() -> find(_frame, RFTable.class, t -> true).getRowCount()).intValue());
        click(_frame, "Add");
        JDialog dialog = window("Wireless network");
        waitFor("the network scan", 10, () -> button(dialog, "OK").isEnabled());
        run(() -> {
            JComboBox ssid = find(dialog, JComboBox.class, c -> c.isEditable());
            assertEquals(3, ssid.getItemCount());
            ssid.getEditor().setItem("newnet");
            field(dialog, "Network key:", PasswordField.class).setText("short");
            field(dialog, "Confirm network key:", PasswordField.class).setText("short");
        });
        click(dialog, "OK");
        assertEquals("A WPA key has 8 to 63 characters, or 64 hexadecimal digits.", answerDialog(5));
        run(() -> {
            field(dialog, "Network key:", PasswordField.class).setText("12345678");
            field(dialog, "Confirm network key:", PasswordField.class).setText("12345678");
            button(dialog, "OK").doClick();
        });
        click(_frame, "Update");
        assertEquals("The reader was updated.", answerDialog(40));
        waitFor("the reload", 30, () -> button(_frame, "Connect").isEnabled());
        tab(_frame, "General");
        assertEquals("m250-new", onEdt(() -> field(_frame, "Host name:", JTextField.class).getText()));
        tab(_frame, "Wireless networks");
        RFTable table = onEdt(() -> find(_frame, RFTable.class, t -> true));
        assertEquals(3, onEdt(() -> table.getRowCount()).intValue());
        // The new network came last, so it has the lowest priority and sorts last.
        assertEquals("newnet", onEdt(() -> table.getValueAt(2, 0)));
    }

    @Test
    public void upconnectListCreatesShowsStatusAndDeletes() throws Exception
    {
        login();
        tab(_frame, "Upconnect");
        RFTable table = onEdt(() -> find(_frame, RFTable.class, t -> true));
        waitFor("the status of u0", 15, () -> "Connecting Trying to connect.".equals(table.getValueAt(0, 5)));

        click(_frame, "Create");
        JDialog dialog = window("Upconnect settings u1");
        run(() -> {
            field(dialog, "Upconnect address:", JTextField.class).setText("10.0.0.50");
            field(dialog, "Upconnect id:", JTextField.class).setText("RDR9");
            button(dialog, "OK").doClick();
        });
        assertEquals("The reader was updated.", answerDialog(30));
        waitFor("the reload", 30, () -> table.getRowCount() == 2 && "RDR9".equals(table.getValueAt(1, 4)));

        run(() -> {
            table.getSelectionModel().setSelectionInterval(1, 1);
        });
        click(_frame, "Delete");
        answerDialog(5);
        waitFor("the delete", 15, () -> table.getRowCount() == 1);
    }

    @Test
    public void readerSettingsAreWrittenAndReadBack() throws Exception
    {
        M250Reader reader = new M250Reader("127.0.0.1", 8080);
        reader.load("admin", "secret");
        assertEquals(250, reader.getRange());
        reader.uploadReaderSettings(false, 120, -80, -81);

        M250Reader again = new M250Reader("127.0.0.1", 8080);
        again.load("admin", "secret");
        assertEquals(120, again.getRange());
        assertFalse(again.getJoinChannels());
        assertEquals(-80, again.getNoiseFloorA());
        assertEquals(-81, again.getNoiseFloorB());
    }

    @Test
    public void firmwareUploadOverHttpIsAcceptedOrRefused() throws Exception
    {
        M250Reader reader = new M250Reader("127.0.0.1", 8080);
        reader.load("admin", "secret");
        assertArrayEquals(new String[] { "1.4.0", "1.3.0", "1.2.0" }, reader.getAvailableImages());
        reader.setFirmwareUpdate(true);
        reader.setVersion(new Version("1.4.0"));
        try {
            reader.upload();
            fail("an image without a version is refused");
        } catch (ReaderException e) {
            assertEquals("The firmware image was not accepted by the device.", e.getMessage());
        }
        reader.setVersion(new Version("1.3.0"));
        reader.build();
        reader.upload();

        M250Reader again = new M250Reader("127.0.0.1", 8080);
        again.load("admin", "secret");
        assertEquals(new Version(1, 3, 0), again.getVersion());
    }
}

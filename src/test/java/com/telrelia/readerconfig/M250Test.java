/*
 * Checks an M250 that requires admin and secret, mostly through the shared wizard and once through
 * M250Reader alone. Tests connect with connect(true), or with pick(true) and connectWith when the
 * login must be answered step by step. They then work a tab, press buttons through click so their
 * dialogs can be answered, and wait for the Stop button to go off before reading values back.
 * Editors that open from the page, for wireless networks and upconnects, are found by title with
 * dialog and filled in place.
 */
package com.telrelia.readerconfig;

import static com.telrelia.readerconfig.Harness.*;
import static org.junit.Assert.*;

import com.telrelia.readerconfig.reader.M250Reader;
import com.telrelia.readerconfig.ui.PasswordField;
import com.telrelia.readerconfig.ui.RFTable;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.Test;

/** Load, network and wireless, upconnects, firmware and reader settings for an M250 over HTTP and HTTPS. */
public class M250Test extends ReaderPageTest
{
    protected String[] options()
    {
        return new String[] { "--user", "admin", "--password", "secret" };
    }

    @Test
    public void loadOverHttpsAsksForCredentials() throws Exception
    {
        // The toggle with no text is selected for this load alone; the final assertion shows that
        // the address it used carries port 8443.
        JToggleButton lock = onEdt(() -> find(_frame, JToggleButton.class, b -> b.getText() == null || b.getText().isEmpty()));
        run(() -> lock.setSelected(true));
        try {
            pick(true);
            connectWith("secret");
        } finally {
            // Reset in finally because the frame is shared by every test in the class.
            run(() -> lock.setSelected(false));
        }
        assertEquals("Reader: 127.0.0.1 (M250)", onEdt(() -> find(_frame, JLabel.class, l -> String.valueOf(l.getText()).startsWith("Reader: ")).getText()));
        assertEquals("m250-test", onEdt(() -> field(_frame, "Host name:", JTextField.class).getText()));
        assertTrue(onEdt(() -> find(_frame, JTabbedPane.class, t -> true).indexOfTab("Security") == -1));
        assertTrue(onEdt(() -> find(_frame, JComboBox.class, c -> c.isEditable()).getEditor().getItem().toString().contains(":8443")));
    }

    @Test
    public void networkSaveWithWirelessNetworkComesBackOnReload() throws Exception
    {
        connect(true);
        tab(_frame, "General");
        run(() -> field(_frame, "Host name:", JTextField.class).setText("m250-new"));
        tab(_frame, "Wireless networks");
        assertEquals(2, onEdt(() -> find(_frame, RFTable.class, t -> true).getRowCount()).intValue());
        click(_frame, "Add");
        JDialog dialog = dialog("Wireless network");
        // The test takes an enabled OK as the end of the dialog's network scan, after which three
        // names are offered.
        waitFor("the network scan", 10, () -> button(dialog, "OK").isEnabled());
        run(() -> {
            JComboBox ssid = find(dialog, JComboBox.class, c -> c.isEditable());
            assertEquals(3, ssid.getItemCount());
            ssid.getEditor().setItem("newnet");
            // short has five characters, below the eight the key rule asks for, so OK is refused
            // with the message below.
            field(dialog, "Network key:", PasswordField.class).setText("short");
            field(dialog, "Confirm network key:", PasswordField.class).setText("short");
        });
        click(dialog, "OK");
        assertEquals("A WPA key has 8 to 63 characters, or 64 hexadecimal digits.", answerDialog(5));
        run(() -> {
            // Eight characters, the shortest key the rule accepts, so this OK adds the network.
            field(dialog, "Network key:", PasswordField.class).setText("12345678");
            field(dialog, "Confirm network key:", PasswordField.class).setText("12345678");
            button(dialog, "OK").doClick();
        });
        click(_frame, "Update");
        assertEquals("The reader was updated.", answerDialog(40));
        // Waiting for idle lets the reload finish, so the fields then hold what the reader
        // returned.
        waitFor("the reload", 30, () -> idle());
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
        connect(true);
        tab(_frame, "Upconnect");
        RFTable table = onEdt(() -> find(_frame, RFTable.class, t -> true));
        // Column 5 of the first row holds u0's status: its state and text joined by a space.
        waitFor("the status of u0", 15, () -> "Connecting Trying to connect.".equals(table.getValueAt(0, 5)));

        click(_frame, "Create");
        JDialog dialog = dialog("Upconnect settings u1");
        run(() -> {
            field(dialog, "Upconnect address:", JTextField.class).setText("10.0.0.50");
            field(dialog, "Upconnect id:", JTextField.class).setText("RDR9");
            button(dialog, "OK").doClick();
        });
        assertEquals("The reader was updated.", answerDialog(30));
        // Column 4 holds the id, so the new row is known by RDR9.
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
        // Works on M250Reader directly, with no wizard, at the HTTP port 8080.
        M250Reader reader = new M250Reader("127.0.0.1", 8080);
        reader.load("admin", "secret");
        // The fresh reader reports 250, so the 120 written next can be told apart.
        assertEquals(250, reader.getRange());
        // The getters below show the order: join channels false, range 120, noise floors -80 and
        // -81.
        reader.uploadReaderSettings(false, 120, -80, -81);

        // A second instance loads afresh, so the asserts read what the reader stored, not what the
        // first object holds.
        M250Reader again = new M250Reader("127.0.0.1", 8080);
        again.load("admin", "secret");
        assertEquals(120, again.getRange());
        assertFalse(again.getJoinChannels());
        assertEquals(-80, again.getNoiseFloorA());
        assertEquals(-81, again.getNoiseFloorB());
    }

    @Test
    public void firmwareFromTheTabIsRefusedOrTakenOverHttp() throws Exception
    {
        connect(true);
        tab(_frame, "Firmware");
        JComboBox images = onEdt(() -> field(_frame, "Available firmware:", JComboBox.class));
        assertEquals(List.of("1.4.0", "1.3.0", "1.2.0"), onEdt(() -> List.of(images.getItemAt(0), images.getItemAt(1), images.getItemAt(2))));
        updateFirmware(_frame, "1.4.0");
        assertEquals("The firmware image was not accepted by the device.", answerDialog(30));

        updateFirmware(_frame, "1.3.0");
        // endRestartWait interrupts SaveReaderWorker once the restart wait shows, so the result
        // comes within 10 s.
        endRestartWait(_frame);
        assertEquals("The reader was updated.", answerDialog(10));
        connect(true);
        tab(_frame, "Firmware");
        assertEquals("V1.3.0", onEdt(() -> field(_frame, "Current firmware:", JLabel.class).getText()));
    }
}

/*
 * Before any test, start makes three socat pty pairs and has the ReaderStandIn serve an M200 and
 * an M250 on two of their a ends. It lists the b ends, plus a path that never exists, in the
 * readerconfig.serial.ports property that the program reads its ports from. A flock process keeps
 * the third b end locked. Each test opens its own wizard, reaches the serial page through scan,
 * picks a port by its row and waits for the load; it then saves or upgrades and reads the result
 * back. stop clears the property and destroys the processes held in _processes.
 */
package com.telrelia.readerconfig;

import static com.telrelia.readerconfig.Harness.*;
import static org.junit.Assert.*;

import com.telrelia.readerconfig.ui.IPAddressField;
import com.telrelia.readerconfig.ui.WizardFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ReaderStandIn;

/**
 * The port list, settings and firmware on serial lines, and the network page's address list after
 * a serial load: socat pty pairs with the stand-in's M200 and M250 on one end and the program on
 * the other, a third port held by another program and a listed path that is no device.
 */
public class SerialTest
{
    /**
     * Each is a prefix: socat makes the a and b links from it, while GONE's are never made.
     */
    private static final String M200 = "/tmp/rcM200", M250 = "/tmp/rcM250", HELD = "/tmp/rcHeld", GONE = "/tmp/rcGone";
    /**
     * A marker that the holding process touches once it has the lock.
     */
    private static final String HOLDING = "/tmp/rcHolding";
    private static List<Process> _processes = new ArrayList<Process>();
    private static ReaderStandIn _standIn;

    @BeforeClass
    public static void start() throws Exception
    {
        // raw,echo=0 stops the ptys from echoing or altering bytes, so the protocol passes through
        // untouched.
        for (String port : new String[] { M200, M250, HELD }) {
            _processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port + "a", "pty,raw,echo=0,link=" + port + "b").start());
        }
        // The links appear only after socat runs, so they are waited for before flock or the
        // reader opens them.
        waitFor("the ptys", 10, () -> new File(M200 + "b").exists() && new File(M250 + "b").exists() && new File(HELD + "b").exists());
        // flock keeps HELD's b end locked for 600 s, which makes that port show as In use.
        _processes.add(new ProcessBuilder("flock", HELD + "b", "sleep", "600").start());
        // GONE names no device, as after a pty closes.
        System.setProperty("readerconfig.serial.ports", M200 + "b," + M250 + "b," + HELD + "b," + GONE);
        // The reader takes the a ends; the program gets the b ends from the property.
        _standIn = standIn("--serial-m200", M200 + "a", "--serial-m250", M250 + "a");
        firmwareZip();
    }

    @AfterClass
    public static void stop()
    {
        System.clearProperty("readerconfig.serial.ports");
        _standIn.close();
        for (Process p : _processes) {
            p.destroy();
        }
    }

    /** The status and model shown for a port. */
    private static String row(WizardFrame frame, String port)
    {
        JLabel name = find(frame, JLabel.class, l -> port.equals(l.getText()));
        // The row's other labels share the name label's y, in tree order: status, then model, as
        // in Ready M200.
        List<JLabel> row = all(name.getParent(), JLabel.class, l -> l.getY() == name.getY() && l != name);
        return row.get(0).getText() + " " + row.get(1).getText();
    }

    /** Opens the wizard on the serial page and waits for its scan of the ports. */
    private static WizardFrame scan() throws Exception
    {
        WizardFrame frame = wizard();
        run(() -> button(frame, "A reader on a serial port").doClick());
        run(() -> button(frame, "Next >").doClick());
        waitFor("the scan", 60, () -> button(frame, "Scan again").isEnabled());
        return frame;
    }

    /** Picks the port and waits for its reader to load over the serial line. */
    private static void pick(WizardFrame frame, String port) throws Exception
    {
        run(() -> {
            JLabel name = find(frame, JLabel.class, l -> port.equals(l.getText()));
            // The button is matched by centres. For a label at y 40 with height 20 and a button at
            // y 42 with height 16, both centres are 50, within the 20 allowed.
            find(name.getParent(), JRadioButton.class, b -> Math.abs(b.getY() + b.getHeight() / 2 - name.getY() - name.getHeight() / 2) < name.getHeight()).doClick();
            button(frame, "Next >").doClick();
        });
        // Either model may load, so both headers are accepted; an enabled Update marks the end of
        // the load.
        waitFor("the serial load", 60, () -> !all(frame, JLabel.class, l -> ("Reader: " + port + " (M250)").equals(l.getText())
            || ("Reader: " + port + " (M200)").equals(l.getText())).isEmpty() && button(frame, "Update").isEnabled());
    }

    /** Saves the value in the field and waits for the reload to show it. */
    private static void save(WizardFrame frame, String label, String value, Class<? extends JTextField> type) throws Exception
    {
        run(() -> field(frame, label, type).setText(value));
        click(frame, "Update");
        assertEquals("The reader was updated.", answerDialog(60));
        // The field is read after the reload, so the value shown came back from the reader.
        waitFor("the reload", 60, () -> button(frame, "Update").isEnabled() && value.equals(field(frame, label, type).getText()));
    }

    @Test
    public void portsAreListedAndTheM200IsConfiguredOverItsLine() throws Exception
    {
        WizardFrame frame = scan();
        try {
            assertEquals("Ready M200", onEdt(() -> row(frame, M200 + "b")));
            assertEquals("Ready M250", onEdt(() -> row(frame, M250 + "b")));
            // The locked port shows In use, and its model as Unknown.
            assertEquals("In use Unknown", onEdt(() -> row(frame, HELD + "b")));
            // GONE is listed in the property but names no file, so no row shows it.
            assertTrue(onEdt(() -> all(frame, JLabel.class, l -> GONE.equals(l.getText())).isEmpty()));
            pick(frame, M200 + "b");
            save(frame, "Subnet mask:", "255.255.0.0", IPAddressField.class);
            // Another program holds the line for a while: that save fails, and the next one,
            // with the line free again, goes through.
            new File(HOLDING).delete();
            // The marker is deleted first so that an old one cannot pass the wait; flock then
            // holds M200's b end for about three seconds after touching it.
            Process holder = new ProcessBuilder("flock", M200 + "b", "sh", "-c", "touch " + HOLDING + "; sleep 3").start();
            waitFor("the line to be held", 10, () -> new File(HOLDING).exists());
            click(frame, "Update");
            assertTrue(answerDialog(30).contains("in use"));
            // Waiting for the holder to exit frees the lock before the retry.
            holder.waitFor();
            click(frame, "Update");
            assertEquals("The reader was updated.", answerDialog(60));
        } finally {
            close(frame);
        }
    }

    @Test
    public void m250IsConfiguredOverItsSerialLine() throws Exception
    {
        WizardFrame frame = scan();
        try {
            pick(frame, M250 + "b");
            save(frame, "Host name:", "m250-serial", JTextField.class);
        } finally {
            close(frame);
        }
    }

    @Test
    public void aSerialLoadLeavesTheNetworkPagesDiscoveredEntriesAsTheyWere() throws Exception
    {
        // The exact entries that network discovery gives for the two readers.
        Set<String> discovered = Set.of("127.0.0.1:6500 [M200 00:50:c2:00:00:01]", "127.0.0.1:8080 [M250 00:50:c2:00:00:02]");
        WizardFrame frame = wizard();
        try {
            run(() -> button(frame, "Next >").doClick());
            JComboBox box = onEdt(() -> find(frame, JComboBox.class, c -> c.isEditable()));
            waitFor("both readers", 10, () -> listed(box).equals(discovered));
            run(() -> {
                button(frame, "< Back").doClick();
                button(frame, "A reader on a serial port").doClick();
                button(frame, "Next >").doClick();
            });
            waitFor("the scan", 60, () -> button(frame, "Scan again").isEnabled());
            pick(frame, M250 + "b");
            // Going back from the loaded M250 returns to the serial page, which scans again.
            run(() -> button(frame, "< Back").doClick());
            waitFor("the scan", 60, () -> button(frame, "Scan again").isEnabled());
            run(() -> {
                button(frame, "< Back").doClick();
                button(frame, "A reader on the network").doClick();
                button(frame, "Next >").doClick();
            });
            // The box found before the serial load must still hold just the two discovered
            // entries.
            assertEquals(discovered, onEdt(() -> listed(box)));
        } finally {
            close(frame);
        }
    }

    @Test
    public void m250FirmwareFromTheTabGoesOverTheSerialLine() throws Exception
    {
        WizardFrame frame = scan();
        try {
            pick(frame, M250 + "b");
            updateFirmware(frame, "1.3.0");
            endRestartWait(frame);
            assertEquals("The reader was updated.", answerDialog(10));
        } finally {
            close(frame);
        }
        // A new wizard and scan load the reader afresh, so the version shown is the upgraded one.
        WizardFrame again = scan();
        try {
            pick(again, M250 + "b");
            tab(again, "Firmware");
            assertEquals("V1.3.0", onEdt(() -> field(again, "Current firmware:", JLabel.class).getText()));
        } finally {
            close(again);
        }
    }
}

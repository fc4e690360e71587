package com.telrelia.readerconfig;

import static com.telrelia.readerconfig.Harness.*;
import static org.junit.Assert.*;

import com.telrelia.readerconfig.reader.CommPortChannel;
import com.telrelia.readerconfig.reader.M250Reader;
import com.telrelia.readerconfig.reader.Version;
import com.telrelia.readerconfig.ui.IPAddressField;
import com.telrelia.readerconfig.ui.WizardFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.comm.CommPortIdentifier;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ReaderStandIn;

/**
 * Jobs 2, 6 and 9 on serial lines: socat pty pairs with the stand-in's M200 and M250 on one end
 * and the program on the other, and a third port held by another program.
 */
public class SerialTest
{
    private static final String M200 = "/tmp/rcM200", M250 = "/tmp/rcM250", HELD = "/tmp/rcHeld";
    private static List<Process> _processes = new ArrayList<Process>();
    private static ReaderStandIn _standIn;

    @BeforeClass
    public static void start() throws Exception
    {
        for (String port : new String[] { M200, M250, HELD }) {
            _processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port + "a", "pty,raw,echo=0,link=" + port + "b").start());
        }
        waitFor("the ptys", 10, () -> new File(M200 + "b").exists() && new File(M250 + "b").exists() && new File(HELD + "b").exists());
        _processes.add(new ProcessBuilder("flock", HELD + "b", "sleep", "600").start());
        System.setProperty("readerconfig.serial.ports", M200 + "b," + M250 + "b," + HELD + "b");
        _standIn = standIn("--serial-m200", M200 + "a", "--serial-m250", M250 + "a");
        firmwareZip();
    }

    @AfterClass
    public static void stop()
    {
        _standIn.close();
        for (Process p : _processes) {
            p.destroy();
        }
    }

    /** The status and model shown for a port. */
    private static String row(WizardFrame frame, String port)
    {
        JLabel name = find(frame, JLabel.class, l -> port.equals(l.getText()));
        List<JLabel> row = all(name.getParent(), JLabel.class, l -> l.getY() == name.getY() && l != name);
        return row.get(0).getText() + " " + row.get(1).getText();
    }

    /** Lists the ports, picks one and configures its reader over the serial line. */
    private void configure(String port, String label, String value, Class<? extends JTextField> type) throws Exception
    {
        WizardFrame frame = wizard();
        try {
            run(() -> button(frame, "A reader on a serial port").doClick());
            run(() -> button(frame, "Next >").doClick());
            waitFor("the scan", 60, () -> button(frame, "Scan again").isEnabled());
            assertEquals("Ready M200", onEdt(() -> row(frame, M200 + "b")));
            assertEquals("Ready M250", onEdt(() -> row(frame, M250 + "b")));
            assertEquals("In use Unknown", onEdt(() -> row(frame, HELD + "b")));

            run(() -> {
                JLabel name = find(frame, JLabel.class, l -> port.equals(l.getText()));
                find(name.getParent(), JRadioButton.class, b -> Math.abs(b.getY() + b.getHeight() / 2 - name.getY() - name.getHeight() / 2) < name.getHeight()).doClick();
                button(frame, "Next >").doClick();
            });
            waitFor("the serial load", 60, () -> !all(frame, JLabel.class, l -> ("Reader: " + port + " (M250)").equals(l.getText())
                || ("Reader: " + port + " (M200)").equals(l.getText())).isEmpty() && button(frame, "Update").isEnabled());
            run(() -> field(frame, label, type).setText(value));
            click(frame, "Update");
            assertEquals("The reader was updated.", answerDialog(60));
            waitFor("the reload", 60, () -> button(frame, "Update").isEnabled() && value.equals(field(frame, label, type).getText()));
        } finally {
            close(frame);
        }
    }

    @Test
    public void m250IsListedAndConfiguredOverItsSerialLine() throws Exception
    {
        configure(M250 + "b", "Host name:", "m250-serial", JTextField.class);
    }

    @Test
    public void m200IsListedAndConfiguredOverItsSerialLine() throws Exception
    {
        configure(M200 + "b", "Subnet mask:", "255.255.0.0", IPAddressField.class);
    }

    @Test
    public void m250FirmwareGoesOverTheSerialLine() throws Exception
    {
        CommPortIdentifier port = null;
        for (Enumeration e = CommPortChannel.enumeratePorts(); e.hasMoreElements();) {
            CommPortIdentifier id = (CommPortIdentifier)e.nextElement();
            if (id.getName().equals(M250 + "b")) {
                port = id;
            }
        }
        M250Reader reader = new M250Reader("M250", port);
        reader.load(null, null);
        reader.getAvailableImages();
        reader.setFirmwareUpdate(true);
        reader.setVersion(new Version("1.3.0"));
        reader.upload();

        M250Reader again = new M250Reader("M250", port);
        again.load(null, null);
        assertEquals(new Version(1, 3, 0), again.getVersion());
    }
}

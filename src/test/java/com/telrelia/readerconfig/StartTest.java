/*
 * Launches the program through its main method and waits up to ten seconds for the wizard frame to
 * show. It then drives the start page: the page must hold exactly two radio buttons, Next with no
 * choice made must reach the network page, and Back, the serial-port choice and Next must reach
 * the serial page.
 */
package com.telrelia.readerconfig;

import static com.telrelia.readerconfig.Harness.*;
import static org.junit.Assert.*;

import com.telrelia.readerconfig.ui.ReaderConfigUI;
import com.telrelia.readerconfig.ui.WizardFrame;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

import org.junit.Test;

/** The program starts on a page that offers a serial port or the network, and Next leads to either. */
public class StartTest
{
    @Test
    public void startOffersSerialPortOrNetwork() throws Exception
    {
        ReaderConfigUI.main(new String[0]);
        waitFor("the wizard", 10, () -> WizardFrame.getFrame() != null && WizardFrame.getFrame().isShowing());
        JFrame frame = WizardFrame.getFrame();
        try {
            assertEquals(2, onEdt(() -> all(frame, JRadioButton.class, b -> true).size()).intValue());

            // No button is clicked first, so reaching the network page shows that the network
            // choice is preselected.
            run(() -> button(frame, "Next >").doClick());
            waitFor("the network page", 5, () -> !all(frame, JLabel.class, l -> "Address:".equals(l.getText())).isEmpty());
            assertEquals("Network", onEdt(() -> find(frame, JTabbedPane.class, t -> true).getTitleAt(0)));

            run(() -> button(frame, "< Back").doClick());
            run(() -> button(frame, "A reader on a serial port").doClick());
            run(() -> button(frame, "Next >").doClick());
            waitFor("the serial page", 5, () -> !all(frame, JLabel.class, l -> "Select a serial port".equals(l.getText())).isEmpty());
        } finally {
            // In finally, so the frame is closed even when a wait or an assertion fails.
            close((WizardFrame)frame);
        }
    }
}

package com.telrelia.readerconfig;

import static com.telrelia.readerconfig.Harness.*;
import static org.junit.Assert.*;

import com.telrelia.readerconfig.ui.WizardFrame;

import java.util.Set;

import javax.swing.JComboBox;

import org.junit.Test;

import standin.ReaderStandIn;

/** The address list fills with the readers that answer discovery: from the timer, also for those that start late, and from Scan. */
public class DiscoveryTest
{
    @Test
    public void readersAreFoundByTheTimerAndByScan() throws Exception
    {
        WizardFrame frame = wizard();
        ReaderStandIn standIn = null;
        try {
            run(() -> button(frame, "Next >").doClick());
            // Nothing answers for longer than one 10 s wait of the listener, which must go on listening.
            Thread.sleep(11000);
            standIn = standIn();
            // No Scan: the rediscovery timer asks again within 30 s.
            JComboBox box = onEdt(() -> find(frame, JComboBox.class, c -> c.isEditable()));
            waitFor("both readers", 35, () -> listed(box).equals(Set.of("127.0.0.1:6500 [M200 00:50:c2:00:00:01]", "127.0.0.1:8080 [M250 00:50:c2:00:00:02]")));

            // Readers on other ports, which the timer does not ask for again in the next 30 s,
            // are listed at once when Scan asks, in place of the ones that went away.
            standIn.close();
            standIn = standIn("--m200-port", "6600", "--http-port", "8090");
            run(() -> button(frame, "Scan").doClick());
            waitFor("the scan", 5, () -> listed(box).equals(Set.of("127.0.0.1:6600 [M200 00:50:c2:00:00:01]", "127.0.0.1:8090 [M250 00:50:c2:00:00:02]")));
        } finally {
            close(frame);
            if (standIn != null) {
                standIn.close();
            }
        }
    }
}

package com.telrelia.readerconfig;

import static com.telrelia.readerconfig.Harness.*;
import static org.junit.Assert.*;

import com.telrelia.readerconfig.ui.WizardFrame;

import java.util.Set;

import javax.swing.JComboBox;

import org.junit.Test;

import standin.ReaderStandIn;

/** Job 3: the address list fills with the readers that answer discovery, also those that start late. */
public class DiscoveryTest
{
    @Test
    public void readersStartedLaterAreFoundWhileThePageShows() throws Exception
    {
        WizardFrame frame = wizard();
        ReaderStandIn standIn = null;
        try {
            run(() -> button(frame, "Next >").doClick());
            // Nothing answers for longer than the listener once waited for a first packet.
            Thread.sleep(11000);
            standIn = standIn();
            // No Scan: the rediscovery timer asks again within 30 s.
            waitFor("both readers", 35, () -> find(frame, JComboBox.class, c -> c.isEditable()).getItemCount() == 2);
            JComboBox box = onEdt(() -> find(frame, JComboBox.class, c -> c.isEditable()));
            assertEquals(Set.of("127.0.0.1:6500 [M200 00:50:c2:00:00:01]", "127.0.0.1:8080 [M250 00:50:c2:00:00:02]"),
                onEdt(() -> Set.of(box.getItemAt(0).toString(), box.getItemAt(1).toString())));

            // Scan clears the list when the first answer comes and fills it again.
            run(() -> button(frame, "Scan").doClick());
            waitFor("the scan", 10, () -> box.getItemCount() == 2);
        } finally {
            close(frame);
            if (standIn != null) {
                standIn.close();
            }
        }
    }
}

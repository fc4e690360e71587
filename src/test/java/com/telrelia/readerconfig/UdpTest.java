package com.telrelia.readerconfig;

import static com.telrelia.readerconfig.Harness.*;
import static org.junit.Assert.*;

import javax.swing.JTextField;

import org.junit.Test;

/**
 * The UDP fallback of a load: readers whose TCP and HTTP ports are closed but whose MAC is known from
 * discovery are loaded and saved over the UDP channel from the network page.
 */
public class UdpTest extends ReaderPageTest
{
    protected String[] options()
    {
        return new String[] { "--udp-only", "--user", "admin", "--password", "secret" };
    }

    @Test
    public void bothReadersAreSavedOverUdpAndReloaded() throws Exception
    {
        connect(false);
        saveSubnet();

        connect(true);
        tab(_frame, "General");
        run(() -> field(_frame, "Host name:", JTextField.class).setText("m250-udp"));
        click(_frame, "Update");
        assertEquals("The reader was updated.", answerDialog(40));
        waitFor("the reload", 30, () -> idle() && "m250-udp".equals(field(_frame, "Host name:", JTextField.class).getText()));
    }

    @Test
    public void wrongCredentialsOverUdpAreAskedForAgain() throws Exception
    {
        for (boolean m250 : new boolean[] { false, true }) {
            pick(m250);
            connectWith("wrong", "secret");
        }
    }
}

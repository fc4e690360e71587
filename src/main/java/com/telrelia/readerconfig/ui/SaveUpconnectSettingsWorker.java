/*
 * Uploads Upconnect settings to a network reader on a background thread and reports the outcome
 * back on the Swing event thread. run disables the panel's actions, shows an uploading status,
 * calls uploadUpconnectSettings and captures any ReaderException message. For an M250Reader the
 * result is posted at once. For any other reader, a successful upload is followed by a fixed pause
 * while the reader reboots, and only then is success posted. In both paths the panel's
 * saveReaderSuccess or saveReaderFail is called once, on the event thread.
 */
package com.telrelia.readerconfig.ui;

import com.telrelia.readerconfig.reader.M250Reader;
import com.telrelia.readerconfig.reader.NetworkReader;
import com.telrelia.readerconfig.reader.ReaderException;
import com.telrelia.readerconfig.reader.UpconnectSettings;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class SaveUpconnectSettingsWorker implements Runnable
{
    private ReaderPanel _readerPanel;
    private NetworkReader _reader;
    private UpconnectSettings _upconnectSettings;
    /**
     * Passed unchanged to uploadUpconnectSettings as its password flag.
     */
    private boolean _updatePassword;

    public SaveUpconnectSettingsWorker(ReaderPanel panel, NetworkReader reader, 
                                       UpconnectSettings upconnectSettings, boolean updatePassword)
    {
        _readerPanel = panel;
        _reader = reader;
        _upconnectSettings = upconnectSettings;
        _updatePassword = updatePassword;
    }

    public void run()
    {
        String readerHost = _reader.getDevice();
        // Holds at most one error message, and an empty list means the upload succeeded. The list
        // is final so the event-thread callback below can read a result that was set inside the
        // try block.
        final ArrayList<String> errMsg = new ArrayList<String>(1);
        // M250 readers are reported on as soon as the upload returns, with no reboot wait.
        if (_reader instanceof M250Reader) {
            try {
                _readerPanel.disableActions();
                _readerPanel.setStatus(ResourceBundle.translate("Reader.uploadingSettings", readerHost, _reader.getModel()));
                _reader.uploadUpconnectSettings(_upconnectSettings, _updatePassword);
            } catch (ReaderException e) {
                errMsg.add(e.getMessage());
            }

            // Result handling is posted to the event thread because it updates Swing components.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    if (errMsg.size() == 0) {
                        _readerPanel.saveReaderSuccess(_reader);
                    } else {
                        _readerPanel.saveReaderFail(errMsg.get(0));
                    }
                }
            });

        } else {
            boolean waitForReboot = false;

            try {
                _readerPanel.disableActions();
                _readerPanel.setStatus(ResourceBundle.translate("Reader.uploadingSettings", readerHost, _reader.getModel()));
                _reader.uploadUpconnectSettings(_upconnectSettings, _updatePassword);
            } catch (ReaderException e) {
                errMsg.add(e.getMessage());
            }

            // Only a successful upload triggers the reboot wait; a failure is posted without
            // delay.
            if (errMsg.size() == 0) {
                // Wait a few seconds for the reader to reboot
                _readerPanel.setStatus(ResourceBundle.translate("Reader.waitingReboot", readerHost, _reader.getModel()));
                try {
                    // Fixed 5000 ms pause. An interrupt only ends the wait early, and success is
                    // still reported afterwards.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {  }
            }

            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    if (errMsg.size() == 0) {
                        _readerPanel.saveReaderSuccess(_reader);
                    } else {
                        _readerPanel.saveReaderFail(errMsg.get(0));
                    }
                }
            });
        }
    }
}

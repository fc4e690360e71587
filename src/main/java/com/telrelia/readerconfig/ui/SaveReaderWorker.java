package com.telrelia.readerconfig.ui;

import com.telrelia.readerconfig.reader.Reader;
import com.telrelia.readerconfig.reader.ReaderException;

import javax.swing.SwingUtilities;

/**
 * Saves a reader on a worker thread: builds what is to be sent (settings or a firmware image),
 * uploads it, waits for the reader to restart and reports the outcome on the event thread.
 */
public class SaveReaderWorker implements Runnable
{
    private ReaderPanel _readerPanel;
    protected Reader _reader;
    private int _verifyTimeout;

    public SaveReaderWorker(ReaderPanel panel, Reader reader)
    {
        this(panel, reader, 0);
    }

    /**
     * @param verifyTimeout how long, in ms, the restarted reader may take to pass verify()
     */
    public SaveReaderWorker(ReaderPanel panel, Reader reader, int verifyTimeout)
    {
        _readerPanel = panel;
        _reader = reader;
        _verifyTimeout = verifyTimeout;
    }

    /** Sends the reader what is to be saved. */
    protected void save() throws ReaderException
    {
        _reader.build();
        _reader.upload();
    }

    public void run()
    {
        String readerHost = _reader.getDevice();
        String errMsg = null;
        try {
            _readerPanel.disableActions();
            _readerPanel.setStatus(ResourceBundle.translate("Reader.uploadingSettings", readerHost, _reader.getModel()));
            save();

            _readerPanel.setStatus(ResourceBundle.translate("Reader.waitingReboot", readerHost, _reader.getModel()));
            Thread.sleep(_reader.getRebootDelay());
            long end = System.currentTimeMillis() + _verifyTimeout;
            while (!_reader.verify()) {
                if (System.currentTimeMillis() > end) {
                    throw new ReaderException(ResourceBundle.translate("Reader.error.notReady"));
                }
                Thread.sleep(1000L);
            }
        } catch (ReaderException e) {
            errMsg = e.getMessage();
        } catch (InterruptedException e) {
            // The wait is cut short; the save itself is done.
        }

        final String error = errMsg;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (error == null) {
                    _readerPanel.saveReaderSuccess(_reader);
                } else {
                    _readerPanel.saveReaderFail(error);
                }
            }
        });
    }
}

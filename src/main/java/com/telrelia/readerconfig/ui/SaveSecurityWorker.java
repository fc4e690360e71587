package com.telrelia.readerconfig.ui;

import com.telrelia.readerconfig.reader.NetworkReader;
import com.telrelia.readerconfig.reader.ReaderException;

/**
 * Uploads a reader's login settings on a worker thread, waits for the reader to restart with
 * them and reports the outcome on the event thread.
 */
public class SaveSecurityWorker extends SaveReaderWorker
{
    private String _userId;
    private String _password;

    /** A null user id and password turn login off. */
    public SaveSecurityWorker(ReaderPanel panel, NetworkReader reader, String userId, String password)
    {
        super(panel, reader);
        _userId = userId;
        _password = password;
    }

    protected void save() throws ReaderException
    {
        ((NetworkReader)_reader).uploadSecuritySettings(_userId, _password);
    }
}

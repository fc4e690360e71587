package com.telrelia.readerconfig.ui;

import com.telrelia.readerconfig.reader.Reader;

/**
 * The page that owns a reader: the load and save workers report to it from their threads, and
 * its tabs ask it to lock the controls while they work.
 */
public interface ReaderPanel
{
    public void setStatus(String status);

    public void disableActions();

    public void loadReaderSuccess(LoadReaderWorker worker);

    /** An empty errorMsg fails silently. */
    public void loadReaderFail(LoadReaderWorker worker, String errorMsg);

    public void saveReaderSuccess(Reader reader);

    public void saveReaderFail(String errorMsg);
}

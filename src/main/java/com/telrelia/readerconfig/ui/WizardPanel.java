package com.telrelia.readerconfig.ui;

import javax.swing.JPanel;

/**
 * One page of the wizard. The page names the page Next leads to; the wizard records the page it
 * came from as its back page.
 */
public class WizardPanel extends JPanel
{
    protected boolean _isNextEnabled = true;
    protected boolean _isFinishEnabled = false;

    private String _title;
    private String _id;
    private String _nextId;
    private String _backId;

    public WizardPanel(String title, String id)
    {
        _title = title;
        _id = id;
    }

    public String getTitle() { return _title; }
    public String getId() { return _id; }

    public String getNextId() { return _nextId; }
    public void setNextId(String nextId) { _nextId = nextId; }

    public String getBackId() { return _backId; }
    public void setBackId(String backId) { _backId = backId; }

    public boolean isNextEnabled() { return _isNextEnabled && _nextId != null; }
    public boolean isFinishEnabled() { return _isFinishEnabled; }

    /** Called each time the page is about to show. */
    public void showingPanel() { }

    /** Called when the wizard leaves the page for another. */
    public void exitingPanel() { }

    /** Called when the wizard closes. */
    public void exiting() { }
}

package com.telrelia.readerconfig.ui;

import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A password field that can stand for a password the reader already holds without showing it:
 * it then holds a mask, and hasValueChanged() tells whether the user typed a new one.
 */
public class PasswordField extends JPasswordField implements DocumentListener
{
    private static final String MASK = "********";

    private boolean _changed;

    public PasswordField(int columns)
    {
        super(columns);
        getDocument().addDocumentListener(this);
    }

    /** Shows the mask when a password exists, an empty field otherwise; either way unchanged. */
    public void setHasValue(boolean hasValue)
    {
        setText(hasValue ? MASK : "");
        _changed = false;
    }

    public boolean hasValueChanged()
    {
        return _changed;
    }

    public void insertUpdate(DocumentEvent e) { _changed = true; }
    public void removeUpdate(DocumentEvent e) { _changed = true; }
    public void changedUpdate(DocumentEvent e) { _changed = true; }
}

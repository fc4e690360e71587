/*
 * Caps a plain text document at a set length; an insert that would overrun it is dropped whole,
 * not cut.
 */
package com.telrelia.readerconfig.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** Text that takes no more than a given number of characters. */
public class LimitDocument extends PlainDocument
{
    private int _limit;

    public LimitDocument(int limit)
    {
        _limit = limit;
    }

    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException
    {
        // Limit 15 with 13 held: a 3-character paste adds nothing.
        if (text != null && getLength() + text.length() <= _limit) {
            super.insertString(offset, text, attributes);
        }
    }
}

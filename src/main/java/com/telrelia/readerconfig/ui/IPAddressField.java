package com.telrelia.readerconfig.ui;

import com.telrelia.readerconfig.utilities.IPAddress;

import javax.swing.JTextField;

/** A field for a dotted IPv4 address or mask; it takes digits and dots, up to 15 of them. */
public class IPAddressField extends JTextField
{
    private static final String ALLOWED = "0123456789.";

    public IPAddressField()
    {
        this(true);
    }

    /**
     * @param isAddress true for the address of a host, false for a subnet mask; both are entered
     *        as dotted text
     */
    public IPAddressField(boolean isAddress)
    {
        super(new LimitDocument(15) {
            public void insertString(int offset, String text, javax.swing.text.AttributeSet attributes)
                throws javax.swing.text.BadLocationException
            {
                for (int i = 0; text != null && i < text.length(); i++) {
                    if (ALLOWED.indexOf(text.charAt(i)) == -1) {
                        return;
                    }
                }
                super.insertString(offset, text, attributes);
            }
        }, "", 12);
    }

    public void clear()
    {
        setText("");
    }

    /** True when text is four dotted numbers from 0 to 255. */
    public static boolean isValid(String text)
    {
        try {
            new IPAddress(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}

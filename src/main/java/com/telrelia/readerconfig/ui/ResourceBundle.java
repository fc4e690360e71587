package com.telrelia.readerconfig.ui;

import java.text.MessageFormat;
import java.util.MissingResourceException;

/** The program's texts, from ReaderConfig.properties beside this class. */
public class ResourceBundle
{
    private static final java.util.ResourceBundle TEXTS =
        java.util.ResourceBundle.getBundle("com.telrelia.readerconfig.ui.ReaderConfig");

    /**
     * The text of key, with args put in its {0}, {1}... places. A key with no text is returned as
     * it is.
     */
    public static String translate(String key, Object... args)
    {
        try {
            String text = TEXTS.getString(key);
            return (args.length == 0) ? text : MessageFormat.format(text, args);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}

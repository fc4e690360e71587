package com.telrelia.readerconfig.ui;

import java.awt.Font;
import java.net.URL;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** Starts the reader configuration wizard. */
public class ReaderConfigUI
{
    public static void main(String[] args)
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new WizardFrame().setVisible(true);
            }
        });
    }

    /** An icon from the images folder beside this class; null when there is no such image. */
    public static ImageIcon createImageIcon(String name)
    {
        return createImageIcon(name, "");
    }

    public static ImageIcon createImageIcon(String name, String description)
    {
        URL url = ReaderConfigUI.class.getResource("images/" + name);
        return (url == null) ? null : new ImageIcon(url, description);
    }

    public static JLabel createBoldLabel(String text)
    {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    /** True when the program runs with a Japanese locale, whose readers report their type in J. */
    public static boolean isJapan()
    {
        return Locale.JAPAN.getCountry().equals(Locale.getDefault().getCountry());
    }
}

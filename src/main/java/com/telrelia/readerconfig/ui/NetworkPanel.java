/*
 * Holds both reader types' network forms on a card layout and shows the one that fits each loaded
 * reader, M250 for an M250Reader and M200 for any other, handing the reader to that form alone.
 */
package com.telrelia.readerconfig.ui;

import com.telrelia.readerconfig.reader.M250Reader;
import com.telrelia.readerconfig.reader.NetworkReader;

import java.awt.CardLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** The network tab: the M200 settings or the M250 settings, as the loaded reader needs. */
public class NetworkPanel extends JPanel
{
    private CardLayout _cards = new CardLayout();
    private M200NetworkPanel _m200;
    private M250NetworkPanel _m250;
    /**
     * The card on view; setEnabled passes its state only to this one, and before any load it is
     * the M200 form.
     */
    private JComponent _shown;

    public NetworkPanel(ReaderPanel panel)
    {
        setLayout(_cards);
        setOpaque(false);
        _m200 = new M200NetworkPanel(panel);
        _m250 = new M250NetworkPanel(panel);
        add(_m200, "M200");
        add(_m250, "M250");
        _shown = _m200;
    }

    public void loadSettings(NetworkReader reader)
    {
        if (reader instanceof M250Reader) {
            _shown = _m250;
            _cards.show(this, "M250");
            _m250.loadSettings(reader);
        } else {
            _shown = _m200;
            _cards.show(this, "M200");
            _m200.loadSettings(reader);
        }
    }

    public void clearSettings()
    {
        // Both forms are cleared, whichever is showing.
        _m200.clearSettings();
        _m250.clearSettings();
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        _shown.setEnabled(enabled);
    }
}

/*
 * Builds the program's one window and drives page navigation. Pages are registered by id in a card
 * layout, and showPanel moves between them: it calls exitingPanel on the old page, swaps the title
 * and card, recomputes the buttons, then calls showingPanel on the new page. Next looks up the
 * current page's next id and stamps the current id onto the new page as its back id, so Back
 * retraces the path taken. Closing the window and Finish both run finish, which calls exiting on
 * every page in the order they were added and then ends the process.
 */
package com.telrelia.readerconfig.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * The wizard window: the current page under its title, and a status line, a progress bar and
 * Back, Next and Finish under it. Pages are shown by id.
 */
public class WizardFrame extends JFrame implements ActionListener
{
    /**
     * Set by the constructor, so getFrame returns null until a WizardFrame is built.
     */
    private static WizardFrame _frame;

    private Map<String, WizardPanel> _panels = new LinkedHashMap<String, WizardPanel>();
    private WizardPanel _current;
    private CardLayout _cards = new CardLayout();
    private JPanel _pages = new JPanel(_cards);
    private JLabel _title = new JLabel();
    private JLabel _status = new JLabel(" ");
    private JProgressBar _progress = new JProgressBar(0, 100);
    private JButton _back = new JButton(ResourceBundle.translate("Reader.back"));
    private JButton _next = new JButton(ResourceBundle.translate("Reader.next"));
    private JButton _finish = new JButton(ResourceBundle.translate("Reader.finish"));
    /**
     * The wizard-wide switch set by setEnabled; setNextEnabled ANDs a page's request with it, so a
     * page cannot turn Next on while the wizard is disabled.
     */
    private boolean _enabled = true;

    public WizardFrame()
    {
        super(ResourceBundle.translate("Reader.title"));
        _frame = this;
        // The close box does nothing by itself and is routed to finish, so pages still get exiting
        // before the process ends.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                finish();
            }
        });

        // Replaces the plain label made by the field initializer with a bold one, padded 8 pixels
        // on each side.
        _title = ReaderConfigUI.createBoldLabel(" ");
        _title.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JPanel bottom = new JPanel(new BorderLayout(8, 0));
        bottom.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton button : new JButton[] { _back, _next, _finish }) {
            button.addActionListener(this);
            buttons.add(button);
        }
        // Hidden until a setProgress call shows it.
        _progress.setVisible(false);
        bottom.add(_status, BorderLayout.WEST);
        bottom.add(_progress, BorderLayout.CENTER);
        bottom.add(buttons, BorderLayout.EAST);
        getContentPane().add(_title, BorderLayout.NORTH);
        getContentPane().add(_pages, BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);

        addPanel(new SelectConnectionPanel());
        addPanel(new SerialPortPanel(this));
        addPanel(new NetworkReaderPanel(this));
        // A page must be shown before setEnabled is called, because setEnabled reads _current.
        showPanel(SelectConnectionPanel.ID);
        setSize(720, 640);
        setLocationRelativeTo(null);
    }

    /** The wizard window, the owner of the program's dialogs. */
    public static JFrame getFrame()
    {
        return _frame;
    }

    public void setStatus(String status)
    {
        // A null or empty status shows as one space, the same text the label starts with.
        _status.setText((status == null || status.length() == 0) ? " " : status);
    }

    /** Shows the progress bar running while busy, hides it otherwise. */
    public void setProgress(boolean busy)
    {
        _progress.setIndeterminate(busy);
        _progress.setVisible(busy);
    }

    /** Shows how far a transfer has come; a negative percent shows it running without an end. */
    public void setProgress(int percent)
    {
        _progress.setVisible(true);
        _progress.setIndeterminate(percent < 0);
        // For example, -1 runs the bar with no end at value 0, and 40 shows 40 of the 0 to 100
        // range.
        _progress.setValue(Math.max(percent, 0));
    }

    public void setNextEnabled(boolean enabled)
    {
        _next.setEnabled(enabled && _enabled);
    }

    /** Enables or disables the wizard's buttons; the page stays usable. */
    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
        // Back is on only where a back id was recorded, so the first page, never reached by Next,
        // has no Back.
        _back.setEnabled(enabled && _current.getBackId() != null);
        _next.setEnabled(enabled && _current.isNextEnabled());
        _finish.setEnabled(enabled && _current.isFinishEnabled());
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == _back) {
            showPanel(_current.getBackId());
        } else if (e.getSource() == _next) {
            WizardPanel next = _panels.get(_current.getNextId());
            // The back id is stamped at each Next, so a page reachable from two pages goes back to
            // whichever one led to it.
            next.setBackId(_current.getId());
            // A reader chosen on the serial page is handed to the page that configures it.
            if (_current instanceof SerialPortPanel && next instanceof NetworkReaderPanel) {
                ((NetworkReaderPanel)next).setReader(((SerialPortPanel)_current).getReader());
            }
            showPanel(next.getId());
        } else {
            // Any other source is Finish.
            finish();
        }
    }

    private void addPanel(WizardPanel panel)
    {
        // The LinkedHashMap keeps pages in the order they were added, which is the order finish
        // calls exiting; a repeated id replaces the earlier page in the map.
        _panels.put(panel.getId(), panel);
        _pages.add(panel, panel.getId());
    }

    private void showPanel(String id)
    {
        if (_current != null) {
            _current.exitingPanel();
        }
        _current = _panels.get(id);
        _title.setText(_current.getTitle());
        _cards.show(_pages, id);
        // Buttons are reset from the new page's state before its showingPanel hook runs, so the
        // hook can still change them, for example through setNextEnabled.
        setEnabled(true);
        _current.showingPanel();
    }

    private void finish()
    {
        for (WizardPanel panel : _panels.values()) {
            panel.exiting();
        }
        dispose();
        // Exits the whole JVM after the window is disposed.
        System.exit(0);
    }
}

/*
 * Builds a dialog whose root panel keeps OK and Cancel at the bottom and puts subclass content in
 * the centre. Buttons, Enter and the close box all go through ok() or cancel(), which record the
 * outcome and dispose the dialog, so an overriding ok() can keep it open by not calling
 * super.ok().
 */
package com.telrelia.readerconfig.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A dialog with OK and Cancel under its content. ok() and cancel() close it; subclasses may
 * check their content first. isOk() tells how it was closed.
 */
public class RFDialog extends JDialog implements ActionListener
{
    private JPanel _root = new JPanel(new BorderLayout());
    private JButton _ok = new JButton("OK");
    private JButton _cancel = new JButton("Cancel");
    private boolean _isOk;

    public RFDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(_ok);
        buttons.add(_cancel);
        _ok.addActionListener(this);
        _cancel.addActionListener(this);
        _root.add(buttons, BorderLayout.SOUTH);
        // The root is installed through the superclass, since this class's setContentPane only
        // fills the centre.
        super.setContentPane(_root);
        getRootPane().setDefaultButton(_ok);
        // Closing the window does nothing by itself; the listener below turns it into cancel(), so
        // isOk() then reads false.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
    }

    /** Puts the content above the OK and Cancel buttons. */
    public void setContentPane(Container content)
    {
        _root.add(content, BorderLayout.CENTER);
    }

    public void center(Frame frame)
    {
        setLocationRelativeTo(frame);
    }

    public void enableOk(boolean enabled)
    {
        _ok.setEnabled(enabled);
    }

    public boolean isOk()
    {
        return _isOk;
    }

    public void ok()
    {
        // Set before dispose so a caller woken from a modal setVisible already sees the result.
        _isOk = true;
        dispose();
    }

    public void cancel()
    {
        _isOk = false;
        dispose();
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == _ok) {
            ok();
        } else {
            cancel();
        }
    }
}

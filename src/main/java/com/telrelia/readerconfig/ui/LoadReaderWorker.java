package com.telrelia.readerconfig.ui;

import com.telrelia.readerconfig.reader.ConnectionInUseException;
import com.telrelia.readerconfig.reader.LoginException;
import com.telrelia.readerconfig.reader.Reader;
import com.telrelia.readerconfig.reader.ReaderException;
import com.telrelia.readerconfig.reader.ReloadException;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Loads a reader's settings on a worker thread and reports the outcome to its page on the event
 * thread. A reader that refuses the credentials asks the user for others and is tried again; a
 * reader that reboots to take new settings, or is busy with another client, is tried again after
 * a pause. Once interrupted, the worker reports nothing.
 */
public class LoadReaderWorker implements Runnable
{
    // Tries left when the reader is busy with another client, and the pause between them.
    private static final int IN_USE_RETRIES = 3;
    private static final long IN_USE_PAUSE = 3000L;

    private WizardFrame _frame;
    private ReaderPanel _panel;
    private Reader _reader;
    private volatile boolean _interrupted;
    private volatile Thread _thread;

    public LoadReaderWorker(WizardFrame frame, ReaderPanel panel, Reader reader)
    {
        _frame = frame;
        _panel = panel;
        _reader = reader;
    }

    public Reader getReader()
    {
        return _reader;
    }

    /** Stops the load; its outcome is no longer reported. */
    public void interrupt()
    {
        _interrupted = true;
        Thread thread = _thread;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void run()
    {
        _thread = Thread.currentThread();
        String userId = _reader.getUserId();
        String password = _reader.getPassword();
        String error = null;
        int inUseRetries = IN_USE_RETRIES;

        while (error == null && !_interrupted) {
            try {
                _panel.setStatus(ResourceBundle.translate("Reader.loadingSettings", _reader.getDevice()));
                _reader.load(userId, password);
                break;
            } catch (LoginException e) {
                String[] credentials = askCredentials(userId);
                if (credentials == null) {
                    error = "";
                } else {
                    userId = credentials[0];
                    password = credentials[1];
                }
            } catch (ReloadException e) {
                // The reader reboots to take settings the load wrote: load it again once it is back.
                pause(_reader.getRebootDelay());
            } catch (ConnectionInUseException e) {
                if (inUseRetries-- > 0) {
                    pause(IN_USE_PAUSE);
                } else {
                    error = e.getMessage();
                }
            } catch (ReaderException e) {
                error = e.getMessage();
            } catch (RuntimeException e) {
                // A reply the reader classes could not read still ends the load with a message.
                error = e.toString();
            }
        }

        final String errorMsg = error;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!_interrupted) {
                    _panel.setStatus("");
                    if (errorMsg == null) {
                        _panel.loadReaderSuccess(LoadReaderWorker.this);
                    } else {
                        _panel.loadReaderFail(LoadReaderWorker.this, errorMsg);
                    }
                }
            }
        });
    }

    /** Asks for a user id and password on the event thread; null when the user cancels. */
    private String[] askCredentials(final String userId)
    {
        final String[] credentials = new String[2];
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    JTextField user = new JTextField(userId, 14);
                    JPasswordField password = new JPasswordField(14);
                    JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
                    fields.add(new JLabel(ResourceBundle.translate("Reader.userId")));
                    fields.add(user);
                    fields.add(new JLabel(ResourceBundle.translate("Reader.password")));
                    fields.add(password);
                    Object[] message = { ResourceBundle.translate("Reader.login") + " (" + _reader.getDevice() + ")", fields };
                    if (JOptionPane.showConfirmDialog(_frame, message, _frame.getTitle(),
                            JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                        credentials[0] = user.getText().trim();
                        credentials[1] = new String(password.getPassword());
                    }
                }
            });
        } catch (Exception e) {
            return null;
        }
        return (credentials[0] == null) ? null : credentials;
    }

    private void pause(long milliseconds)
    {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            _interrupted = true;
        }
    }
}

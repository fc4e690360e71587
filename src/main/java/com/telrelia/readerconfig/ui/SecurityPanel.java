/*
 * Shows and edits the login settings of a network reader: an enable checkbox, a user id, and a
 * password entered twice. loadSettings must run before the update button is used, because it
 * stores the reader, fills the fields and keeps the reader's current password. The checkbox
 * toggles the credential fields. The update button checks that both password fields match, then
 * hands the user id and password to a SaveSecurityWorker on a new thread. Once a reader is loaded,
 * setEnabled also limits every control to readers that report login support.
 */
package com.telrelia.readerconfig.ui;

import com.telrelia.readerconfig.reader.NetworkReader;
import com.telrelia.readerconfig.reader.Reader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Displays the network security configuration panel of the application. Provides access
 * to set the user name and password for a network reader. 
 *
 */

public class SecurityPanel extends SettingsPanel implements ActionListener
{
    private JLabel _readerDevice;

    private ReaderPanel _readerPanel;
    private NetworkReader _reader;
    private JCheckBox _enableSecurity;
    private JTextField _userId;
    private PasswordField _password;
    private PasswordField _confirmPassword;
    /**
     * Password read from the reader at load time, or an empty string when it had none. It is sent
     * back unchanged when the password field was not edited.
     */
    private String _existingPassword;
    private JButton _update;

    public SecurityPanel(ReaderPanel panel)
    {
        setOpaque(false);
        setBorder(new EmptyBorder(20, 20, 20, 20));

        _readerPanel = panel;
        _readerDevice = new JLabel(ResourceBundle.translate("Reader.nonSelected"));

        _enableSecurity = new JCheckBox();
        _enableSecurity.setOpaque(false);

        _userId = new JTextField(14);
        _password = new PasswordField(14);
        _confirmPassword = new PasswordField(14);

        _enableSecurity.addActionListener(this);

        // Layout order is a spacer, the device label spanning the row with no gap after it,
        // another spacer, then the security section and the update button.
        addRow(5);
        addRow(_readerDevice, true, true);
        addRow(5);

        addSeparator(ResourceBundle.translate("Reader.securitySettings"));

        addRow(ResourceBundle.translate("Reader.enableSecurity"), _enableSecurity);
        addRow(ResourceBundle.translate("Reader.userId"), _userId);
        addRow(ResourceBundle.translate("Reader.password"), _password);
        addRow(ResourceBundle.translate("Reader.confirmPassword"), _confirmPassword);

        addRow(5);

        _update = new JButton(ResourceBundle.translate("Reader.updateNetwork"), ReaderConfigUI.createImageIcon("save.png", ""));
        _update.setOpaque(false);
        _update.addActionListener(this);
        addRow(new JLabel(""), _update, false);
    }

    public void loadSettings(Reader reader)
    {
        // Requires a NetworkReader; any other Reader fails this cast.
        _reader = (NetworkReader)reader;

        if (_reader.getModel() != null) {
            _readerDevice.setText(ResourceBundle.translate("Reader.current", _reader.getDevice(), _reader.getModel()));
        } else {
            _readerDevice.setText(ResourceBundle.translate("Reader.currentNoModel", _reader.getDevice()));
        }

        _enableSecurity.setSelected(_reader.loginEnabled());

        _userId.setText(_reader.getUserId());
        _existingPassword = _reader.getPassword();
        // Both password fields get the same hasValue flag: false when the reader returned no
        // password, true otherwise.
        if (_existingPassword == null) {
            // Indicates no existing password
            _existingPassword = "";
            _password.setHasValue(false);
            _confirmPassword.setHasValue(false);
        } else {
            _password.setHasValue(true);
            _confirmPassword.setHasValue(true);
        }
        
        // Re-applies enablement against the newly loaded reader and the checkbox state just set.
        setEnabled(true);
    }

    public void clearSettings()
    {
        _readerDevice.setText(ResourceBundle.translate("Reader.nonSelected"));
        _enableSecurity.setSelected(false);
        _userId.setText("");
        _password.setText("");
        _confirmPassword.setText("");
    }

    public void setEnabled(boolean enabled)
    {
        // Before any reader is loaded, login support cannot be queried, so only the enabled flag
        // and the checkbox state decide.
        if (_reader == null) {
            _enableSecurity.setEnabled(enabled);
            _userId.setEnabled(enabled && _enableSecurity.isSelected());
            _password.setEnabled(enabled && _enableSecurity.isSelected());
            _confirmPassword.setEnabled(enabled && _enableSecurity.isSelected());
            _update.setEnabled(enabled);
        } else {
            _enableSecurity.setEnabled(enabled && _reader.supportsLogin());
            _userId.setEnabled(enabled && _enableSecurity.isSelected() && _reader.supportsLogin());
            _password.setEnabled(enabled && _enableSecurity.isSelected() && _reader.supportsLogin());
            _confirmPassword.setEnabled(enabled && _enableSecurity.isSelected() && _reader.supportsLogin());
            _update.setEnabled(enabled && _reader.supportsLogin());
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        // Toggling the checkbox only changes which fields are editable; nothing is saved until the
        // update button is pressed.
        if (e.getSource() == _enableSecurity) {
            _userId.setEnabled(_enableSecurity.isSelected());
            _password.setEnabled(_enableSecurity.isSelected());
            _confirmPassword.setEnabled(_enableSecurity.isSelected());
        } else {
            String errMsg = null;
            String userId = null;
            String password = null;

            if (_enableSecurity.isSelected()) {
                userId = _userId.getText().trim();

                // An unedited password field sends the stored password rather than the field text.
                if (_password.hasValueChanged()) {
                    password = _password.getText().trim();
                } else {
                    password = _existingPassword;
                }

                // Compares the raw contents of both fields, not the password chosen above; a
                // mismatch blocks the save.
                if (! Arrays.equals(_password.getPassword(), _confirmPassword.getPassword())) {
                    errMsg = ResourceBundle.translate("Reader.error.passwordmatch");
                }
            } else {
                // With security off, userId and password stay null when passed to the worker, and
                // the fields are blanked.
                _userId.setText("");
                _password.setText("");
                _confirmPassword.setText("");
            }

            // A mismatch shows an error dialog and returns focus to the password field without
            // starting a save.
            if (errMsg != null) {
                JOptionPane.showMessageDialog((JPanel)_readerPanel, errMsg, WizardFrame.getFrame().getTitle(),
                        JOptionPane.ERROR_MESSAGE);
                _password.requestFocus();

            } else {
                // The save runs off the event thread and receives the reader stored by
                // loadSettings.
                new Thread(new SaveSecurityWorker(_readerPanel, _reader, userId, password)).start();
            }
        }
    }
}

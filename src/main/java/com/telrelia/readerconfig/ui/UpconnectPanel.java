/*
 * Shows a loaded reader's upconnect settings, choosing by reader type between the M200 form and,
 * for an M250, a table of upconnects sorted by id with Create, Change and Delete. Create and
 * Change open a modal UpconnectDialog and hand its result to a SaveUpconnectSettingsWorker thread;
 * Delete calls the reader on a thread and reloads the table on the event thread. While the tab
 * shows, a Swing timer polls each listed upconnect's status on a background thread and merges the
 * replies into a map that the last column reads.
 */
package com.telrelia.readerconfig.ui;

import com.telrelia.readerconfig.reader.M250Reader;
import com.telrelia.readerconfig.reader.NetworkReader;
import com.telrelia.readerconfig.reader.ReaderException;
import com.telrelia.readerconfig.reader.UpconnectSettings;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The upconnect tab: the single upconnect of an M200, or the list of upconnects of an M250 with
 * create, change and delete, whose status is refreshed while the tab shows.
 */
public class UpconnectPanel extends JPanel implements ActionListener, ListSelectionListener
{
    private CardLayout _cards = new CardLayout();
    private ReaderPanel _readerPanel;
    private M200UpconnectPanel _m200;
    /**
     * Set by loading an M250 and set to null by loading any other reader; the buttons, the polling
     * and the status replies all check it.
     */
    private M250Reader _reader;
    private UpconnectTableModel _model = new UpconnectTableModel();
    private RFTable _table = new RFTable(_model);
    private JButton _create = new JButton(ResourceBundle.translate("Reader.upconnectCreate"));
    private JButton _change = new JButton(ResourceBundle.translate("Reader.upconnectChange"));
    private JButton _delete = new JButton(ResourceBundle.translate("Reader.upconnectDelete"));
    // Status of each upconnect by id, as the reader last reported it.
    private Map<String, String> _status = new HashMap<String, String>();
    /**
     * Fires every 5 seconds on the event thread after a 1-second first delay; actionPerformed
     * tells its ticks from button clicks by source.
     */
    private Timer _statusTimer = new Timer(5000, this);

    public UpconnectPanel(ReaderPanel panel)
    {
        setLayout(_cards);
        setOpaque(false);
        _readerPanel = panel;
        _m200 = new M200UpconnectPanel(panel);

        JPanel list = new JPanel(new BorderLayout());
        list.setOpaque(false);
        _table.setVisibleRowCount(6);
        _table.getSelectionModel().addListSelectionListener(this);
        list.add(new JScrollPane(_table), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.setOpaque(false);
        for (JButton button : new JButton[] { _create, _change, _delete }) {
            button.addActionListener(this);
            buttons.add(button);
        }
        list.add(buttons, BorderLayout.SOUTH);

        add(_m200, "M200");
        add(list, "M250");
        _statusTimer.setInitialDelay(1000);
    }

    public void loadSettings(NetworkReader reader)
    {
        // Rows and old statuses are emptied first, so an M200 load leaves no M250 rows behind.
        _model.clear();
        _status.clear();
        if (reader instanceof M250Reader) {
            _reader = (M250Reader)reader;
            List<UpconnectSettings> upconnects = _reader.getUpconnectSettingsList();
            if (upconnects != null) {
                UpconnectSettings[] sorted = upconnects.toArray(new UpconnectSettings[upconnects.size()]);
                // Ids compare as strings, so u10 sorts before u2.
                Arrays.sort(sorted, (a, b) -> a.getId().compareTo(b.getId()));
                for (UpconnectSettings settings : sorted) {
                    _model.add(settings);
                }
            }
            _cards.show(this, "M250");
        } else {
            _reader = null;
            _m200.loadSettings(reader);
            _cards.show(this, "M200");
        }
        // Re-enabling also recomputes which buttons apply to the reader just loaded.
        setEnabled(true);
    }

    public void clearSettings()
    {
        _m200.clearSettings();
        _model.clear();
        _status.clear();
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        _m200.setEnabled(enabled);
        // Change and Delete act on the selected row, so they need one; Create needs an M250
        // loaded. With an M250 loaded and no row selected, only Create and the table are enabled.
        boolean selected = _table.getSelectedRow() != -1;
        _table.setEnabled(enabled);
        _create.setEnabled(enabled && _reader != null);
        _change.setEnabled(enabled && _reader != null && selected);
        _delete.setEnabled(enabled && _reader != null && selected);
    }

    /** The status of an M250's upconnects is polled while this tab is the one showing. */
    public void showing(boolean isShowing)
    {
        // After an M200 load _reader is null, so showing the tab stops the timer instead of
        // starting it.
        if (isShowing && _reader != null) {
            _statusTimer.start();
        } else {
            _statusTimer.stop();
        }
    }

    public void valueChanged(ListSelectionEvent e)
    {
        // Re-applies the current enabled state so Change and Delete follow the selection.
        setEnabled(isEnabled());
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == _statusTimer) {
            refreshStatus();
        } else if (e.getSource() == _create) {
            // A new upconnect starts enabled on port 6503 with the first free uN id and is marked
            // new; hasPassword false gives it empty password fields.
            UpconnectSettings settings = new UpconnectSettings();
            settings.setId(nextId());
            settings.setNew(true);
            settings.setEnabled(true);
            settings.setPort(6503);
            edit(settings, false);
        } else if (e.getSource() == _change) {
            edit((UpconnectSettings)_model.get(_table.getSelectedRow()), true);
        } else if (e.getSource() == _delete) {
            delete((UpconnectSettings)_model.get(_table.getSelectedRow()));
        }
    }

    /** Asks the reader for the status of each upconnect, off the event thread. */
    private void refreshStatus()
    {
        // The reader and the ids are captured on the event thread so the background thread never
        // reads the model.
        final M250Reader reader = _reader;
        final List<String> ids = new ArrayList<String>();
        for (int i = 0; i < _model.size(); i++) {
            ids.add(((UpconnectSettings)_model.get(i)).getId());
        }
        new Thread() {
            public void run() {
                final Map<String, String> status = new HashMap<String, String>();
                try {
                    // A failure ends the loop, but statuses gathered before it are still merged
                    // below.
                    for (String id : ids) {
                        Properties p = reader.getUpconnectStatus(id);
                        // Each status is the reply's status and desc joined by a space, either
                        // empty when absent; an id never answered reads null in the status column.
                        status.put(id, p.getProperty("status", "") + " " + p.getProperty("desc", ""));
                    }
                } catch (ReaderException e) {
                    // The last status shown stays.
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Replies for a reader that is no longer the loaded one are dropped.
                        if (reader == _reader) {
                            _status.putAll(status);
                            // A full data change repaints the status cell of every row.
                            _model.fireTableDataChanged();
                        }
                    }
                });
            }
        }.start();
    }

    private void edit(UpconnectSettings settings, boolean hasPassword)
    {
        UpconnectDialog dialog = new UpconnectDialog(settings, hasPassword);
        // The dialog is modal, so this returns only once ok() or cancel() has closed it.
        dialog.setVisible(true);
        if (dialog.isOk()) {
            // The reader is loaded again after the save, so the list shows what it now holds.
            _reader.setDoVerify(true);
            // The worker is told whether the user typed into the password field.
            new Thread(new SaveUpconnectSettingsWorker(_readerPanel, _reader, dialog.getSettings(),
                dialog._password.hasValueChanged())).start();
        }
    }

    private void delete(final UpconnectSettings settings)
    {
        if (JOptionPane.showConfirmDialog(this, ResourceBundle.translate("Reader.upconnectDeleteAsk", settings.getId()),
                WizardFrame.getFrame().getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        // Captured so the thread and the reload act on the reader the user deleted from.
        final M250Reader reader = _reader;
        new Thread() {
            public void run() {
                String error = null;
                try {
                    reader.deleteUpconnectSettings(settings.getId());
                    // The entry also leaves the reader's own list, since loadSettings below
                    // rebuilds the table, and clears the statuses, from that list.
                    reader.getUpconnectSettingsList().remove(settings);
                } catch (ReaderException e) {
                    error = e.getMessage();
                }
                final String errMsg = error;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (errMsg == null) {
                            loadSettings(reader);
                        } else {
                            JOptionPane.showMessageDialog(UpconnectPanel.this, errMsg, WizardFrame.getFrame().getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
            }
        }.start();
    }

    /** The first id of the form uN that no listed upconnect has. */
    private String nextId()
    {
        // Counts up from u0 and returns the first unused id: with u0 and u2 listed, u0 is taken
        // and u1 is returned.
        for (int n = 0; ; n++) {
            boolean taken = false;
            for (int i = 0; i < _model.size(); i++) {
                taken |= ("u" + n).equals(((UpconnectSettings)_model.get(i)).getId());
            }
            if (!taken) {
                return "u" + n;
            }
        }
    }

    private static String column(String key)
    {
        // Form labels double as column headers once their colon is removed, so a label such as
        // Name: becomes Name.
        return ResourceBundle.translate(key).replace(":", "");
    }

    class UpconnectTableModel extends RFTableModel
    {
        public UpconnectTableModel()
        {
            super(new String[] { column("Reader.upconnectIdColumn"), column("Reader.enabled2"), column("Reader.upconnectAddress"),
                column("Reader.upconnectPort"), column("Reader.upconnectId"), column("Reader.upconnectStatus") });
        }

        /**
         * Columns follow the header order above; column 5 and any higher index show the polled
         * status.
         */
        public Object getValueAt(int row, int col)
        {
            UpconnectSettings settings = (UpconnectSettings)get(row);
            switch (col) {
                case 0: return settings.getId();
                case 1: return ResourceBundle.translate(settings.isEnabled() ? "Reader.yes" : "Reader.no");
                case 2: return settings.getHostname();
                case 3: return Integer.valueOf(settings.getPort());
                case 4: return settings.getConnectId();
                default: return _status.get(settings.getId());
            }
        }
    }

    /** Edits one M250 upconnect; OK checks the fields as the M200 upconnect tab does. */
    class UpconnectDialog extends RFDialog
    {
        /**
         * The object the dialog was opened on; getSettings writes into it, so for Change that is
         * the very row object the table holds.
         */
        private UpconnectSettings _settings;
        private JCheckBox _enabled = new JCheckBox();
        /**
         * Takes digits and dots only, at most 15; ok() checks the dotted form.
         */
        private IPAddressField _hostname = new IPAddressField();
        private Spinner _port = new Spinner(6503, 1, 65535, 1);
        /**
         * The connect id is capped at 15 characters.
         */
        private JTextField _connectId = new JTextField(new LimitDocument(15), "", 14);
        private PasswordField _password = new PasswordField(14);
        private PasswordField _confirmPassword = new PasswordField(14);

        public UpconnectDialog(UpconnectSettings settings, boolean hasPassword)
        {
            super(WizardFrame.getFrame(), ResourceBundle.translate("Reader.upconnectSettings") + " " + settings.getId(), true);
            _settings = settings;
            SettingsPanel fields = new SettingsPanel();
            fields.addRow(ResourceBundle.translate("Reader.enableUpconnect"), _enabled);
            fields.addRow(ResourceBundle.translate("Reader.upconnectAddress"), _hostname);
            fields.addRow(ResourceBundle.translate("Reader.upconnectPort"), _port);
            fields.addRow(ResourceBundle.translate("Reader.upconnectId"), _connectId);
            fields.addRow(ResourceBundle.translate("Reader.upconnectPassword"), _password);
            fields.addRow(ResourceBundle.translate("Reader.upconnectConfirmPassword"), _confirmPassword);
            setContentPane(fields);
            _enabled.setSelected(settings.isEnabled());
            _hostname.setText(settings.getHostname());
            _port.setIntValue(settings.getPort());
            _connectId.setText(settings.getConnectId());
            // Both password fields show the same mask or are both empty, so an untouched pair
            // passes the match check in ok().
            _password.setHasValue(hasPassword);
            _confirmPassword.setHasValue(hasPassword);
            pack();
            center(WizardFrame.getFrame());
        }

        /**
         * Checks address, connect id and password match in that order; only the first failure is
         * shown, its field takes the focus and the dialog stays open. A blank address fails before
         * anything else is looked at.
         */
        public void ok()
        {
            String errMsg = null;
            JComponent focusField = null;
            if (!IPAddressField.isValid(_hostname.getText())) {
                errMsg = ResourceBundle.translate("Reader.addressError");
                focusField = _hostname;
            } else if (_connectId.getText().trim().length() == 0) {
                errMsg = ResourceBundle.translate("Reader.upconnectInvalidId");
                focusField = _connectId;
            } else if (!Arrays.equals(_password.getPassword(), _confirmPassword.getPassword())) {
                errMsg = ResourceBundle.translate("Reader.error.passwordmatch");
                focusField = _password;
            }
            if (errMsg != null) {
                JOptionPane.showMessageDialog(this, errMsg, WizardFrame.getFrame().getTitle(), JOptionPane.ERROR_MESSAGE);
                focusField.requestFocus();
            } else {
                super.ok();
            }
        }

        public UpconnectSettings getSettings()
        {
            // Read after the dialog closed with OK; the fields are not checked again here.
            _settings.setEnabled(_enabled.isSelected());
            _settings.setHostname(_hostname.getText());
            _settings.setPort(_port.getIntValue());
            _settings.setConnectId(_connectId.getText().trim());
            // A new upconnect always sends its password, empty when none was typed.
            if (_password.hasValueChanged() || _settings.isNew()) {
                // An existing upconnect whose password field was left untouched gets no
                // setPassword call.
                _settings.setPassword(_password.getText().trim());
            }
            return _settings;
        }
    }
}

/*
 * Shows and edits the network settings of an M250 reader in a tabbed Swing panel. The tabs are
 * general host and port settings, the wired interface eth0, and, only when the reader reports eth1
 * settings, the wireless interface and its list of wireless networks. loadSettings fills every tab
 * from the reader. The update button runs actionPerformed, which validates the tabs in display
 * order, copies their values back into the reader's InterfaceSettings objects and wireless list,
 * and hands the reader to a SaveReaderWorker on a new thread. While an interface tab is visible,
 * it polls the reader for live status on a background thread and posts the results back to the
 * event thread.
 */
package com.telrelia.readerconfig.ui;

import com.telrelia.readerconfig.reader.InterfaceSettings;
import com.telrelia.readerconfig.reader.M250Reader;
import com.telrelia.readerconfig.reader.NetworkReader;
import com.telrelia.readerconfig.reader.ReaderException;
import com.telrelia.readerconfig.reader.WirelessSettings;
import com.telrelia.readerconfig.utilities.IPAddress;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Reader settings panel used to configure M250 reader.
 *
 */
public class M250NetworkPanel extends JPanel implements ActionListener {
    /**
     * Tab order is fixed and other methods rely on the indexes: 0 general, 1 wired, and, only
     * after a load that found eth1 settings, 2 wireless interface and 3 wireless networks.
     */
    private JTabbedPane        _tabPanel;
    /**
     * Assigned only in loadSettings. saveSettings and actionPerformed dereference it, so they
     * depend on a load having happened first.
     */
    private M250Reader         _reader;
    /**
     * Passed to every SaveReaderWorker and used, cast to JPanel, as the parent of this panel's
     * dialogs.
     */
    private ReaderPanel        _readerPanel;

    // Fields visible on first page
    private JLabel             _readerDevice;
    /**
     * Its action handler is this class's actionPerformed, which validates and then saves.
     */
    private JButton            _update;
    
    // Tabs
    private GeneralSettingsPanel      _general;
    /**
     * Both the general tab and this tab read and write the same eth0 InterfaceSettings object.
     */
    private InterfaceSettingsPanel    _eth0;
    /**
     * Built up front but placed in the tab pane only by a load that finds eth1 settings.
     */
    private InterfaceSettingsPanel    _eth1;
    /**
     * Shares eth1's interface id for status polling and edits the reader's wireless network list.
     */
    private WirelessNetworksPanel     _wirelessNetworks;

    /**
     * Public constructor
     */
    public M250NetworkPanel(ReaderPanel rp) {
        // The header goes to NORTH, the tabs to CENTER and the update button to SOUTH.
        super(new BorderLayout());
        setOpaque(false);

        SettingsPanel top = new SettingsPanel();

        // Name a few things first
        _readerPanel = rp;
        // Shows the "no reader selected" text until loadSettings replaces it with the device and
        // model; clearSettings restores it.
        _readerDevice = new JLabel(ResourceBundle.translate("Reader.nonSelected"));
        _readerDevice.setOpaque(false);
        _readerDevice.setBorder(new EmptyBorder(8,14,0,0));
        top.addRow(_readerDevice, true, true);
        top.addRow(4);
        
        // Setup the panel
        top.addSeparator(ResourceBundle.translate("Reader.networkSettings"));
        // The header holds only the device line and the section separator.
        add(top, BorderLayout.NORTH);

        // Create the tabs
        _general = new GeneralSettingsPanel((JPanel) rp);
        // The ReaderPanel is cast to JPanel so each tab can use it as the parent of its error
        // dialogs; the cast assumes the concrete ReaderPanel is a JPanel.
        _eth0 = new InterfaceSettingsPanel((JPanel) rp);
        _eth1 = new InterfaceSettingsPanel((JPanel) rp);
        _wirelessNetworks = new WirelessNetworksPanel((JPanel) rp);
        
        // Create the update button that applies settings to reader.
        _update = new JButton(ResourceBundle.translate("Reader.updateNetwork"),
                              ReaderConfigUI.createImageIcon("save.png", ""));
        _update.setOpaque(false);
        _update.addActionListener(this);

        // Create the tabbed panel
        _tabPanel = new JTabbedPane();
        _tabPanel.setOpaque(false);
        _tabPanel.setPreferredSize(new Dimension(400,400));
        _tabPanel.add(ResourceBundle.translate("Reader.general"), _general);
        _tabPanel.add(ResourceBundle.translate("Reader.wiredInterface"), _eth0);
        add(_tabPanel, BorderLayout.CENTER);

        // Add the update button
        SettingsPanel bottom = new SettingsPanel();
        // The empty label fills the label column so the button lines up with the value column of
        // the rows above.
        bottom.addRow(new JLabel(""), _update, false);
        add(bottom, BorderLayout.SOUTH);
    }

    /**
     * Sets the settings.
     *
     * @param reader
     *            The M250 reader.
     */
    public void loadSettings(NetworkReader reader) {
        // Any NetworkReader that is not an M250Reader makes this cast throw ClassCastException
        // before any field is touched.
        _reader = (M250Reader) reader;

        // Set the base+general parameters
        InterfaceSettings is = _reader.getInterfaceSettings("eth0");
        // Picks between two message keys. With a model, the text names device and model; without
        // one, only the device is named.
        if( _reader.getModel() != null ) {
            _readerDevice.setText(ResourceBundle.translate("Reader.current", _reader.getDevice(), _reader.getModel())); 
        } else {
            _readerDevice.setText(ResourceBundle.translate("Reader.currentNoModel", _reader.getDevice())); 
        }
        // The general tab takes hostname, domain and ports from the eth0 settings. The wired tab
        // takes addresses and flags from the same object.
        _general.loadSettings(is);

        // Set the eth0 parameters
        _eth0.loadSettings(is);
        // setReader comes after loadSettings here because the wired tab's load reads only the
        // passed settings and does not need the reader.
        _eth0.setReader(_reader);

        // Grab the wireless settings
        is = _reader.getInterfaceSettings("eth1");
        // The presence of eth1 settings decides whether the two wireless tabs exist.
        if( is != null ) {
            _eth1.loadSettings(is);
            _eth1.setReader(_reader);
            // JTabbedPane moves a component that is already in the pane instead of adding it
            // twice. A repeated load with eth1 therefore leaves the tab count at four.
            _tabPanel.add(ResourceBundle.translate("Reader.wirelessInterface"), _eth1);
            _tabPanel.add(ResourceBundle.translate("Reader.wirelessNetworks"), _wirelessNetworks);
            // The reader must be set before loadSettings, because the networks tab fills its table
            // from the reader only when its reader is non-null.
            _wirelessNetworks.setReader(_reader);
            _wirelessNetworks.loadSettings(is);
        } else if( _tabPanel.getTabCount() == 4 ) {
            _tabPanel.removeTabAt(2);
            _tabPanel.removeTabAt(2);
        }
        // Re-enables every tab and the update button after a load. Each tab also recomputes which
        // of its own fields are editable.
        setEnabled(true);
    }

    /**
     * Clears the panel
     */
    public void clearSettings() {
        _readerDevice.setText(ResourceBundle.translate("Reader.nonSelected"));
        // The interface and network tabs also drop their reader and interface id. Status results
        // still in flight are then discarded instead of refilling the cleared labels.
        _general.clearSettings(); 
        _eth0.clearSettings();
        _eth1.clearSettings();
        _wirelessNetworks.clearSettings();
    }
    
    /**
     * Disables or enables the panel
     *
     * @param enabled
     *            the enabled status
     */
    public void setEnabled(boolean enabled) {

        // Set the enabled status of all panels
        _general.setEnabled(enabled);
        // Disabling an interface tab also blanks its status labels. They refill only at the next
        // status update.
        _eth0.setEnabled(enabled);
        _eth1.setEnabled(enabled);    
        _wirelessNetworks.setEnabled(enabled);

        
        _update.setEnabled(enabled);
    }

    /**
     * Updates the settings.
     */
    public void saveSettings() {
        // Both the General and eth0 panels write into the eth0 settings. The wireless status timers
        // are stopped so that no poll refreshes their state while the save is in progress.
        InterfaceSettings is = _reader.getInterfaceSettings("eth0");
        // The general tab writes hostname, domain and ports, and the wired tab writes the enabled
        // flag and addresses. The fields do not overlap, so neither call overwrites the other.
        _general.saveSettings(is);
        _eth0.saveSettings(is);
        is = _reader.getInterfaceSettings("eth1");
        if( is != null ) {
            // Eth1 is written only when the reader has it. This matches the tabs that loadSettings
            // shows.
            _eth1.saveSettings(is);
            _eth1.stopStatusUpdate();
            // Hands the whole network table, in priority order, plus the IDs of deleted networks
            // to the reader.
            _wirelessNetworks.saveSettings();
            _wirelessNetworks.stopStatusUpdate();
        }
        // Clears the reader's firmware-update flag as the last step, before the caller starts the
        // save worker.
        _reader.setFirmwareUpdate(false);
    }
    
    /**
     * Checks the tabs in display order and stops at the first failure. It selects that tab so the
     * field the failing check focused is on screen. The networks tab is not checked here; each
     * network is checked in its edit dialog instead.
     */
    private boolean isValidSettings( ) {
        
        // Validate the tabs
        if( !_general.isValidSettings() ) {
            _tabPanel.setSelectedIndex(0);
            return false;
        }
        if( !_eth0.isValidSettings() ) {
            _tabPanel.setSelectedIndex(1);
            return false;
        }
        // More than two tabs means the wireless tabs are present, so eth1 has been loaded and must
        // be checked too.
        if( _tabPanel.getTabCount() > 2 ){
            if( !_eth1.isValidSettings() ) {
                _tabPanel.setSelectedIndex(2);
                return false;
            }
        }
        
        return true;
    }
    
    private boolean checkScope( ) {
        // No scope check is performed
        return true;
    }
    
    /**
     * Update reader settings.
     *
     * @param evt
     *            The event.
     */
    public void actionPerformed(java.awt.event.ActionEvent evt) {

        // Check that all the settings are valid
        if( isValidSettings() ) {          

            // Set the verify mode
            _reader.setDoVerify(true);
            if( checkScope() ) {
                // Save the settings
                saveSettings();
                // saveSettings runs first so the worker finds the panel values already in the
                // reader object. The worker gets its own thread so the event thread stays free
                // while the reader is written.
                new Thread(new SaveReaderWorker(_readerPanel, _reader, 20000)).start();
            } else {
                String msg = ResourceBundle.translate("Reader.addressWarn");
                int option = JOptionPane.showOptionDialog((JPanel) _readerPanel, msg, WizardFrame.getFrame().getTitle(),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
                if (option == JOptionPane.OK_OPTION) {
                    saveSettings();
                    new Thread(new SaveReaderWorker(_readerPanel, _reader, 20000)).start();
                }                
            }
        }
    }

    /**
     * Misc General Settings panel within the M250 configuration.
     *
     */
    class GeneralSettingsPanel extends SettingsPanel 
    	implements ActionListener {
        /**
         * The hostname is trimmed on save, and an empty value passes validation.
         */
        private JTextField                 _hostname;
        private JTextField                 _domain;
        private Spinner                    _port;
        private Spinner                    _httpsPort;
        /**
         * When unticked, the HTTP port is saved as 0. When loading, a stored port of 0 is shown as
         * unticked.
         */
        private JCheckBox                  _enableHTTPPort;
        private JCheckBox                  _enableHTTPSPort;
        /**
         * The parent of the validation error dialogs.
         */
        private JPanel                     _parent;
        
        public GeneralSettingsPanel(JPanel parent) {
            _parent = parent;
            
            // Port controls
            _port = new Spinner(80,1,65535,1);
            _port.setColumns(4);
            _httpsPort = new Spinner(443,1,65535,1);
            _httpsPort.setColumns(4);
            _enableHTTPPort = new JCheckBox();
            _enableHTTPSPort = new JCheckBox();
            _enableHTTPPort.setOpaque(false);
            _enableHTTPSPort.setOpaque(false);
            // Both checkboxes report to this panel's actionPerformed, which enables or disables
            // the matching spinner.
            _enableHTTPPort.addActionListener(this);
            _enableHTTPSPort.addActionListener(this);
            
            // Hostname
            _hostname = new JTextField(16);
            _domain = new JTextField(16);
            
            // Init the panel
            setBorder(new EmptyBorder(10,10,5,5));
            addRow(new JLabel(ResourceBundle.translate("Reader.hostname")), _hostname, false);
            addRow(new JLabel(ResourceBundle.translate("Reader.domain")), _domain, false);
            
            // HTTP Port info
            JPanel p = new JPanel( new GridBagLayout() );
            p.setBorder(new EmptyBorder(0,0,0,0));
            p.setOpaque(false);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 1.0;   
            p.add(_enableHTTPPort,gbc);
            p.add(_port,gbc);            
            addRow(new JLabel(ResourceBundle.translate("Reader.httpPort")),p,false);
            
            p = new JPanel( new GridBagLayout() );
            p.setBorder(null);
            p.setOpaque(false);
            p.add(_enableHTTPSPort,gbc);
            p.add(_httpsPort,gbc);            
            addRow(new JLabel(ResourceBundle.translate("Reader.httpsPort")),p,false);
        }
        
        /**
         * Keeps each spinner's enabled state in step with its checkbox. If a port was stored as 0,
         * the spinner holds 0. Ticking the box then puts in the usual default, so a reader loaded
         * with HTTP off shows 80 once HTTP is ticked.
         */
        public void actionPerformed(ActionEvent e) {
            if( e.getSource() == _enableHTTPPort ) {
                _port.setEnabled( _enableHTTPPort.isSelected() );
                if( _enableHTTPPort.isSelected() && _port.getIntValue() == 0 ) {
                    _port.setIntValue(80);
                }
            }
            else if( e.getSource() == _enableHTTPSPort ) {
                _httpsPort.setEnabled( _enableHTTPSPort.isSelected() );
                if( _enableHTTPSPort.isSelected() && _httpsPort.getIntValue() == 0 ) {
                    _httpsPort.setIntValue(443);
                }
            }
        }

        /**
         * Disables or enables all components in the interface panel.
         *
         * @param enabled
         *            the enabled status
         */
        public void setEnabled(boolean enabled) {
            _hostname.setEnabled(enabled);
            _domain.setEnabled(enabled);
            _port.setEnabled(enabled && _enableHTTPPort.isSelected());
            _httpsPort.setEnabled(enabled && _enableHTTPSPort.isSelected());
            _enableHTTPPort.setEnabled(enabled);
            _enableHTTPSPort.setEnabled(enabled);
        }

        /**
         * Clears the settings
         */
        public void clearSettings() {
            // Only the two text fields are blanked. Port values and checkbox states keep their
            // last loaded values until the next load.
            _hostname.setText("");
            _domain.setText("");
        }
        
        /**
         * Sets the interface settings to be configured.
         *
         * @param is
         *            The interface settings.
         */
        public void loadSettings(InterfaceSettings is) {
            
            // General Tab
            _hostname.setText(is.getHostname());
            // The domain is shown as stored and saved untrimmed, unlike the hostname.
            _domain.setText(is.getDomain());
            _port.setIntValue(is.getPort());
            _httpsPort.setIntValue(is.getHTTPSPort());
            // A stored port of 0 means the port is off. Example: port 80 and HTTPS port 0 leave
            // HTTP ticked and HTTPS unticked, with the HTTPS spinner greyed.
            _enableHTTPPort.setSelected( is.getPort() != 0 );
            _enableHTTPSPort.setSelected( is.getHTTPSPort() != 0 );
            setEnabled(true);
        }

        /**
         * Updates the settings.
         */
        public void saveSettings(InterfaceSettings is) {
            
            // The hostname is trimmed before it is stored, which matches the trimmed value that
            // validation checked.
            is.setHostname(_hostname.getText().trim());
            is.setDomain(_domain.getText());
            // An unticked port is written as 0, whatever the spinner shows. loadSettings reads
            // that 0 back as disabled.
            is.setPort(_enableHTTPPort.isSelected() ? _port.getIntValue() : 0);
            is.setHTTPSPort(_enableHTTPSPort.isSelected() ? _httpsPort.getIntValue() : 0);
        }

        /**
         * Validates the settings.
         *
         * @return True if valid, false otherwise.
         */        
        public boolean isValidSettings() {

            // Check the hostname
            String hostname = _hostname.getText().trim();
            // An empty hostname is accepted without the pattern check. Only a non-empty name must
            // match.
            if( hostname != null && hostname.length() > 0 ) {
                // Accepts dot-separated labels of letters, digits and inner hyphens, and requires
                // the last label to start with a letter. For example, "reader-1.local" and
                // "reader" pass, while "reader-.local", "host.123" and "a." fail. Label and total
                // lengths are not limited.
                Pattern pattern = Pattern
                        .compile("^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z]|[A-Za-z][A-Za-z0-9\\-]*[A-Za-z0-9])$");
                Matcher matcher = pattern.matcher(hostname);
                if( !matcher.matches()) {
                    JOptionPane.showMessageDialog(_parent,
                                                  ResourceBundle.translate("Reader.hostnameError"), 
                                                  WizardFrame.getFrame().getTitle(),
                                                  javax.swing.JOptionPane.ERROR_MESSAGE);
                    _hostname.requestFocus();
                    return false;
                }
            }
            
            // Check the ports -- At least one enabled
            if( !_enableHTTPPort.isSelected() && !_enableHTTPSPort.isSelected() ) {
                JOptionPane.showMessageDialog(_parent,
                        ResourceBundle.translate("Reader.portError"), 
                        WizardFrame.getFrame().getTitle(),
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                _enableHTTPPort.requestFocus();
                return false;
            }
                    
            return true;
        }
    }

    /**
     * Interface Settings panel within the M250 configuration.
     *
     */
    class InterfaceSettingsPanel extends SettingsPanel 
    	implements ActionListener, ComponentListener {
        /**
         * Set by setReader and nulled by clearSettings. Polling and componentShown act only while
         * both this and the interface id are set.
         */
        private M250Reader                 _reader;        
        /**
         * The id of the loaded interface, taken from the settings in loadSettings and used to
         * query live status.
         */
        private String                     _interfaceId;
        private IPAddressField             _ipAddress;
        private IPAddressField             _subnet;
        private IPAddressField             _gateway;
        private JCheckBox                  _dhcp;
        /**
         * Whether the interface is switched on. Unticking it after it was loaded enabled triggers
         * a confirmation during validation.
         */
        private JCheckBox                  _enabled;
        private JLabel                     _activeStatus;
        private JLabel                     _ipAddressStatus;
        private JLabel                     _subnetStatus;
        private JPanel                     _parent;
        private JLabel                     _ssidLabel; 
        private JLabel                     _signalLevelLabel;
        private JLabel                     _speedLabel;
        private JLabel                     _ssidStatus;               
        private SignalStatusField          _signalLevelStatus;
        private JLabel                     _speedStatus;
        /**
         * Fires every 5000 ms after a first delay of 1000 ms, and each tick starts a background
         * status query. It runs only while the tab is shown and the loaded interface is enabled.
         */
        private Timer                      _statusTimer;
        /**
         * The enabled state as loaded. Validation compares against it to detect an on-to-off
         * change.
         */
        private boolean                    _wasEnabled;

        public InterfaceSettingsPanel( JPanel parent) {
            _parent = parent;
            
            // Settings
            _ipAddress = new IPAddressField();
            _subnet = new IPAddressField(false);
            _gateway = new IPAddressField();
            _dhcp = new JCheckBox("");
            _dhcp.setOpaque(false);
            // Ticking DHCP re-runs setEnabled so the address fields become read-only or editable
            // at once.
            _dhcp.addActionListener(this);
            _enabled = new JCheckBox("");
            _enabled.setOpaque(false);
            
            // Init the panel
            setBorder(new EmptyBorder(7,10,2,5));
            addRow(new JLabel(ResourceBundle.translate("Reader.enabled")), _enabled, false);
            addRow(new JLabel(ResourceBundle.translate("Reader.DHCP")), _dhcp, false);
            addRow(new JLabel(ResourceBundle.translate("Reader.ipAddress")), _ipAddress, false);
            addRow(new JLabel(ResourceBundle.translate("Reader.subnetMask")), _subnet, false);
            addRow(new JLabel(ResourceBundle.translate("Reader.gateway")), _gateway, false);
            // The rows above are the editable settings. The rows below show live status from the
            // reader.
            addRow(2);
            
            // Status
            addSeparator(ResourceBundle.translate("Reader.status"));
            addRow(2);
            _activeStatus = new JLabel();
            _activeStatus.setOpaque(false);
            _ipAddressStatus = new JLabel();
            _ipAddressStatus.setOpaque(false);
            _subnetStatus = new JLabel();
            _subnetStatus.setOpaque(false);
            _ssidLabel = new JLabel(ResourceBundle.translate("Reader.SSID2"));
            _signalLevelLabel = new JLabel(ResourceBundle.translate("Reader.signalLevel"));
            _speedLabel = new JLabel(ResourceBundle.translate("Reader.speed"));
            _ssidStatus = new JLabel();
            _signalLevelStatus = new SignalStatusField();
            _speedStatus = new JLabel();
            // The SSID, signal and speed items start hidden. updateStatus shows them only for an
            // interface that reports itself as wireless.
            _ssidLabel.setVisible(false);
            _ssidLabel.setOpaque(false);
            _signalLevelLabel.setVisible(false);
            _signalLevelLabel.setOpaque(false);
            _speedLabel.setVisible(false);
            _speedLabel.setOpaque(false);
            _ssidStatus.setVisible(false);
            _ssidStatus.setOpaque(false);
            _signalLevelStatus.setVisible(false);
            _signalLevelStatus.setOpaque(false);
            _speedStatus.setVisible(false);
            _speedStatus.setOpaque(false);
            // Each status row puts a general item on the left and a wireless-only item on the
            // right.
            addRow(new JLabel(ResourceBundle.translate("Reader.active")), _activeStatus, _ssidLabel, _ssidStatus );
            addRow(new JLabel(ResourceBundle.translate("Reader.ipAddress")), _ipAddressStatus, _signalLevelLabel, _signalLevelStatus );
            addRow(new JLabel(ResourceBundle.translate("Reader.subnetMask")), _subnetStatus, _speedLabel, _speedStatus );
            _statusTimer = new Timer(5000,this);
            _statusTimer.setInitialDelay(1000);

            // Clear some values
            _interfaceId = null;
            _reader = null;
            
            // JTabbedPane shows and hides tab components when the selection changes. The resulting
            // component events start and stop polling for this tab.
            addComponentListener(this);
        }

        /**
         * Must be called for polling and componentShown to do anything. clearSettings nulls the
         * reader again.
         */
        public void setReader( M250Reader reader ) {
            _reader = reader;
        }
        
        /**
         * Handles the DHCP check box, and timer events.
         *
         * @param e
         *            The event.
         */
        public void actionPerformed(ActionEvent e) {
            // Recomputes editability after DHCP is toggled. With DHCP ticked, the IP, mask and
            // gateway fields are greyed.
            if( e.getSource() == _dhcp ) {
                setEnabled(true);
            }
            else if( e.getSource() == _statusTimer ) {
                if( _reader != null && _interfaceId != null ) {
                    // The reader query runs off the event thread, on the reader and interface of
                    // this moment. The label update is posted back with invokeLater because Swing
                    // components may only be touched on the event thread. If the query throws
                    // ReaderException, the last shown status stays unchanged.
                    final M250Reader reader = _reader;
                    final String interfaceId = _interfaceId;
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                reader.updateInterfaceStatus(interfaceId);
                                SwingUtilities.invokeLater(
                                    new Runnable() {
                                        public void run() {
                                            InterfaceSettings is = reader.getInterfaceSettings(interfaceId);
                                            // Settings cleared meanwhile are not filled again.
                                            if( is != null && _reader == reader )
                                                updateStatus(is);
                                        }
                                    });
                            } catch (ReaderException re) {                            
                            }
                        }
                    };
                    // A new thread is started on every tick that finds a reader and interface id.
                    t.start();
                }
            }
        }
        
        /**
         * Required by ComponentListener; only show and hide matter here.
         */
        public void componentResized(ComponentEvent e) {
        }

        public void componentMoved(ComponentEvent e) {
        }

        /**
         * Polling starts only when an interface is loaded and currently enabled.
         */
        public void componentShown(ComponentEvent e) {
            if( _interfaceId != null && _reader != null ) {
                // Decides from the reader's cached settings, not a fresh query. A disabled or
                // missing interface is never polled.
                InterfaceSettings is = _reader.getInterfaceSettings(_interfaceId);
                if( is != null && is.isEnabled() ) {
                    _statusTimer.start();
                }
            }
        }

        // Stops the periodic status updates.
        public void stopStatusUpdate() {
            _statusTimer.stop();
        }
            
        /**
         * Leaving the tab stops polling. Returning to it restarts polling through componentShown.
         */
        public void componentHidden(ComponentEvent e) {
            _statusTimer.stop();
        }

        /**
         * Disables or enables all components in the interface panel.
         *
         * @param enabled
         *            the enabled status
         */
        public void setEnabled(boolean enabled) {
            _enabled.setEnabled(enabled);
            _dhcp.setEnabled(enabled);
            // The address fields are editable only while the panel is enabled and DHCP is off.
            _ipAddress.setEnabled(enabled && !_dhcp.isSelected());
            _subnet.setEnabled(enabled && !_dhcp.isSelected());
            _gateway.setEnabled(enabled && !_dhcp.isSelected());
            // Disabling blanks every status label. Enabling leaves them empty until updateStatus
            // runs again.
            if( !enabled ) {
                _activeStatus.setText("");
                _ipAddressStatus.setText("");
                _subnetStatus.setText("");
                _ssidStatus.setText("");
                _signalLevelStatus.setSignalStrength("");
                _speedStatus.setText("");
            }
        }

        /**
         * Clears the settings
         */
        public void clearSettings() {
            // The DHCP and enabled checkboxes keep their states; only text, status and the loaded
            // identity are reset.
            _ipAddress.setText("");
            _subnet.setText("");
            _gateway.setText("");
            _activeStatus.setText("");
            _ipAddressStatus.setText("");
            _subnetStatus.setText("");
            _ssidStatus.setText("");
            _signalLevelStatus.setSignalStrength("");
            _speedStatus.setText("");
            // With the id and reader nulled, timer ticks stop querying. Results already posted are
            // dropped by the reader check in the invoked runnable.
            _interfaceId = null;
            _reader = null;
            _wasEnabled = false;
        }
        
        /**
         * Sets the interface settings to be configured.
         *
         * @param is
         *            The interface settings.
         */
        public void loadSettings(InterfaceSettings is) {
            
            // Get the interface name we are working with
            _interfaceId = is.getId();
                        
            // Some panel state
            _dhcp.setSelected(is.isDHCP());
            // Sets the checkbox without firing its action listener, so setEnabled at the end of
            // this method applies the DHCP state.
            _enabled.setSelected(is.isEnabled());
            // Compared in isValidSettings to ask before an enabled interface is turned off.
            _wasEnabled = is.isEnabled();

            // Display the settings
            if( !is.isDHCP() ) {
                // Under DHCP, the address fields are cleared instead of showing stored values.
                _ipAddress.setText(is.getIPAddress());
            } else {
                _ipAddress.clear();
            }
            if( !is.isDHCP() ) {
                _subnet.setText(is.getSubnetMask());
            } else {
                _subnet.clear();
            }
            // The gateway is filled only for a static setup with a stored gateway. A null gateway
            // leaves the field empty.
            if( is.getGatewayAddress() != null && !is.isDHCP() ) {
                _gateway.setText(is.getGatewayAddress());
            } else {
                _gateway.clear();
            }
            // Shows the current status at once instead of waiting for the timer's first tick.
            updateStatus(is);
            setEnabled(true);

        }
        
        /*
         * Update the interface states -- called periodically by the status timer.
         */
        private void updateStatus(InterfaceSettings is ) {
            // The active flag is shown as the translated yes or no text.
            _activeStatus.setText(is.isActive() ? ResourceBundle.translate("Reader.yes") : ResourceBundle.translate("Reader.no")); 
            _ipAddressStatus.setText(is.getIPAddressStatus());
            _subnetStatus.setText(is.getSubnetMaskStatus());  
            // Visibility is reapplied on every update, so the wireless items follow whatever the
            // interface reports.
            _ssidLabel.setVisible( is.isWireless() );
            _signalLevelLabel.setVisible( is.isWireless() );
            _speedLabel.setVisible( is.isWireless() );
            _ssidStatus.setVisible( is.isWireless() );
            _signalLevelStatus.setVisible( is.isWireless() );
            _speedStatus.setVisible( is.isWireless() );

            _ssidStatus.setText(is.getSSID());
            _signalLevelStatus.setSignalStrength(is.getSignalLevel());
            // The speed is shown with a " Mb/s" suffix, for example "54" becomes "54 Mb/s". A null
            // or empty speed blanks the label.
            if( is.getSpeed() != null && is.getSpeed().length() > 0 ) 
                _speedStatus.setText(is.getSpeed() + " Mb/s");
            else 
                _speedStatus.setText("");
        }

        /**
         * Updates the settings.
         */
        public void saveSettings(InterfaceSettings is) {
            // All fields are written even under DHCP, when the address fields hold whatever text
            // the load or the user left in them.
            is.setIsEnabled(_enabled.isSelected());
            is.setIPAddress(_ipAddress.getText());
            is.setIsDHCP(_dhcp.isSelected());
            is.setSubnetMask(_subnet.getText());
            is.setGatewayAddress(_gateway.getText());
        }

        /**
         * Validates the paramters in the panel.
         *
         * @return True if valid, false otherwise.
         */
        public boolean isValidSettings() {
            
            // Verify the values
            if( !_dhcp.isSelected() ) {
                
                // Validate the IP Address
                try {
                    // The constructed object is discarded. Only whether IPAddress throws
                    // IllegalArgumentException matters.
                    new IPAddress(_ipAddress.getText());
                } catch( IllegalArgumentException e ) {
                    JOptionPane.showMessageDialog(_parent,
                                                  ResourceBundle.translate("Reader.addressError"), 
                                                  WizardFrame.getFrame().getTitle(),
                                                  javax.swing.JOptionPane.ERROR_MESSAGE);
                    _ipAddress.requestFocus();
                    return false;
                }

                // Validate the Network Mask
                try {
                    // The subnet is checked the same way, with its own message and focus target.
                    new IPAddress(_subnet.getText() );
                } catch( IllegalArgumentException e ) {
                    JOptionPane.showMessageDialog(_parent,
                                                  ResourceBundle.translate("Reader.subnetError"), 
                                                  WizardFrame.getFrame().getTitle(),
                                                  javax.swing.JOptionPane.ERROR_MESSAGE);
                    _subnet.requestFocus();
                    return false;
                }

                // Validate the default gateway
                try {
                    // An empty gateway is allowed. Only non-empty text must parse as an address.
                    if( _gateway.getText().length() > 0 ) 
                        new IPAddress(_gateway.getText() );
                } catch( IllegalArgumentException e ) {
                    JOptionPane.showMessageDialog(_parent,
                                                  ResourceBundle.translate("Reader.gatewayError"), 
                                                  WizardFrame.getFrame().getTitle(),
                                                  javax.swing.JOptionPane.ERROR_MESSAGE);
                    _gateway.requestFocus();
                    return false;
                }
                
            }
            
            // Verify that changing from enabled => not enabled
            if( _wasEnabled && !_enabled.isSelected() ) {
                // Only an explicit No blocks the save and refocuses the checkbox. Yes, or closing
                // the dialog, which returns CLOSED_OPTION, lets validation pass.
                if( JOptionPane.showConfirmDialog(this,  
                                                  ResourceBundle.translate("Reader.disableInterfaceAsk"),
                                                  WizardFrame.getFrame().getTitle(), 
                                                  JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION ) {
                    _enabled.requestFocus();
                    return false;
                }
            }
            
            return true;
        }
    }

    /**
     * Wireless Networks panel within the M250 configuration.
     *
     */
    class WirelessNetworksPanel extends SettingsPanel 
    	implements ActionListener, ListSelectionListener, ComponentListener {
        /**
         * Used as the IP status text when there is none. The padding keeps the label width steady
         * as values come and go.
         */
        private String                     BUNCH_O_SPACES 		= "                                 ";
        private JPanel                     _parent;
        private M250Reader                 _reader;
        private String                     _interfaceId;
        /**
         * The table order is the priority order: the top row gets the highest priority number and
         * the bottom row gets 0.
         */
        private RFTable                    _wirelessTable;
        private WirelessTableModel         _tableModel;
        private JButton                    _add;
        private JButton                    _edit;
        private JButton                    _delete;
        private JButton                    _up;
        private JButton                    _down;
        /**
         * IDs of removed networks that the reader already knew, meaning they had an ID. The list
         * is created at the first such delete and is null when nothing was deleted. It is reset by
         * load and clear.
         */
        private ArrayList<String>          _deletedWireless;
        private JLabel                     _activeStatus;
        private JLabel                     _ipAddressStatus;
        private JLabel                     _subnetStatus;
        private JLabel                     _ssidLabel; 
        private JLabel                     _signalLevelLabel;
        private JLabel                     _speedLabel;
        private JLabel                     _ssidStatus;               
        private SignalStatusField          _signalLevelStatus;
        private JLabel                     _speedStatus;
        /**
         * Same 5000 ms period and 1000 ms first delay as the interface tab. It is also paused
         * while the add and edit dialogs are open.
         */
        private Timer                      _statusTimer;
        
        public WirelessNetworksPanel(JPanel parent) {
            _parent = parent;
            _deletedWireless = null;
            setBorder(new EmptyBorder(10,5,5,5));
            
            // Create the table
            _tableModel = new WirelessTableModel();
            _wirelessTable = new RFTable(_tableModel);
            _wirelessTable.setOpaque(false);
            _wirelessTable.setVisibleRowCount(4);
            // Every selection change recomputes which row buttons are usable.
            _wirelessTable.getSelectionModel().addListSelectionListener(this);
            JScrollPane scrollPane = new JScrollPane(_wirelessTable);
            scrollPane.getViewport().setOpaque(false);
            scrollPane.setOpaque(false);
            addRow(scrollPane, true);
                        
            // Create the buttons
            _add = new JButton("Add");
            _edit = new JButton("Edit");
            _delete = new JButton("Delete");
            _up = new JButton("Up");
            _down = new JButton("Down");
            // The array feeds setButtonsToSameWidth, which stops at the first null entry and takes
            // the height from the first button.
            JButton[] buttons = new JButton[5];
            buttons[0] = _add; 
            buttons[1] = _edit; 
            buttons[2] = _delete;
            buttons[3] = _up;
            buttons[4] = _down;
            _add.addActionListener(this);
            _edit.addActionListener(this);
            _delete.addActionListener(this);
            _up.addActionListener(this);
            _down.addActionListener(this);
            setButtonsToSameWidth(buttons);
            
            // Layout the buttons horizontally
            JPanel buttonPanel = new JPanel();
            buttonPanel.setBorder(new EmptyBorder(2,0,2,2));
            buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
            buttonPanel.setOpaque(false);
            buttonPanel.add(_add);
            buttonPanel.add(Box.createHorizontalStrut(2));
            buttonPanel.add(_edit);
            buttonPanel.add(Box.createHorizontalStrut(2));
            buttonPanel.add(_delete);
            buttonPanel.add(Box.createHorizontalStrut(2));
            buttonPanel.add(_up);
            buttonPanel.add(Box.createHorizontalStrut(2));
            buttonPanel.add(_down);
            addRow(buttonPanel, true);
            // With no row selected yet, Edit, Delete, Up and Down start disabled, while Add stays
            // enabled.
            enableButtons();

            // Status
            addRow(2);
            addSeparator(ResourceBundle.translate("Reader.status"));
            addRow(2);
            _activeStatus = new JLabel();
            _activeStatus.setOpaque(false);
            _ipAddressStatus = new JLabel();
            _ipAddressStatus.setOpaque(false);
            _subnetStatus = new JLabel();
            _subnetStatus.setOpaque(false);
            _ssidLabel = new JLabel(ResourceBundle.translate("Reader.SSID2"));
            _signalLevelLabel = new JLabel(ResourceBundle.translate("Reader.signalLevel"));
            _speedLabel = new JLabel(ResourceBundle.translate("Reader.speed"));
            _ssidStatus = new JLabel();
            _signalLevelStatus = new SignalStatusField();
            _speedStatus = new JLabel();
            _ssidLabel.setVisible(false);
            _ssidLabel.setOpaque(false);
            _signalLevelLabel.setVisible(false);
            _signalLevelLabel.setOpaque(false);
            _speedLabel.setVisible(false);
            _speedLabel.setOpaque(false);
            _ssidStatus.setVisible(false);
            _ssidStatus.setOpaque(false);
            _signalLevelStatus.setVisible(false);
            _signalLevelStatus.setOpaque(false);
            _speedStatus.setVisible(false);
            _speedStatus.setOpaque(false);
            addRow(new JLabel(ResourceBundle.translate("Reader.active")), _activeStatus, _ssidLabel, _ssidStatus );
            addRow(new JLabel(ResourceBundle.translate("Reader.ipAddress")), _ipAddressStatus, _signalLevelLabel, _signalLevelStatus );
            addRow(new JLabel(ResourceBundle.translate("Reader.subnetMask")), _subnetStatus, _speedLabel, _speedStatus );
            _statusTimer = new Timer(5000,this);
            _statusTimer.setInitialDelay(1000);

            // Clear some values
            _interfaceId = null;
            _reader = null;
            
            addComponentListener(this);
        }
        
        public void componentResized(ComponentEvent e) {
        }

        public void componentMoved(ComponentEvent e) {
        }

        /**
         * Also called directly with null after an add or edit dialog closes, to resume polling.
         * The event argument is never read.
         */
        public void componentShown(ComponentEvent e) {
            if( _interfaceId != null && _reader != null ) {
                InterfaceSettings is = _reader.getInterfaceSettings(_interfaceId);
                if( is != null && is.isEnabled()) {
                    // Starting a Timer that is already running has no further effect, so calling
                    // this repeatedly does not multiply ticks.
                    _statusTimer.start();
                }
            }
        }
          
        // Stops the periodic status updates.
        public void stopStatusUpdate() {
            // Called by the outer save and before opening a network dialog, so no status query
            // runs during either.
            _statusTimer.stop();
        }
        
        public void componentHidden(ComponentEvent e) {
            _statusTimer.stop();
        }
                
        /**
         * Must come before loadSettings, which reads the network list from this reader.
         */
        public void setReader(M250Reader reader) {
            _reader = reader;
        }
        
        /**
         * Handles all the button events and status updates.
         *
         * @param e
         *            The event.
         */
        public void actionPerformed(ActionEvent e) {
            // Polling pauses while the add dialog is open. isOk is read as soon as setVisible
            // returns, which relies on the dialog being modal.
            if( e.getSource() == _add ) {
                // Pause status updating 
                stopStatusUpdate();
                WirelessDialog dialog = new WirelessDialog(_reader);
                dialog.setVisible(true);
                if( dialog.isOk() ) {
                    WirelessSettings settings = dialog.getWirelessSettings();
                    if( settings != null ) {
                        // The new network is appended at the bottom. The loop then renumbers every
                        // row and marks it dirty. With three rows the priorities become 2, 1 and 0
                        // from the top, so the new network gets 0.
                        _tableModel.add(settings);
                        
                        // Update all the priorities
                        for( int i = 0; i < _tableModel.size(); i++ ) {
                            int priority = _tableModel.size() - 1 - i;
                            settings = (WirelessSettings) _tableModel.get(i);
                            settings.setPriority( priority );
                            settings.setDirty( true );
                        }
                    }
                    // A new row can change which of Up and Down apply to the current selection.
                    enableButtons();
                }
                //Resume status updating
                componentShown(null);
            }
            else if( e.getSource() == _edit ) {
                // Does nothing without a selected row. Otherwise it edits the selected network in
                // place.
                int selIndex = _wirelessTable.getSelectedRow();
                if( selIndex != -1 ) {
                    stopStatusUpdate();
                    WirelessSettings settings = (WirelessSettings) _tableModel.get(selIndex); 
                    WirelessDialog dialog = new WirelessDialog(_reader);
                    // The dialog edits this same object. getWirelessSettings writes the dialog
                    // values into it, so the table row changes without a set call.
                    dialog.setWirelessSettings(settings);
                    dialog.setVisible(true);
                    if( dialog.isOk() ) {
                        // Only an OK press copies values into the object and marks it dirty.
                        // Cancel leaves the object untouched.
                        settings = dialog.getWirelessSettings();
                        settings.setDirty( true );
                    }
                    componentShown(null);
                }
            }
            else if( e.getSource() == _delete ) {
                // Deletes the selected row at once, without a confirmation.
                int selIndex = _wirelessTable.getSelectedRow();
                if( selIndex != -1 ) {
                    WirelessSettings settings = (WirelessSettings) _tableModel.remove(selIndex);
                    // Add item to list if not a new wireless
                    if( settings.getID() != null ) {
                        // A network that was never saved has no ID, so the reader has nothing to
                        // remove. Only networks with an ID are remembered.
                        if( _deletedWireless == null ) {
                            _deletedWireless = new ArrayList<String>();
                        }
                        _deletedWireless.add(settings.getID());
                        // Update all the priorities of remaining
                        for( int i = 0; i < _tableModel.size(); i++ ) {
                            // Only rows whose priority actually changes are marked dirty. Example:
                            // with four rows at 3, 2, 1, 0, deleting the second leaves 3, 1, 0,
                            // which become 2, 1, 0, so only the top row is dirtied. This
                            // renumbering runs only when the removed row had an ID.
                            int priority = _tableModel.size() - 1 - i;
                            settings = (WirelessSettings) _tableModel.get(i);
                            if( settings.getPriority() != priority ) {
                                settings.setPriority( priority );
                                settings.setDirty( true );
                            }
                        }                        
                    }
                    enableButtons();
                }
            }
            else if( e.getSource() == _up ) {
                int selIndex = _wirelessTable.getSelectedRow();
                // The top row cannot move up, and -1 (no selection) fails this test too.
                if( selIndex > 0 ) {
                    WirelessSettings up = (WirelessSettings) _tableModel.get(selIndex);
                    WirelessSettings down = (WirelessSettings) _tableModel.get(selIndex-1);
                    up.setDirty(true);
                    down.setDirty(true);
                    // Swaps the selected row with the one above and moves the selection with it.
                    // Example: rows A, B, C at 2, 1, 0 with C moved up become A, C, B, so C gets 1
                    // and B gets 0. Only the two swapped rows change priority, and they are the
                    // ones marked dirty.
                    _tableModel.set(selIndex-1, up);
                    _tableModel.set(selIndex, down);
                    _wirelessTable.getSelectionModel().setSelectionInterval(selIndex-1, selIndex-1);
                    // Update the priorities
                    for( int i = 0; i < _tableModel.size(); i++ ) {
                        ((WirelessSettings) _tableModel.get(i)).setPriority(_tableModel.size()-1-i);
                    }
                    enableButtons();
                }
            }
            else if( e.getSource() == _down ) {
                int selIndex = _wirelessTable.getSelectedRow();
                // A valid selection that is not the bottom row. The swap mirrors the Up branch one
                // row lower.
                if( selIndex > -1 && selIndex < _tableModel.size() - 1 ) {
                    WirelessSettings down = (WirelessSettings) _tableModel.get(selIndex);
                    WirelessSettings up = (WirelessSettings) _tableModel.get(selIndex+1);
                    up.setDirty(true);
                    down.setDirty(true);
                    _tableModel.set(selIndex+1, down);
                    _tableModel.set(selIndex, up);
                    _wirelessTable.getSelectionModel().setSelectionInterval(selIndex+1, selIndex+1);
                    // Update the priorities
                    for( int i = 0; i < _tableModel.size(); i++ ) {
                        ((WirelessSettings) _tableModel.get(i)).setPriority(_tableModel.size()-1-i);
                    }
                    enableButtons();
                }
            }
            else if( e.getSource() == _statusTimer ) {
                // Same background query and event-thread update as the interface tab, using the
                // eth1 id passed to loadSettings.
                if( _reader != null && _interfaceId != null ) {
                    final M250Reader reader = _reader;
                    final String interfaceId = _interfaceId;
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                reader.updateInterfaceStatus(interfaceId);
                                SwingUtilities.invokeLater(
                                    new Runnable() {
                                        public void run() {
                                            InterfaceSettings is = reader.getInterfaceSettings(interfaceId);
                                            // Settings cleared meanwhile are not filled again.
                                            if( is != null && _reader == reader )
                                                updateStatus(is);
                                        }
                                    });
                            } catch (ReaderException re) {                            
                            }
                        }
                    };
                    t.start();
                }
            }
        }

        /**
         * Handles a wireless selection.
         *
         * @param e
         *            The event.
         */
        public void valueChanged(ListSelectionEvent e) {
            // Fires for each selection change, including changes made by the Up and Down branches,
            // so the row buttons always match the current row.
            enableButtons();
        }
        
        /**
         * Disables or enables all components in the interface panel.
         *
         * @param enabled
         *            the enabled status
         */
        public void setEnabled(boolean enabled) {
            _wirelessTable.setEnabled(enabled);
            if( enabled ) {
                // Add depends only on the panel being enabled. The other buttons also depend on
                // the selection, so enableButtons decides them.
                _add.setEnabled(true);
                enableButtons();
            } else {
                _add.setEnabled(false);
                _edit.setEnabled(false);
                _delete.setEnabled(false);
                _up.setEnabled(false);
                _down.setEnabled(false);
                _activeStatus.setText("");
                // The IP status label keeps its padded width even when disabled, as in
                // updateStatus.
                _ipAddressStatus.setText(BUNCH_O_SPACES);
                _subnetStatus.setText("");
                _ssidStatus.setText("");
                _signalLevelStatus.setSignalStrength("");
                _speedStatus.setText("");
            }
        }        
        
        /**
         * Clears the settings
         */
        public void clearSettings() {
            // Also drops the pending deletions and the reader. Status results still in flight are
            // then discarded.
            _tableModel.clear();
            _deletedWireless = null;
            _activeStatus.setText("");
            _ipAddressStatus.setText(BUNCH_O_SPACES);
            _subnetStatus.setText("");
            _ssidStatus.setText("");
            _signalLevelStatus.setSignalStrength("");
            _speedStatus.setText("");
            _reader = null;
            _interfaceId = null;
        }
        
        /**
         * Sets the interface settings to be configured.
         *
         * @param is
         *            The interface settings.
         */
        public void loadSettings(InterfaceSettings is) {
            
            // Save the id of the interface
            _interfaceId = is.getId();

            // Add in all the info.
            _tableModel.clear();
            // A fresh load forgets earlier deletions, so only deletions made after this load reach
            // the reader.
            _deletedWireless = null;
            // Without a reader, or when the reader returns a null list, the table stays empty.
            if( _reader != null ) {
                List<WirelessSettings> settings = _reader.getWirelessSettingsList();
                if( settings != null ) {
                    for( int i = 0; i < settings.size(); i++ ) {
                        _tableModel.add(settings.get(i));
                    }
                }
            }
            // Shows eth1 status at once, with the wireless-only items visible when the interface
            // is wireless.
            updateStatus(is);
            setEnabled(true);
            enableButtons();
        }

        /*
         * Update the interface states -- called periodically by the status timer.
         */
        private void updateStatus(InterfaceSettings is ) {
            // Same rendering as the interface tab, except that the IP status gets fixed trailing
            // padding, or BUNCH_O_SPACES when empty.
            _activeStatus.setText(is.isActive() ? ResourceBundle.translate("Reader.yes") : ResourceBundle.translate("Reader.no"));
            // Pad with spaces to keep the label width stable
            if(is.getIPAddressStatus() != null && is.getIPAddressStatus().length() > 0)
                _ipAddressStatus.setText(is.getIPAddressStatus() + "              ");
            else _ipAddressStatus.setText(BUNCH_O_SPACES);     
            _subnetStatus.setText(is.getSubnetMaskStatus());            
            _ssidLabel.setVisible( is.isWireless() );
            _signalLevelLabel.setVisible( is.isWireless() );
            _speedLabel.setVisible( is.isWireless() );
            _ssidStatus.setVisible( is.isWireless() );
            _signalLevelStatus.setVisible( is.isWireless() );
            _speedStatus.setVisible( is.isWireless() );
            _ssidStatus.setText(is.getSSID());
            _signalLevelStatus.setSignalStrength(is.getSignalLevel());
            if( is.getSpeed() != null && is.getSpeed().length() > 0 ) 
                _speedStatus.setText(is.getSpeed() + " Mb/s");
            else 
                _speedStatus.setText("");
        }
        

        /**
         * Updates the settings.
         */
        public void saveSettings() {
            // The table's top-to-bottom order is handed over as the list order. The priorities set
            // by the buttons follow the same order.
            ArrayList<WirelessSettings> settings = new ArrayList<WirelessSettings>();
            for(int i = 0; i < _tableModel.getRowCount(); i++ ) {
                settings.add((WirelessSettings) _tableModel.get(i));
            }
            _reader.setWirelessSettingsList(settings);
            // This may pass null when no known network was deleted since the last load.
            _reader.setDeletedWirelessList(_deletedWireless);
        }

        /**
         * Validates the paramters in the panel.
         *
         * @return True if valid, false otherwise.
         */
        public boolean isValidSettings() {
            // Always valid. Each network was already checked by its dialog's ok before it reached
            // the table.
            return true;
        }
        
        /**
         * Enables or disables the Edit/Delete/Up/Down buttons.
         */
        private void enableButtons() {
            // Example with three rows: on row 0, Up is off and Down is on; on row 2, Down is off.
            // On a single row both are off. Without a selection, all four are off.
            int selIndex = _wirelessTable.getSelectedRow();
            if (selIndex == -1) {
                _edit.setEnabled(false);
                _delete.setEnabled(false);
                _up.setEnabled(false);
                _down.setEnabled(false);
            } else {
                _edit.setEnabled(true);
                _delete.setEnabled(true);
                _up.setEnabled(selIndex != 0);
                _down.setEnabled(selIndex != _wirelessTable.getRowCount() - 1);
            }
        }
        
        /**
         * Set buttons to be same maximum width
         *
         * @param buttons
         * 				Array of buttons
         */
        private void setButtonsToSameWidth(JButton[] buttons) {
        	
        	// Example: preferred widths of 50, 45 and 60 give all buttons a width of 60, with the
        	// height of the first button.
        	int maxWidth = 0;
        	
        	//Get the maximum width
        	for(int i = 0; i < buttons.length; i++ ) 
        	{
        		if(buttons[i] == null)
        			break;
        		else
        			maxWidth = Math.max(maxWidth, buttons[i].getPreferredSize().width);
        	}
        	
        	// The first button must be non-null, because its preferred height is read without a
        	// check.
        	Dimension size = new Dimension(maxWidth, buttons[0].getPreferredSize().height);
        	
        	//Reset them all
        	for(int i = 0; i < buttons.length; i++ ) 
        	{
        		if(buttons[i] == null)
        			break;
        		else
        		{
        			// BoxLayout reads the minimum, preferred and maximum sizes, so all three are
        			// pinned to keep the buttons the same width.
        			buttons[i].setMaximumSize(size);
        			buttons[i].setMinimumSize(size);
        			buttons[i].setPreferredSize(size);
        		}
        	}        	
        }
    }

    /**
     * Wireless table
     *
     */
    class WirelessTableModel extends RFTableModel {

        /**
         * Constructor
         */
        public WirelessTableModel() {
            // Three columns: SSID, security type and enabled flag. getValueAt must stay in step
            // with this column order.
            super(new String[] { ResourceBundle.translate("Reader.SSID"),
                    ResourceBundle.translate("Reader.security"),
                    ResourceBundle.translate("Reader.enabled2")});
        }

        /**
         * Returns the value to display in the table at row, col.
         *
         * @param row A zero based row number
         * @param col A zero based col number
         * @return The object located at [row,col] 
         */
        public Object getValueAt(int row, int col) {
            // Column 1 turns the stored security codes into display text. A code outside the four
            // known ones, an unknown column or a null row gives null.
            WirelessSettings settings = (WirelessSettings)get(row);
            if( settings != null ) {
                if( col == 0 ) {
                    return settings.getSSID();
                } else if( col == 1 ) {
                    if( "wpa".equals(settings.getSecurity())) {
                        return "WPA";                        
                    } else if( "wpa-eap".equals(settings.getSecurity())) {
                        return "WPA-EAP";                        
                    } else if( "wep".equals(settings.getSecurity())) {
                        return "WEP";                                                
                    } else if( "none".equals(settings.getSecurity())) {
                        return "None";                                                
                    }
                } else if( col == 2 ) {
                    // The enabled flag is shown as the translated yes or no text, as elsewhere in
                    // this file.
                    return settings.isEnabled() ? ResourceBundle.translate("Reader.yes") : ResourceBundle.translate("Reader.no");
                }
            }
            return null;
        }
    }
    
    /**
     * Panel used to edit the wireless network settings.
     *
     */
    class WirelessNetworksEditPanel extends SettingsPanel 
    	implements ActionListener {
        /**
         * Null while adding a network and set by setWirelessSettings while editing. Validation and
         * getWirelessSettings use this to tell a new network from an edited one.
         */
        private WirelessSettings _settings; 
        private JCheckBox        _enabled;
        /**
         * Editable, so a name missing from the scan can be typed. The typed editor text, not the
         * selected item, is what gets saved.
         */
        private JComboBox        _ssid;
        /**
         * Holds the lower-case security codes that WirelessSettings stores. WifiTypeRenderer shows
         * them in capitals.
         */
        private JComboBox        _security;
        private JLabel           _netKeyLabel;
        private JLabel           _confirmNetKeyLabel;
        private PasswordField    _netKey;
        private PasswordField    _confirmNetKey;
        private JLabel           _usernameLabel;
        private JLabel           _passwordLabel;
        private JLabel           _confirmPasswordLabel;
        private JTextField       _username;
        private PasswordField    _password;
        private PasswordField    _confirmPassword;
        private JLabel           _netAuthLabel;
        private JComboBox        _netAuth;
        /**
         * Section headings returned by addSeparator, kept so handleSecuritySelect can show only
         * the heading for the chosen type.
         */
        private JComponent       _wpaSep;
        private JComponent       _wpaeapSep;
        private JComponent       _wepSep;
    	
        public WirelessNetworksEditPanel() {
            setBorder(new EmptyBorder(8,8,8,8));            
            String[] secModel = new String[] { "wpa", "wpa-eap", "wep", "none" };
            
            // Components 
            _enabled = new JCheckBox();
            _ssid = new JComboBox();
            _ssid.setEditable(true);
            _security = new JComboBox(secModel);
            // Every change of security type re-runs handleSecuritySelect, so the visible rows
            // follow the choice.
            _security.addActionListener(this);
            _security.setEditable(false); // Don't let them type
            _security.setRenderer(new WifiTypeRenderer());
            // A new network starts enabled. An edit overwrites this from the stored settings.
            _enabled.setSelected(true);

            // First section has enabled, SSID, and security
            addSeparator(ResourceBundle.translate("Reader.basicInfo"));
            addRow(new JLabel(ResourceBundle.translate("Reader.enabled")), _enabled, false);
            addRow(new JLabel(ResourceBundle.translate("Reader.SSID2")), _ssid, false);
            addRow(new JLabel(ResourceBundle.translate("Reader.security2")), _security, false);

            // Separators
            _wpaSep = addSeparator("WPA");
            _wpaeapSep = addSeparator("WPA-EAP");
            _wepSep = addSeparator("WEP");
            
            // WPA Key
            _netKeyLabel = new JLabel(ResourceBundle.translate("Reader.networkKey"));
            _confirmNetKeyLabel = new JLabel(ResourceBundle.translate("Reader.confirmNetworkKey"));
            _netKey = new PasswordField(18);
            _confirmNetKey = new PasswordField(18);

            // WPA-EAP credentials
            _usernameLabel = new JLabel(ResourceBundle.translate("Reader.wpaUsername"));
            _passwordLabel = new JLabel(ResourceBundle.translate("Reader.wpaPassword"));
            _confirmPasswordLabel = new JLabel(ResourceBundle.translate("Reader.wpaConfirmPassword"));
            _username = new JTextField(18);
            _password = new PasswordField(18);
            _confirmPassword = new PasswordField(18);
            
            // WEP Authentication
            String[] authModel = new String[] { "Open", "Shared" };
            _netAuthLabel = new JLabel(ResourceBundle.translate("Reader.networkAuth"));
            _netAuth = new JComboBox(authModel);
            _netAuth.setEditable(false);
            
            // Place them in the panel
            addRow( _netKeyLabel, _netKey, false);
            addRow( _confirmNetKeyLabel, _confirmNetKey, false);
            addRow( _netAuthLabel, _netAuth, false);
            addRow( _usernameLabel, _username, false);
            addRow( _passwordLabel, _password, false);
            addRow( _confirmPasswordLabel, _confirmPassword, false);
            // The first security entry is "wpa", so the initial layout matches the combo's initial
            // selection.
            handleSecuritySelect("wpa");
        }

        /**
         * Sets the list of networks.
         *
         * @param networks The networks
         */
        public void setNetworks(String[] networks) {
            
            // Get any previous typed in value
            if( networks != null ) {
                // Keeps the text in the editor when the scan finishes late. Example: if "Lab" was
                // typed or set for an edit and is not among the scanned names, it is appended and
                // selected. A null list leaves the current model unchanged.
                String current = ((String) _ssid.getEditor().getItem()).trim();
                DefaultComboBoxModel model = new DefaultComboBoxModel(networks);
                if( current.length() > 0 ) {
                    // Add it if not already there -- and select it!
                    if( model.getIndexOf(current) == -1 ) {
                        model.addElement(current);
                    }
                    model.setSelectedItem(current);                    
                } 
                // The combo gets a new model here. setWirelessSettings reads the model back as a
                // DefaultComboBoxModel, and that cast holds for both this model and the combo's
                // default one.
                _ssid.setModel(model);
            }
        }

        /**
         * Sets the wireless settings being edited.
         *
         * @param settings
         *            The wireless settings.
         */
        public void setWirelessSettings(WirelessSettings settings) {
            _settings = settings;
            
            // Fill in the easy stuff
            handleSecuritySelect(settings.getSecurity());
            
            // Put the SSID in the combobox - if not already there.
            DefaultComboBoxModel ssidList = (DefaultComboBoxModel) _ssid.getModel();
            // The stored SSID is added to the list if the scan did not find it, so the edit always
            // opens with the saved name selected.
            int ssidIndex = ssidList.getIndexOf(settings.getSSID());
            if (ssidIndex != -1) {
                _ssid.setSelectedItem(settings.getSSID());
                
            } else {
                // Add it to the list
                ssidList.addElement(settings.getSSID());
                _ssid.setSelectedItem(settings.getSSID());
            }
            
            // Init the items
            _security.setSelectedItem(settings.getSecurity());
            // The security type is fixed once an existing network is loaded, so the stored secret
            // keeps matching its type.
            _security.setEnabled(false); // cannot change after init. 
            _enabled.setSelected(settings.isEnabled());
            if( "wpa".equals(settings.getSecurity())) {            
                // Display wpa key
                _netKey.setHasValue( true);
                _confirmNetKey.setHasValue( true);
            } else if( "wpa-eap".equals(settings.getSecurity())) {  
                // All other general settings
                _username.setText(settings.getUsername());
                // A WPA-EAP password is flagged as present only when a username is stored.
                _password.setHasValue( settings.getUsername() != null && settings.getUsername().length() > 0  );
                _confirmPassword.setHasValue( settings.getUsername() != null && settings.getUsername().length() > 0  );
            } else if( "wep".equals(settings.getSecurity())) {  
                // Get authentication mode
                _netKey.setHasValue( true);
                _confirmNetKey.setHasValue( true);
                // Maps the stored shared-auth flag onto the two choices. getWirelessSettings maps
                // it back by comparing with "Shared".
                _netAuth.setSelectedItem(settings.isWepSharedAuth() ? "Shared" : "Open");
            } 
        }
        
        /**
         * Returns the wireless settings.
         *
         * @return The wireless settings information.
         */
        public WirelessSettings getWirelessSettings() {     	 
            // Adding creates the object here, on OK. Editing writes into the object passed to
            // setWirelessSettings.
            if( _settings == null ) {
                _settings = new WirelessSettings();
            }
            _settings.setIsEnabled(_enabled.isSelected());
            _settings.setSecurity((String)_security.getSelectedItem());
            // The SSID comes from the editor text and is trimmed. validateSettings reads the same
            // text.
            _settings.setSSID(((String)_ssid.getEditor().getItem()).trim());
            if( "wpa".equals(_settings.getSecurity())) {            
                // Save Key if changed
                if( _netKey.hasValueChanged() )
                    _settings.setPsaKey(_netKey.getText());
            } else if( "wpa-eap".equals(_settings.getSecurity())) {  
                // All other general settings
                _settings.setUsername(_username.getText().trim());
                if( _password.hasValueChanged() )
                    _settings.setPassword(_password.getText());                
            } else if( "wep".equals(_settings.getSecurity())) {  
                // Save Key if changed
                if( _netKey.hasValueChanged() )
                    _settings.setWepKey(_netKey.getText());
                String wepAuth = (String) _netAuth.getSelectedItem();
                // Any choice other than "Shared" stores open authentication.
                _settings.setWepSharedAuth("Shared".equals(wepAuth));
            }
            return _settings;
        }
        
        /**
         * Validates the settings.
         *
         * @return True if valid, false otherwise.
         */
        public boolean validateSettings() {
            String type = (String)_security.getSelectedItem();
            String ssid = ((String)_ssid.getEditor().getItem()).trim();
            String errMsg = null;
            
            // An SSID is always required. A new WPA or WEP network needs its key. Other key and
            // password checks run only when one of the pair was edited, so an untouched stored
            // secret passes.
            if( ssid.length() == 0 ) {
                errMsg = ResourceBundle.translate("Reader.error.netSSIDRequired");
                _ssid.requestFocus();
            } else if( "wpa".equals(type)) {            
                // New network or key changed?
                if( _settings == null || _netKey.hasValueChanged() || _confirmNetKey.hasValueChanged()) {
                    // Check that keys match 
                    char[] netKey = _netKey.getPassword();
                    // Keys are compared as char arrays, so the match check never builds Strings
                    // from them.
                    if( !Arrays.equals(netKey, _confirmNetKey.getPassword()) ) {
                        errMsg = ResourceBundle.translate("Reader.error.passwordmatch");
                        _netKey.requestFocus();
                    } else {
                        // check valid range -> 8 to 63 characters, or 64 hex digits
                        errMsg = validateWpaKey(netKey);
                        // A non-null message from the length and hex check means the key is
                        // rejected. Focus goes back to the key field.
                        if( errMsg != null ) {
                            _netKey.requestFocus();
                        }
                    }
                }
            } else if( "wpa-eap".equals(type)) {       
                // password changed?
                if( _password.hasValueChanged() || _confirmPassword.hasValueChanged()) {
                    // Check that keys match 
                    if( !Arrays.equals(_password.getPassword(), _confirmPassword.getPassword()) ) {
                        errMsg = ResourceBundle.translate("Reader.error.passwordmatch");
                        _password.requestFocus();
                    } else {
                        // For a new network, the empty-password and empty-username checks sit
                        // inside the changed branch, so they run once either password field has
                        // been edited.
                        if( _settings == null )  {
                            if( _password.getText().length() == 0  ) {
                                errMsg = ResourceBundle.translate("Reader.error.netPasswordRequired");
                                _password.requestFocus();
                            } else if( _username.getText().length() == 0  ) {
                                errMsg = ResourceBundle.translate("Reader.error.netUsernameRequired");
                                _username.requestFocus();
                            }
                        }
                    }
                }            
            } else if( "wep".equals(type)) {            
                // New network or key changed?
                if( _settings == null || _netKey.hasValueChanged() || _confirmNetKey.hasValueChanged()) {
                    // Check that keys match 
                    char[] netKey = _netKey.getPassword();
                    // Same match-then-format flow as WPA, using the WEP length rules.
                    if( !Arrays.equals(netKey, _confirmNetKey.getPassword()) ) {
                        errMsg = ResourceBundle.translate("Reader.error.passwordmatch");
                        _netKey.requestFocus();
                    } else {
                        // check valid range -> 5 or 13 ascii; 10 or 26 hex only            
                        errMsg = validateWepKey(netKey);
                        if( errMsg != null ) {
                            _netKey.requestFocus();
                        }
                    }
                }
            } 
              
            // The if-else chain produces at most one message, so one dialog shows the first
            // failing check.
            if( errMsg != null ) {
            	JOptionPane.showMessageDialog(this, errMsg, 
                        WizardFrame.getFrame().getTitle(),
                        javax.swing.JOptionPane.ERROR_MESSAGE);
            }
            return errMsg == null;
        }
                
        /**
         * Five or 13 characters may be anything, while 10 or 26 must all be hex digits. For
         * example, "12345abcde" passes, the same length with a "g" gives the hex error, and 8
         * characters gives the WEP length error.
         */
        private String validateWepKey(char[] value) {
            // Validate encryption key...
            int len = value.length;
            if( len == 5 || len == 13 || len == 10 || len == 26 ) {
                if( ( len == 10 || len == 26 ) && !isHex(value) ) {
                    // Hex key but not valid hex
                    return ResourceBundle.translate("Reader.error.invalidhexkey");                    
                }
            } else {
                return ResourceBundle.translate("Reader.error.invalidwepkey");
            }
            return null;
        }

        /**
         * A 64-character key must be all hex. Any other length from 8 to 63 passes as is.
         * Examples: 7 or 65 characters give the WPA length error; 64 characters including a "z"
         * gives the hex error.
         */
        private String validateWpaKey(char[] value) {
            // Validate encryption key...
            int len = value.length;
            if( len == 64 ) {
                if( !isHex(value) ) {
                    // Hex key but not valid hex
                    return ResourceBundle.translate("Reader.error.invalidhexkey");                    
                }
            } else if( len < 8 || len > 63 ) {
                return ResourceBundle.translate("Reader.error.invalidwpakey");
            }
            return null;
        }
        
        /**
         * Uses toHex's exception as the test, stopping at the first non-hex character. An empty
         * array counts as hex, though the length checks run before this.
         */
        private boolean isHex(char[] value) {
            boolean rc = true;
            try{
                for( int i = 0; i < value.length; i++ ) {
                    toHex(value[i]);
                }
            } catch( IllegalArgumentException e ) {
                rc = false;
            }
            return rc;
        }
        
        /**
         * Accepts digits and both letter cases. The returned digit value is not used by isHex,
         * only whether the call throws.
         */
        private byte toHex(char ch) {
            switch(ch) {               
                case '0': return 0x0;
                case '1': return 0x1;
                case '2': return 0x2;
                case '3': return 0x3;
                case '4': return 0x4;
                case '5': return 0x5;
                case '6': return 0x6;
                case '7': return 0x7;
                case '8': return 0x8;
                case '9': return 0x9;
                case 'a': return 0xA;
                case 'b': return 0xB;
                case 'c': return 0xC;
                case 'd': return 0xD;
                case 'e': return 0xE;
                case 'f': return 0xF;
                case 'A': return 0xA;
                case 'B': return 0xB;
                case 'C': return 0xC;
                case 'D': return 0xD;
                case 'E': return 0xE;
                case 'F': return 0xF;
            }
            throw new IllegalArgumentException("Invalid hex digit: " + ch);
        }

        public void actionPerformed(ActionEvent e) {
            // Also fires when setWirelessSettings selects the stored type, which reapplies the
            // same layout.
            handleSecuritySelect((String) _security.getSelectedItem());
        }

        /**
         * Hides everything first, so switching types never leaves the previous type's rows
         * visible. For "none" or any unknown code, only the basic rows remain.
         */
        private void handleSecuritySelect(String type) {
            
            // Make them all invisible
            _wpaSep.setVisible(false);
            _wpaeapSep.setVisible(false);
            _wepSep.setVisible(false);
            _netKeyLabel.setVisible(false);
            _confirmNetKeyLabel.setVisible(false);
            _netKey.setVisible(false);
            _confirmNetKey.setVisible(false);
            _usernameLabel.setVisible(false);
            _passwordLabel.setVisible(false);
            _confirmPasswordLabel.setVisible(false);
            _username.setVisible(false);
            _password.setVisible(false);
            _confirmPassword.setVisible(false);
            _netAuthLabel.setVisible(false);
            _netAuth.setVisible(false);
            
            // Now make them selectively visible
            if( "wpa".equals(type)) {            
                _wpaSep.setVisible(true);
                _netKeyLabel.setVisible(true);
                _confirmNetKeyLabel.setVisible(true);
                _netKey.setVisible(true);
                _confirmNetKey.setVisible(true);
            } else if( "wpa-eap".equals(type)) {      
                _wpaeapSep.setVisible(true);
                _usernameLabel.setVisible(true);
                _passwordLabel.setVisible(true);
                _confirmPasswordLabel.setVisible(true);
                _username.setVisible(true);
                _password.setVisible(true);
                _confirmPassword.setVisible(true);
            } else if( "wep".equals(type)) {      
                _wepSep.setVisible(true);
                _netKeyLabel.setVisible(true);
                _confirmNetKeyLabel.setVisible(true);
                _netKey.setVisible(true);
                _confirmNetKey.setVisible(true);
                _netAuthLabel.setVisible(true);
                _netAuth.setVisible(true);
            }
        }
    }
    
    /**
     * Dialog used to create/edit a wireless network.
     *
     */
    class WirelessDialog extends RFDialog {
        /**
         * The dialog's content pane. All reads and writes of the settings go through it.
         */
        private final WirelessNetworksEditPanel _editPanel;
        /**
         * Written by the scan thread and read by the runnable that the same thread posts
         * afterwards, so the event thread sees the finished result.
         */
        private String[] _networks;

        public WirelessDialog( M250Reader reader ) {
            super(WizardFrame.getFrame(), ResourceBundle.translate("Reader.wirelessNetwork"), true);
            _editPanel = new WirelessNetworksEditPanel();
            // Fixed size, then centred on the main window.
            setSize(325,300);
            setContentPane(_editPanel);
            center(WizardFrame.getFrame());
            // OK stays disabled until the network scan finishes. If the scan throws
            // ReaderException, the status bar shows its message and OK is enabled, so a network
            // name can still be typed.
            enableOk(false);
            
            ((WizardFrame) WizardFrame.getFrame()).setStatus(ResourceBundle.translate("Reader.wifiScan"));
            ((WizardFrame) WizardFrame.getFrame()).setProgress(true);
            // The scan runs off the event thread, because getWifiNetScan queries the reader. Both
            // outcomes post their UI changes back with invokeLater.
            Thread t = new Thread() {
                public void run() {
                    try {
                        // Grab list of networks
                        _networks = reader.getWifiNetScan();
                        // Update the UI
                        SwingUtilities.invokeLater(
                            new Runnable() {
                                public void run() {
                                    ((WizardFrame) WizardFrame.getFrame()).setStatus("");
                                    ((WizardFrame) WizardFrame.getFrame()).setProgress(false);
                                    // Fills the SSID list without losing a name already typed or
                                    // set for an edit.
                                    _editPanel.setNetworks(_networks);
                                    enableOk(true);
                                }
                            });
                    } catch (final ReaderException re) {
                        SwingUtilities.invokeLater(
                            new Runnable() {
                                public void run() {
                                    ((WizardFrame) WizardFrame.getFrame()).setStatus(re.getMessage());
                                    ((WizardFrame) WizardFrame.getFrame()).setProgress(false);
                                    // A failed scan leaves the SSID list as it was, but OK is
                                    // still enabled so a name can be typed.
                                    enableOk(true);
                                }
                            });
                    }
                }
            };
            t.start();        	
        }
        
        /**
         * Sets the wireless settings being edited.
         *
         * @param settings
         *            The wireless settings.
         */
        public void setWirelessSettings(WirelessSettings settings) {
            // The edit can be set before the scan finishes, because setNetworks keeps the current
            // editor text.
            _editPanel.setWirelessSettings(settings);
        }
        
        /**
         * Returns the wireless settings.
         *
         * @return The wireless settings information.
         */
        public WirelessSettings getWirelessSettings() {
            return _editPanel.getWirelessSettings();
        }
        
        /**
         * Ok was pressed by the user.
         */
        public void ok() {
            ((WizardFrame) WizardFrame.getFrame()).setStatus("");
            ((WizardFrame) WizardFrame.getFrame()).setProgress(false);
            // Clears the scan status first. The dialog closes only when validation passes;
            // otherwise it stays open with the error already shown.
            if( _editPanel.validateSettings() ) {
                super.ok();
            }
        }
        
        /**
         * Cancel was pressed by the user.
         */
        public void cancel() {
            ((WizardFrame) WizardFrame.getFrame()).setStatus("");
            ((WizardFrame) WizardFrame.getFrame()).setProgress(false);
            // Cancel skips validation, so the caller sees isOk false and leaves the settings
            // untouched.
            super.cancel();
        }
    }
    
    /**
     * Renders the security codes in the security combo.
     */
    class WifiTypeRenderer extends JLabel implements ListCellRenderer {
        /** The no focus border. */
        protected Border    noFocusBorder   = new EmptyBorder(1, 1, 1, 1);
        private final Border SAFE_NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);
        
        /**
         * Instantiates a new wifi type renderer.
         */
        public WifiTypeRenderer() {
            setOpaque(true);
            setBorder(getNoFocusBorder());
        }
        
        private Border getNoFocusBorder() {
            // With a security manager installed, the private final border is used; otherwise the
            // protected field, which a subclass may replace.
            if (System.getSecurityManager() != null) {
                return SAFE_NO_FOCUS_BORDER;
            } else {
                return noFocusBorder;
            }
        }
        
        /**
         * Gets the preferred size.
         * 
         * @return The preferred size.
         */
        public Dimension getPreferredSize() {
            Dimension size;
            
            // Empty text is measured as a single space, so an empty cell still gets a normal row
            // height. The text is then put back to empty.
            if ((getText() == null) || getText().equals("")) {
                setText(" "); //$NON-NLS-1$
                size = super.getPreferredSize();
                setText("");
                
            } else {
                size = super.getPreferredSize();
            }
            
            return size;
        }
        
        /**
         * Gets the list cell renderer component.
         * 
         * @param list The list whose cell is being rendered.
         * @param value The value of the cell being rendered.
         * @param index The index of the cell being rendered.
         * @param isSelected True if the specified cell was selected.
         * @param cellHasFocus True if the specified cell has the focus.
         * @return The list cell renderer component.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            
            setFont(list.getFont());
            
            // Icons are shown as icons and null as empty text. Other values are shown as text.
            if (value instanceof javax.swing.Icon) {
                setIcon((Icon) value);
            } else if (value == null) {
                setText("");
            } else {
            	// Show the security type in upper case, except for "None"
            	String txt = value.toString().toUpperCase();
            	if("NONE".equals(txt)) txt = "None";
                setText(txt);
            }
            
            return this;
        }
    }
    
    /**
     * Signal strength status panel.
     *
     */
    class SignalStatusField extends JPanel {
        private JLabel _label; 
        private SignalField _signalField;
        
        public SignalStatusField() {
            super(new BorderLayout());
            _signalField = new SignalField();
            _label = new JLabel("");
            _label.setBorder(new EmptyBorder(0,6,0,0));
            add(_signalField, BorderLayout.CENTER);
            add(_label, BorderLayout.EAST);
        }
        
        /**
         * Non-empty text is parsed as a whole number of dBm. For example, "-70" draws three bars
         * and shows "-70 dBm". Text that is not an integer makes Integer.parseInt throw
         * NumberFormatException. Null or empty becomes 0, which draws no filled bars.
         */
        public void setSignalStrength(String signal) {
            if( signal != null && signal.length() > 0 ) {
                _signalField.setSignalStrength(Integer.parseInt(signal));
                _label.setText(signal + " dBm");
            } else {
                _signalField.setSignalStrength(0); 
                _label.setText("");
            }
        }
    }
    
    /**
     * Signal strength display panel.
     *
     */
    class SignalField extends JComponent {
        /**
         * A strength of 0 means no reading and leaves every bar unfilled. Other values are
         * compared against the dBm thresholds in paintComponent.
         */
        private int _signalStrength;
        
        public SignalField() {
            setOpaque(false);
            _signalStrength = 0;
        }

        public void setSignalStrength(int signalStrength) {
            _signalStrength = signalStrength;
            revalidate();
            // Repaints only the 48 by 15 area that the bars occupy, matching getPreferredSize.
            repaint(0, 0, 48, 15);
        }
        
        public Dimension getPreferredSize() {
            return new Dimension(48,15);
        }
        
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D graphics2d = (Graphics2D)g;
            Dimension size = getSize();
            int startX = 0;
            int width = 7;
            // Draws five bars, each 7 px wide with a 3 px gap, starting at x 0, 10, 20, 30 and 40.
            // The last outline reaches x 47, which fits the 48 px preferred width.
            for( int i = 0; i < 5; i++ ) {
                // Set the drawing color
                if( _signalStrength != 0 ) {
                    // Bar 0 fills for any non-zero reading, and each further bar needs a stronger
                    // signal. For example, -85 fills one bar, -70 fills three (at or above -79 and
                    // -73 but below -67), and -55 fills all five.
                    boolean fillGreen = (i==0 || (i==1 && _signalStrength >= -79) ||
                                        (i==2 && _signalStrength >= -73) || 
                                        (i==3 && _signalStrength >= -67) || 
                                        (i==4 && _signalStrength >= -60));
                    if (fillGreen) {
                        graphics2d.setColor(new Color(0,128,0));  // Dark green
                        graphics2d.fillRect(startX, 0, width, size.height-1);                    
                    } else {
                        graphics2d.setColor(getBackground());
                        graphics2d.fillRect(startX, 0, width, size.height-1);                    
                    }
                } else {
                    graphics2d.setColor(getBackground());
                    graphics2d.fillRect(startX, 0, width, size.height-1);                    
                }
                // Every bar gets a black outline, so empty slots stay visible.
                graphics2d.setColor(Color.black);
                graphics2d.drawRect(startX, 0, width, size.height-1);
                startX += width + 3;
            }
        }
    }
    
}

/*
 * Builds the wizard page that finds, connects to and configures a network card reader. A hostname
 * combo box holds typed addresses and entries found by UDP discovery, and discovery replies are
 * merged into it in sorted order. Connecting starts one or more LoadReaderWorker threads that try
 * reader models side by side; the first success fills the tab panels and cancels the rest, and a
 * failure is reported only when the last worker gives up. The _loadReaderWorkers set drives every
 * button's enabled state through updateButtonState. A repeating timer rescans while the page is
 * showing.
 */
package com.telrelia.readerconfig.ui;

import com.telrelia.readerconfig.reader.FirmwareUpdate;
import com.telrelia.readerconfig.reader.FirmwareUpdateListener;
import com.telrelia.readerconfig.reader.InterfaceSettings;
import com.telrelia.readerconfig.reader.M200Reader;
import com.telrelia.readerconfig.reader.M250Reader;
import com.telrelia.readerconfig.reader.NetworkReader;
import com.telrelia.readerconfig.reader.Reader;
import com.telrelia.readerconfig.reader.UDPChannel;
import com.telrelia.readerconfig.reader.UDPChannelSettings;
import com.telrelia.readerconfig.reader.UDPDiscoveryEvent;
import com.telrelia.readerconfig.reader.UDPDiscoveryException;
import com.telrelia.readerconfig.reader.UDPDiscoveryListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Wizard page that receives callbacks from load workers, firmware downloads, UDP discovery and tab
 * changes, and routes each back into the shared combo box, worker set and tab panels.
 */
public class NetworkReaderPanel extends WizardPanel implements ReaderPanel, FirmwareUpdateListener, UDPDiscoveryListener, ChangeListener {
	public static final String ID = "networkreader";
    /**
     * Reader given by setReader. It is used by a serial-path load and by loadReaderFail, while
     * network connects build new reader objects instead.
     */
    private NetworkReader       _reader; 
	private WizardFrame			_frame;
	private JTabbedPane         _tabbedPane;
	private JComboBox 			_hostname;
	private JToggleButton		_sslConnect;
	private JButton 			_readerConnect;
	private JButton 			_readerStopConnect;
	private JButton 			_readerScan;
	/**
	 * Workers still loading a reader. A non-empty set puts the page into its busy state, and
	 * entries leave it on success, failure or cancel.
	 */
	private Set<LoadReaderWorker> _loadReaderWorkers;
    private JPanel              _top;
    /**
     * Backing model of the hostname combo box. It holds plain strings, such as the seeded default
     * address, and UDPChannelSettings objects for discovered readers.
     */
    private DefaultComboBoxModel _readerList;
    
    // Panels contained in the tabbed pane
	private NetworkPanel		_networkPanel = null;
	private FirmwarePanel		_firmwarePanel = null;
	private SecurityPanel		_securityPanel = null;
	private UpconnectPanel		_upconnectPanel = null;
    private ReaderSettingsPanel _readerSettingsPanel = null;
	
    /**
     * Set after the first successful load. It lets updateButtonState enable the tab panels once no
     * load is running.
     */
    private boolean             _readerContacted = false;
    /**
     * True when the wizard came from the port selection page, in which case the address bar is
     * hidden and the given reader is loaded directly.
     */
    private boolean             _serialConnect = false;
	private boolean  			_isDHCP = false;
	private Timer				_discoveryTimer;
	private UDPChannel			_udpChannel;
	/**
	 * Set by scan and read by the next discovery reply. A true value wipes the list once, then
	 * resets, so later replies in the same scan append.
	 */
	private boolean             _clearEntries;
    
	/**
	 * Construction runs initialize first so the combo box exists before the shared UDP channel can
	 * deliver discovery events to this page. It then starts a scan that clears the list.
	 */
	public NetworkReaderPanel(WizardFrame frame) {
		super(ResourceBundle.translate("Reader.networkReader"), NetworkReaderPanel.ID);
		setOpaque(false);
		_frame = frame;
		_isNextEnabled = false;
		_isFinishEnabled = true;
		_loadReaderWorkers = new HashSet<LoadReaderWorker>();
		setLayout(new BorderLayout());
		initialize();
		UDPChannel.getUDPChannel().setDiscoveryListener(this);
		scan(true);
	}
	
	public void initialize() {
        
        // Create the top panel (which always appears) that contain the reader name widgets
		_top = new JPanel();
		_top.setOpaque(false);
		add(_top, BorderLayout.NORTH);
        _top.setLayout(new BoxLayout(_top, BoxLayout.X_AXIS));		
		_top.setBorder(new EmptyBorder(5,5,5,5));
		JLabel label = new JLabel(ResourceBundle.translate("Reader.address"));
		_top.add(label);
		// Seeds the list with one default address string so the box has a selection before any
		// reader replies. udpDiscoveryEvent drops that exact string once a real reader is found.
		_readerList = new DefaultComboBoxModel();
		_readerList.addElement("192.168.1.129");
		_hostname = new JComboBox(_readerList);
		_hostname.setSelectedIndex(0);
        // Editable so the user can type "host" or "host:port". getReaderHostname and getReaderPort
        // split this text at the colon.
        _hostname.setEditable(true);
		_hostname.setRenderer(new HostnameListRenderer());
		_top.add(Box.createHorizontalStrut(5));
		_top.add(_hostname);         
		// One listener serves both the editor's keystrokes and its Enter action, so typing
		// refreshes the Connect button and Enter triggers it.
		ReaderEntryFieldListener refl = new ReaderEntryFieldListener(this);
		_hostname.getEditor().getEditorComponent().addKeyListener(refl);
		_hostname.getEditor().addActionListener(refl);
		_top.add(Box.createHorizontalStrut(5));
		// Lock toggle that chooses HTTPS for M250 connects. loadReaderStart may set it from the
		// discovered settings before the workers are built.
		_sslConnect = new JToggleButton(ReaderConfigUI.createImageIcon("unlock.png", ""));
		_sslConnect.setSelectedIcon(ReaderConfigUI.createImageIcon("lock.png", ""));
		_sslConnect.setPressedIcon(ReaderConfigUI.createImageIcon("lock.png"));
		_sslConnect.setMargin(new Insets(2,2,2,2));
		_sslConnect.setToolTipText(ResourceBundle.translate("Reader.sslConnect.tip"));
		_top.add(_sslConnect);
		_top.add(Box.createHorizontalStrut(5));		
		_readerConnect = new JButton(new ReaderConnectAction(this));
		_readerConnect.setOpaque(false);
		_readerConnect.setIcon(ReaderConfigUI.createImageIcon("connect.png", ""));
		_readerConnect.setToolTipText(ResourceBundle.translate("Reader.connect.tip"));
		_top.add(_readerConnect);
        _readerStopConnect = new JButton(new ReaderStopConnectAction(this));
		_readerStopConnect.setOpaque(false);
		_readerStopConnect.setIcon(ReaderConfigUI.createImageIcon("disconnect.png", ""));
		// Stop only makes sense while workers run, and updateButtonState switches it on when the
		// worker set becomes non-empty.
		_readerStopConnect.setEnabled(false);
		_readerStopConnect.setToolTipText(ResourceBundle.translate("Reader.stopConnect.tip"));
		_top.add(Box.createHorizontalStrut(5));
        _top.add(_readerStopConnect);
		_readerScan = new JButton(new ReaderScanAction(this));
		_readerScan.setOpaque(false);
		_readerScan.setIcon(ReaderConfigUI.createImageIcon("scan.png", ""));
		_readerScan.setEnabled(true);
		_readerScan.setToolTipText(ResourceBundle.translate("Reader.scan.tip"));
		_top.add(Box.createHorizontalStrut(5));
		_top.add(_readerScan);
        _top.add(Box.createHorizontalGlue());
        _top.add(Box.createHorizontalStrut(5));
        
        // Create each of the four panels on the tabbed view that deal with specifics of the reader
		_tabbedPane = new JTabbedPane();
        _tabbedPane.addChangeListener(this);
		add(_tabbedPane, BorderLayout.CENTER);
		_networkPanel = new NetworkPanel(this);
		_networkPanel.setBorder(new EmptyBorder(8,8,8,8));
		_networkPanel.setEnabled(false);
		_tabbedPane.addTab(ResourceBundle.translate("Reader.networkTab"),
				ReaderConfigUI.createImageIcon("network-config.png", ""),
				_networkPanel);
		_securityPanel = new SecurityPanel(this);
		_securityPanel.setBorder(new EmptyBorder(8,8,8,8));
		_securityPanel.setEnabled(false);
		_upconnectPanel = new UpconnectPanel(this);
		_upconnectPanel.setBorder(new EmptyBorder(8,8,8,8));
		_upconnectPanel.setEnabled(false);
		_tabbedPane.addTab(ResourceBundle.translate("Reader.upconnectTab"),
				ReaderConfigUI.createImageIcon("upconnect-config.png", ""),
				_upconnectPanel);
		_firmwarePanel = new FirmwarePanel(this);
		_firmwarePanel.setBorder(new EmptyBorder(8,8,8,8));
		_firmwarePanel.setEnabled(false);
		_tabbedPane.addTab(ResourceBundle.translate("Reader.firmwareTab"),
				ReaderConfigUI.createImageIcon("reader-firmware.png", ""),
				_firmwarePanel,
				ResourceBundle.translate("Reader.firmware.tip"));
		// Picking an entry from the drop-down changes the editor item without a keystroke, so the
		// button state is refreshed when the popup closes or is cancelled.
		_hostname.addPopupMenuListener(new PopupMenuListener(){
			public void popupMenuCanceled(PopupMenuEvent e) {
				updateButtonState();
			}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				updateButtonState();
			}
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}
		});
	}
		
    // This interface method is called as firmware is downloaded to the reader.
    public void firmwareUpdateEvent(final FirmwareUpdate event) {
		SwingUtilities.invokeLater(new SwingRunnable(event) {
			public void run() {
				_frame.setProgress(((FirmwareUpdate)obj).percent);
			}
			});		
    }
	
    // This message is given as a discovery message is received in response to the async discovery request.
	public void udpDiscoveryEvent(UDPDiscoveryEvent event) {
		UDPChannelSettings settings = event.getUDPChannelSettings();
		if (settings != null) {
			// The first reply after scan(true) empties the list, so readers that no longer answer
			// disappear; a scan(false) keeps existing entries.
			if(_clearEntries){
				_hostname.removeAllItems();
			}
			_clearEntries = false;
			// The seeded default string is removed only when it sits at index 0 and matches
			// exactly, which leaves a user-typed string in place.
			if (_readerList.getSize() > 0) {
				Object item = _readerList.getElementAt(0);
				if (item instanceof String) {
					if(((String)item).equals("192.168.1.129")){
						_readerList.removeElementAt(0);
					};
				}
			}
			// A reader already listed, judged by UDPChannelSettings.equals, is not added again;
			// only its IP address is refreshed from the reply.
			boolean found = false;
			for (int i = 0; i < _readerList.getSize() && !found; i++) {
				UDPChannelSettings udpSettings = (UDPChannelSettings)_readerList.getElementAt(i);
				found = settings.equals(udpSettings);
				if (found) {
					udpSettings.setIPAddress(settings.getIPAddress());
					break;
				}
			}
			if (!found) {
				boolean inserted = false;
				for (int i = 0; i < _readerList.getSize() && !found; i++) {
					UDPChannelSettings udpSettings = (UDPChannelSettings)_readerList.getElementAt(i);		
					if (settings.getIPAddress().compareTo(udpSettings.getIPAddress()) < 0) {
						_readerList.insertElementAt(settings, i);
						inserted = true;
						break;
					}
				}
				if (!inserted) {
					_readerList.addElement(settings);
				}
				// Connect is enabled once a new reader has been listed, unless a load is running.
				_readerConnect.setEnabled(_loadReaderWorkers.size() == 0);		
			}
		}
	}

    // This message is given as one of the panels in the tab view is selected
	public void stateChanged(ChangeEvent e) {
		if ((_upconnectPanel != null) && (_tabbedPane != null)) {
            boolean isSelected = (_tabbedPane.getSelectedComponent() == _upconnectPanel);
			_upconnectPanel.showing(isSelected);
        }
	}

    /**
     * The reader must be a NetworkReader because of the cast. Registering the listener here routes
     * its firmware progress to firmwareUpdateEvent.
     */
    public void setReader(Reader reader) {
        _reader = (NetworkReader)reader;
        _reader.setFirmwareUpdateListener(this);
        if (reader instanceof M200Reader) {
            ((M200Reader)reader).setIsJapan(ReaderConfigUI.isJapan());
        }
    }

    /**
     * Resets the page each time it is shown. It selects the first tab, clears all four panels,
     * starts rediscovery and, on the serial path, begins loading the supplied reader at once.
     */
    public void showingPanel() {
        _tabbedPane.setSelectedIndex(0);
		// The previous wizard page's id decides the mode; coming from "selectport" means a serial
		// connection, so the address bar is hidden.
		_serialConnect = getBackId().equals("selectport");
		_top.setVisible(!_serialConnect);
		_networkPanel.clearSettings();
		_securityPanel.clearSettings();
		_upconnectPanel.clearSettings();
		_firmwarePanel.clearSettings();
		if (_serialConnect && _reader != null) {
            loadReaderStart(_reader);
		}
		if (_hostname.getItemCount() > 0) {
			_hostname.setSelectedIndex(0);						
		}
		if (_discoveryTimer == null) {
			// The rediscovery timer fires every 30000 ms, that is 30 s. It is created once, runs
			// while this page shows and is stopped in exitingPanel.
			_discoveryTimer = new Timer(30000, new DiscoveryTimerListener());
		}
		_discoveryTimer.start();
		// Rescans without clearing, so entries already listed survive returning to this page.
		scan(false);
		Object item = _hostname.getEditor().getItem();
		if (item != null) {
			// An editor still holding a serial port name such as "COM3" from the serial path is
			// blanked, so it cannot be read as a hostname.
			if (item.toString().startsWith("COM")) {
				_hostname.getEditor().setItem("");				
			}
		}
    }
	
    /**
     * Stops rediscovery while another page shows; showingPanel starts the same timer again.
     */
    public void exitingPanel() {
		if (_discoveryTimer != null) {
			_discoveryTimer.stop();
		}
    }
	
    /**
     * Status text is handed to the frame on the Swing thread, so worker threads can call this
     * directly.
     */
    public void setStatus(final String s) {
		SwingUtilities.invokeLater(new SwingRunnable(s) {
			public void run() {
				_frame.setStatus((String)obj);
			}
			});
    }

    /**
     * Puts every control into either the idle or the busy state, chosen by whether any load worker
     * is still running. It is synchronized with the load callbacks, which change the worker set.
     */
    public synchronized void updateButtonState() {
		if (_loadReaderWorkers.size() == 0) {
			_frame.setEnabled(true);
			_networkPanel.setEnabled(_readerContacted);
			_securityPanel.setEnabled(_readerContacted);
			_upconnectPanel.setEnabled(_readerContacted);
			_firmwarePanel.setEnabled(_readerContacted);
			_sslConnect.setEnabled(true);
			_readerStopConnect.setEnabled(false);
			// In the idle state Connect is enabled only for a usable target: typed text that is
			// not blank after trimming, so "   " disables it, or a discovered entry that has an IP
			// address.
			Object item = _hostname.getEditor().getItem();
			if (item instanceof String) {
				String host = (String)item;
				if (host != null) {
					host = host.trim();				
				}
				_readerConnect.setEnabled((host != null) && (host.length() > 0));
			}
			else {
				String host = ((UDPChannelSettings)item).getIPAddress();
				_readerConnect.setEnabled(host != null);
			}
			_readerScan.setEnabled(true);
		}
		else {
			_frame.setEnabled(false);
			_networkPanel.setEnabled(false);
			_securityPanel.setEnabled(false);
			_upconnectPanel.setEnabled(false);
			_firmwarePanel.setEnabled(false);
			_readerConnect.setEnabled(false);
			_sslConnect.setEnabled(false);
			_readerStopConnect.setEnabled(true);
			_readerScan.setEnabled(false);
		}
    }
	
	/**
	 * With a null reader, builds candidate readers from the selected entry and starts one thread
	 * per candidate; with a given reader, loads only that one. Either way the page then enters the
	 * busy state.
	 */
	public synchronized void loadReaderStart(Reader r) {
		_frame.setProgress(true);
        if (r == null) {
            ReaderType readerType = getReaderType();
            
            // Start threads to load the net settings, the upconnect settings, the reader settings and the
            // security appropriately for the kind of reader that it is.
            if (readerType == ReaderType.M200) {
				_sslConnect.setSelected(false);
            }
            else if (readerType == ReaderType.M250) {
                if (isSSL()) {
                    _sslConnect.setSelected(true);
                }
            }
            
            // If we understand M200 settings, attempt to connect that way
			if (!_sslConnect.isSelected() && readerType != ReaderType.M250) {
				// M200 connects default to port 6500 unless a port was typed or discovered.
				M200Reader m200 = new M200Reader(getReaderHostname(), getReaderPort(false, 6500));
                m200.setIsJapan(ReaderConfigUI.isJapan());
				m200.getInterfaceSettings("eth0").setMACAddress(getReaderMACAddress());
				m200.setUDPChannel(UDPChannel.getUDPChannel());
	            _loadReaderWorkers.add(new LoadReaderWorker(_frame, this, m200));
            }
            
            // If we understand M250 settings, attempt to connect that way
            if (readerType != ReaderType.M200) {
                // M250 defaults to 443 with SSL and 80 without. For a discovered entry,
                // getReaderPort prefers the advertised HTTPS or plain port.
                M250Reader m250 = new M250Reader(getReaderHostname(), getReaderPort(_sslConnect.isSelected(), _sslConnect.isSelected() ? 443 : 80));
                m250.getInterfaceSettings("eth0").setMACAddress(getReaderMACAddress());
                m250.setUDPChannel(UDPChannel.getUDPChannel());    
                m250.getInterfaceSettings("eth0").setSSLConnect(_sslConnect.isSelected());
                _loadReaderWorkers.add(new LoadReaderWorker(_frame, this, m250)); 
            }
            
            // Get all the reader reads started in backgrounds threads.
            for (LoadReaderWorker worker : _loadReaderWorkers) {
                new Thread(worker).start();
            }
        }
        else {
            // A supplied M250 follows the current toggle, while any other reader forces the toggle
            // off.
            if (r instanceof M250Reader) {
                ((M250Reader)r).getInterfaceSettings("eth0").setSSLConnect(_sslConnect.isSelected());
            }
            else {
                _sslConnect.setSelected(false);
            }
            
            // The reader has already been determined - use it to load all the current reader settings
            LoadReaderWorker worker = new LoadReaderWorker(_frame, this, r);
            _loadReaderWorkers.add(worker);
            new Thread(worker).start();
        }
		updateButtonState();
	}
	
	/**
	 * Interrupts every running worker and empties the set. Later callbacks from those workers then
	 * find no matching entry, and the page returns to the idle state.
	 */
	public synchronized void loadReaderCancel() {
		_frame.setProgress(false);
		for (LoadReaderWorker worker : _loadReaderWorkers) {
			worker.interrupt();
		}
		_loadReaderWorkers.clear();
		setStatus("");
		updateButtonState();
	}
	
	/**
	 * Handles the first worker to finish. It fits the tabs to the reader's model, fills all
	 * panels, cancels the competing workers and writes the reached address back into the combo
	 * box.
	 */
	public synchronized void loadReaderSuccess(LoadReaderWorker worker) {
        NetworkReader reader = (NetworkReader)worker.getReader();
        // M250 readers lose the security tab. The loop runs backward so that removing a tab does
        // not shift tabs still to be checked.
        if (reader instanceof M250Reader) {
            for (int i = _tabbedPane.getTabCount() - 1; i >= 0; i--) {
                if (_tabbedPane.getTitleAt(i).equals(ResourceBundle.translate("Reader.securityTab"))) {
                    _tabbedPane.removeTabAt(i);
                }
            }
        }
        else {
            boolean hasSecurity = false;
            for (int i = _tabbedPane.getTabCount() - 1; i >= 0; i--) {
                if (_tabbedPane.getTitleAt(i).equals(ResourceBundle.translate("Reader.securityTab"))) {
                    hasSecurity = true;
                }
            }
            // Other models get the security tab back at index 2, between upconnect and firmware,
            // if it is not already present.
            if (!hasSecurity) {
                _tabbedPane.insertTab(ResourceBundle.translate("Reader.securityTab"),
				       ReaderConfigUI.createImageIcon("user-config.png", ""),
				       _securityPanel, null, 2);
            }
        }        
        reader.setFirmwareUpdateListener(this);
		_frame.setProgress(false);
        _readerContacted = true;
        InterfaceSettings eth0 = reader.getInterfaceSettings("eth0");
		// The winner is removed before the rest are interrupted, so only losing workers are
		// cancelled.
		_loadReaderWorkers.remove(worker);
		for (LoadReaderWorker lrw : _loadReaderWorkers) {
			lrw.interrupt();
		}
		_loadReaderWorkers.clear();
		_networkPanel.loadSettings(reader);
		_securityPanel.loadSettings(reader);
		_upconnectPanel.loadSettings(reader);
		_firmwarePanel.loadSettings(reader);
		_isDHCP = eth0.isDHCP();
		updateButtonState();
        // A serial reader has no network address to show in the address bar.
        if (!reader.isSerial()) {
            setReaderHostname(reader.getDevice(), eth0.getCurrentPort(),
                    eth0.isSSLConnect());
        }
	}
	
	/**
	 * Drops the failed worker and acts only when none remain, so a race where one model fails and
	 * another succeeds stays silent. An empty message shows no dialog.
	 */
	public synchronized void loadReaderFail(LoadReaderWorker worker, String errorMsg) {
		_loadReaderWorkers.remove(worker);
		if (_loadReaderWorkers.size() == 0) {
			_frame.setProgress(false);
			updateButtonState();
			// On the serial path the panels still show the supplied reader's settings but stay
			// disabled, and a fixed translated message replaces the worker's text.
			if (_serialConnect) {
				_networkPanel.loadSettings(_reader);
				_firmwarePanel.loadSettings(_reader);
				_upconnectPanel.loadSettings(_reader);
				_securityPanel.loadSettings(_reader);
				_networkPanel.setEnabled(false);
				_firmwarePanel.setEnabled(false);
				_upconnectPanel.setEnabled(false);
				_securityPanel.setEnabled(false);
				if (errorMsg.length() > 0) {
					JOptionPane.showMessageDialog(this, ResourceBundle.translate("Reader.serialToNetwork"),
						WizardFrame.getFrame().getTitle(), JOptionPane.ERROR_MESSAGE);
				}
			}
			else {
				if (errorMsg.length() > 0) {
					JOptionPane.showMessageDialog(this, errorMsg, WizardFrame.getFrame().getTitle(), JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Runs after settings were written. It updates the stored port and address, reloads the reader
	 * when doVerify asks for it, rescans and confirms to the user.
	 */
	public synchronized void saveReaderSuccess(Reader reader) {
		setStatus("");
		NetworkReader networkReader = (NetworkReader)reader;
        InterfaceSettings eth0 = networkReader.getInterfaceSettings("eth0");
		String address = null;
		if (!networkReader.isSerial()) {
            networkReader.updatePort();
            // The list entry is matched by eth0's MAC address and only its port is changed, since
            // the IP argument is null.
            updateReaderList(eth0.getMACAddress(), null, eth0.getCurrentPort());
            // With eth0 disabled, the address reported by eth1 becomes the address to reach;
            // otherwise eth0's reported address is used. If neither reports one, the reader's
            // current device name is kept.
            if (!eth0.isEnabled()) {
                InterfaceSettings eth1 = networkReader.getInterfaceSettings("eth1");
                if (eth1 != null && eth1.isActive()) {
                    if (eth1.getIPAddressStatus() != null) {
                        address = eth1.getIPAddressStatus();
                    }
                }
            }
            else if (eth0 != null && eth0.isActive()) {
                if (eth0.getIPAddressStatus() != null) {
                    address = eth0.getIPAddressStatus();					
                }                
            }
			if (address != null) {
				networkReader.setDevice(address);
			}
			else {
				address = networkReader.getDevice();
			}
			setReaderHostname(address, eth0.getCurrentPort(),
				eth0.isSSLConnect());
			_sslConnect.setSelected(eth0.isSSLConnect());
		}
		_frame.setProgress(false);
		updateButtonState();
		// Reloading here starts new workers, so the page re-enters the busy state right after this
		// method made it idle.
		if (reader.doVerify()) {
			loadReaderStart(reader);
		}
		scan(false);
		JOptionPane.showMessageDialog(this, ResourceBundle.translate("Reader.updateSuccess"));
	}

	/**
	 * Restores the idle state before the blocking dialog, so the controls are usable once the
	 * error is dismissed.
	 */
	public synchronized void saveReaderFail(String errorMsg) {
		setStatus("");
		_frame.setProgress(false);
		updateButtonState();
		JOptionPane.showMessageDialog(this, errorMsg, WizardFrame.getFrame().getTitle(), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Busy state for saves. Unlike the loading state it does not enable Stop, and
	 * updateButtonState in saveReaderSuccess or saveReaderFail restores the controls.
	 */
	public synchronized void disableActions() {
		_frame.setEnabled(false);
		_frame.setProgress(true);
		_networkPanel.setEnabled(false);
		_firmwarePanel.setEnabled(false);
		_securityPanel.setEnabled(false);
		_upconnectPanel.setEnabled(false);
		_readerConnect.setEnabled(false);
		_readerScan.setEnabled(false);
		_sslConnect.setEnabled(false);
	}

	public String getReaderHostname() {
		String hostname = "";
		Object item = _hostname.getEditor().getItem();
		if (item instanceof String) {
			String temp = (String)item;
			if (temp != null) {
				hostname = temp.trim();
				int colonIndex = hostname.indexOf(":");
				if (colonIndex != -1) {
					hostname = hostname.substring(0, colonIndex);
				}
			}
		}
		else { // discovered reader: connect using its IP address
            hostname = ((UDPChannelSettings)item).getIPAddress();			
		}
		return hostname;
	}

	public int getReaderPort(boolean ssl, int defaultPort) {
		int port = defaultPort;
		Object item = _hostname.getEditor().getItem();
		try {
			if (item instanceof String) {
				String temp = (String)item;
				if (temp != null) {
					temp = temp.trim();
					int index = temp.indexOf("[");
					if (index != -1) {
						temp = temp.substring(0, index);
						temp = temp.trim();
					}
					index = temp.indexOf(":");
					if (index != -1) {
						temp = temp.substring(index + 1);
						if (temp.length() > 0) {
							port = Integer.parseInt(temp);
						}	
					}
				}
			}
			else {
				UDPChannelSettings udpSettings = (UDPChannelSettings)item;
				// For SSL a discovered entry falls back from its HTTPS port to its plain port and
				// then to 443. Without SSL only the plain port can replace defaultPort.
				if (ssl) {
					if (udpSettings.getHTTPSPort() != null) {
						port = Integer.parseInt(udpSettings.getHTTPSPort());
					}
					else if (udpSettings.getPort() != null) {
						port = Integer.parseInt(udpSettings.getPort());
					}
					else {
						port = 443;
					}
				}
				else {
					if (udpSettings.getPort() != null) {
						port = Integer.parseInt(udpSettings.getPort());
					}
				}
			}
		}
		catch (NumberFormatException e) {}
		return port;
	}
    
    /**
     * Only a discovered entry has a known model, taken from isM250; anything else is UNKNOWN.
     */
    private ReaderType getReaderType() {
        ReaderType rt = ReaderType.UNKNOWN;
		Object item = _hostname.getEditor().getItem();
		if (item != null) {
			if (item instanceof UDPChannelSettings) {
                rt = ((UDPChannelSettings)item).isM250() ? ReaderType.M250 : ReaderType.M200;
            }
        }
        return rt;
	}
    
	/**
	 * True only for a discovered M250 whose plain port is missing or "0" while its HTTPS port is
	 * set and not zero. For example, port "0" with HTTPS "443" gives true, and port "80" gives
	 * false. Unparsable numbers give false.
	 */
	private boolean isSSL() {
		boolean rc = false;
		Object item = _hostname.getEditor().getItem();
		if (item != null) {
			if (item instanceof UDPChannelSettings) {
				try {
					UDPChannelSettings udpSettings = (UDPChannelSettings)item;
					if (udpSettings.isM250()) {					
						int port = 0;
						if (udpSettings.getPort() != null) {
							port = Integer.parseInt(udpSettings.getPort());
						}
						if (port == 0 && udpSettings.getHTTPSPort() != null) {
							int httpsPort = Integer.parseInt(udpSettings.getHTTPSPort());
							rc = (httpsPort != 0);
						}
					}
				}
				catch (NumberFormatException e) {}
			}
		}		
		return rc;
		
	}
	
	public void setReaderHostname(String hostname, int port, boolean ssl) {
		Object item = _hostname.getEditor().getItem();
		if (item != null && item instanceof UDPChannelSettings) {
			UDPChannelSettings udpSettings = (UDPChannelSettings)item;
			udpSettings.setIPAddress(hostname);
			if (ssl) {
			    udpSettings.setHTTPSConnect(true);
				udpSettings.setHTTPSPort(Integer.toString(port));
			}
			else {
			    udpSettings.setHTTPSConnect(false);
				udpSettings.setPort(Integer.toString(port));
			}
			// Removing and re-adding the entry moves it to the end of the list and fires model
			// events so the box shows the changed text; reselecting keeps it in the editor.
			_hostname.removeItem(item);
			_hostname.addItem(item);
			_hostname.setSelectedItem(item);
		}
		else {
			_hostname.getEditor().setItem(hostname + ":" + port);
		}
	}

	/**
	 * Null for a typed address, because only discovery supplies a MAC. It is passed straight into
	 * the reader's eth0 settings.
	 */
	public byte[] getReaderMACAddress() {
		byte[] macAddress = null;
        Object item = _hostname.getEditor().getItem();
        if (item instanceof UDPChannelSettings) {
            macAddress = ((UDPChannelSettings)item).getMACAddress();
        }
        return macAddress;
	}
    
    /**
     * Finds the list entry whose MAC equals macAddress and sets its port, and its IP when one is
     * given. Only the first match is changed, and a null MAC changes nothing.
     */
    private void updateReaderList(byte[] macAddress, String ipAddress, int port) {
    	if (macAddress != null) {
    		for (int i = 0; i < _readerList.getSize(); i++) {
    			Object item = _readerList.getElementAt(i);
    			if (item instanceof UDPChannelSettings) {
    				UDPChannelSettings udpSettings = (UDPChannelSettings)item;
                    if (Arrays.equals(macAddress, udpSettings.getMACAddress())) {
                        Object editorItem = _hostname.getEditor().getItem();
                        boolean insert = false;
                        if (editorItem != null) {
                            if (editorItem instanceof UDPChannelSettings) {
                                // When the matched entry is the one in the editor, it is taken out
                                // and put back at the same index and reselected, so the box
                                // refreshes the shown entry without moving it.
                                if (udpSettings.equals(editorItem)) {
                                    insert = true;
                                    _readerList.removeElementAt(i);
                                }
                            }
                        }
                            if (ipAddress != null) {
                                udpSettings.setIPAddress(ipAddress);
                            }
                            udpSettings.setPort(Integer.toString(port));
                            if (insert) {
                                _readerList.insertElementAt(udpSettings, i);
                                _readerList.setSelectedItem(udpSettings);                
                            }
                        break;
                    }
    			}
    		}
    	}
    }
	
	/**
	 * The flag must be set before discovery starts, because replies read it to decide whether to
	 * clear the list. A failure to send the request is ignored, and the list stays as it was.
	 */
	public void scan(boolean clearEntries) {
		_clearEntries = clearEntries;		
		try {
			UDPChannel.getUDPChannel().doDiscovery();
		}
		catch (UDPDiscoveryException e) {};
	}
	
	/**
	 * Requires a non-empty translation for key, since its first character becomes the mnemonic.
	 */
	public char getMnemonic(String key) {
		return ResourceBundle.translate(key).charAt(0);
	}

	/**
	 * UNKNOWN means the entry was typed rather than discovered, so both reader models may be
	 * tried.
	 */
	private enum ReaderType {M200, M250, UNKNOWN};

	/**
	 * Carries one value into code run later by invokeLater; each caller overrides run and casts
	 * obj back to its type.
	 */
	static class SwingRunnable implements Runnable {
		protected Object obj;
		public SwingRunnable(Object obj) {this.obj = obj;}
		public void run() {}
	}
	
	// About dialog OK button pressed.
	static class OkAction extends AbstractAction{
		JDialog aboutBox;
		protected OkAction(JDialog aboutBox){
			super("OkAction");
			this.aboutBox = aboutBox;
		}
		/**
		 * Hides the about dialog without disposing it, so it can be shown again.
		 */
		public void actionPerformed(ActionEvent e){
			aboutBox.setVisible(false);
		}
	}
	
	/**
	 * Connect button action; passing null makes loadReaderStart build candidates from the combo
	 * box.
	 */
	static class ReaderConnectAction extends AbstractAction {
		NetworkReaderPanel _panel;
		protected ReaderConnectAction(NetworkReaderPanel panel) {
			super(ResourceBundle.translate("Reader.connect"));
			_panel = panel;
		}
		public void actionPerformed(ActionEvent e) {
            _panel.loadReaderStart(null);
		}
	}

	/**
	 * Stop button action; it cancels every running load.
	 */
	static class ReaderStopConnectAction extends AbstractAction {
		NetworkReaderPanel _panel;
		protected ReaderStopConnectAction(NetworkReaderPanel panel) {
			super(ResourceBundle.translate("Reader.stopConnect"));
			_panel = panel;
		}
		public void actionPerformed(ActionEvent e) {
			_panel.loadReaderCancel();
		}
	}
	
	/**
	 * Scan button action; it clears the list so only readers that answer remain.
	 */
	static class ReaderScanAction extends AbstractAction {
		NetworkReaderPanel _panel;
		protected ReaderScanAction(NetworkReaderPanel panel) {
			super(ResourceBundle.translate("Reader.scan"));
			_panel = panel;
		}
		public void actionPerformed(ActionEvent e) {
			_panel.scan(true);
		}
	}

	/**
	 * Wired to the hostname editor in initialize; it reaches the panel's private button directly
	 * because it is nested in the panel.
	 */
	static class ReaderEntryFieldListener implements ActionListener, KeyListener {
		private NetworkReaderPanel _panel;
		public ReaderEntryFieldListener(NetworkReaderPanel panel) {
			_panel = panel;
		}
		/**
		 * Enter in the editor acts like pressing Connect.
		 */
		public void actionPerformed(ActionEvent e) {
			_panel._readerConnect.doClick();
		}
		/**
		 * Each typed character can change whether the host text is blank, so the buttons are
		 * rechecked.
		 */
		public void keyTyped(KeyEvent e) {
			_panel.updateButtonState();
		}
		public void keyPressed(KeyEvent e) {}
		public void keyReleased(KeyEvent e) {}
	}
	
	/**
	 * Timer callback that rescans without clearing the list, so existing entries stay while new
	 * readers are added.
	 */
	class DiscoveryTimerListener implements ActionListener {
		public void	actionPerformed(ActionEvent e) {
			scan(false);
		}
	}
	
	/**
	 * Renders list entries from toString, which for discovered readers is the settings object's
	 * own text.
	 */
	class HostnameListRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean sel, boolean hasFocus) {
			super.getListCellRendererComponent(list, value, index, sel, hasFocus);
			if (value instanceof String) {
				setText(value.toString());
			}
			else if (value instanceof UDPChannelSettings) {
				setText(((UDPChannelSettings)value).toString());
			}
			return this;			
		}
	}
}

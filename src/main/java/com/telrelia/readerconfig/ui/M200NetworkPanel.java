/*
 * Lets the user view and edit the "eth0" network settings of a NetworkReader and send them back to
 * the reader. loadSettings copies the reader's eth0 InterfaceSettings into the General and
 * Advanced tabs and then enables the controls. The update button runs isValidSettings, then
 * checkScope, then saveSettings, and then starts a SaveReaderWorker on a new thread. The DHCP
 * checkbox and the reader's UDP flag decide which controls are editable. loadSettings must run
 * before the update button is used, because the save path reads _reader without a null check.
 */
package com.telrelia.readerconfig.ui;

import com.telrelia.readerconfig.reader.InterfaceSettings;
import com.telrelia.readerconfig.reader.NetworkReader;
import com.telrelia.readerconfig.utilities.IPAddress;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/*****************************************************************************
*
*  Interface to allow users to enter the network parameters for the M200
*
*****************************************************************************/
public class M200NetworkPanel extends JPanel implements ActionListener {

  /**
   * Set by loadSettings and null before then; setEnabled handles null, but saveSettings,
   * checkScope and the update path do not.
   */
  private NetworkReader 	_reader;
  private ReaderPanel 	_readerPanel;
  
  private JLabel 		_readerDevice;
  private JLabel 		_hostname;
  private Spinner _port;
  private IPAddressField 	_ipAddress;
  private IPAddressField 	_subnet;
  private IPAddressField _gateway;
  private Spinner _keepAliveRequests;
  private Spinner _keepAliveTimeout;
  private Spinner _bufferSize;
  private Spinner _timeout;
  
  private JButton 		_update;
  private JCheckBox 		_dhcp;
  
  /**
   * Capability flags cached from eth0 in loadSettings and read by setEnabled; both stay false
   * until the first load, so DHCP and port start disabled.
   */
  private boolean 		_supportsDHCP;
  private boolean 		_supportsPort;
  private boolean         _wasStatic;
  
  /**
   * Puts the device label and separator in the north, the General/Advanced tabs in the centre and
   * the update button in the south; the DHCP checkbox and the update button share this panel as
   * listener, and actionPerformed tells them apart by event source.
   */
  public M200NetworkPanel( ReaderPanel panel )
  {
    super(new BorderLayout());
    setOpaque(false);
    
    SettingsPanel top = new SettingsPanel();
    
    _readerPanel = panel;
    
    _readerDevice = new JLabel(ResourceBundle.translate("Reader.nonSelected"));
    _readerDevice.setOpaque(false);
    _readerDevice.setBorder(new EmptyBorder(8,14,0,0));
    
    top.addRow(_readerDevice,true,true);
    top.addRow(4);
    top.addSeparator(ResourceBundle.translate("Reader.networkSettings"));
    this.add(top,BorderLayout.NORTH);
    
    SettingsPanel general = new SettingsPanel();
    SettingsPanel advanced = new SettingsPanel();
    
    _ipAddress = new IPAddressField();
    _port = new Spinner(6500,1,65535,1);
    _port.setColumns(4);
    _subnet = new IPAddressField(false);
    _gateway = new IPAddressField();
    _hostname = new JLabel();
    _hostname.setOpaque(false);
    _dhcp = new JCheckBox("");
    // Toggling DHCP makes actionPerformed call setEnabled(true), which recomputes whether the
    // address fields are editable.
    _dhcp.addActionListener(this);
    _dhcp.setOpaque(false);
    
    _keepAliveRequests = new Spinner(2, 2, 254, 1);
    _keepAliveRequests.setColumns(4);
    _keepAliveTimeout = new Spinner(1000,10,10000,1);
    _keepAliveTimeout.setColumns(4);
    _bufferSize = new Spinner(1400,10,1400,1);
    _bufferSize.setColumns(4);
    _timeout = new Spinner(500, 100, 10000, 1);
    _timeout.setColumns(4);
    
    _update = new JButton(ResourceBundle.translate("Reader.updateNetwork"),ReaderConfigUI.createImageIcon("save.png", ""));
    _update.setOpaque(false);
    _update.addActionListener(this);
    
    general.setBorder(new EmptyBorder(10,10,5,5));
      
    general.addRow(new JLabel(ResourceBundle.translate("Reader.DHCP")), _dhcp, false);
    general.addRow(new JLabel(ResourceBundle.translate("Reader.hostname")), _hostname, false);
    general.addRow(new JLabel(ResourceBundle.translate("Reader.ipAddress")), _ipAddress, false);
    general.addRow(new JLabel(ResourceBundle.translate("Reader.netPort")), _port, false);
    general.addRow(new JLabel(ResourceBundle.translate("Reader.subnetMask")), _subnet, false);
    general.addRow(new JLabel(ResourceBundle.translate("Reader.gateway")), _gateway, false);
    
    advanced.setBorder(new EmptyBorder(10,10,5,5));

    advanced.addRow(new JLabel(ResourceBundle.translate("Reader.keepAliveRequests")), _keepAliveRequests, false);
    advanced.addRow(new JLabel(ResourceBundle.translate("Reader.keepAliveTimeout")), _keepAliveTimeout, false);
    advanced.addRow(new JLabel(ResourceBundle.translate("Reader.networkBuffer")), _bufferSize, false);
    advanced.addRow(new JLabel(ResourceBundle.translate("Reader.networkTimeout")), _timeout, false);
    
    JTabbedPane tab = new JTabbedPane();
  	tab.setOpaque(false);
  	tab.setPreferredSize(new Dimension(400,400));
  	
  	tab.add("General", general);
  	tab.add("Advanced", advanced);
    
  	this.add(tab, BorderLayout.CENTER);
    
    SettingsPanel bottom = new SettingsPanel();
    bottom.addRow(new JLabel(""), _update, false);
    this.add(bottom,BorderLayout.SOUTH);
  }

  /**
   * Caches the reader and its eth0 capabilities, fills every control from eth0, then enables the
   * panel; when DHCP is unsupported the checkbox is forced off and the hostname label keeps its
   * previous text.
   */
  public void loadSettings( NetworkReader reader ) {
    InterfaceSettings eth0 = reader.getInterfaceSettings("eth0");
    
    _reader = reader;
    _supportsDHCP = eth0.supportsDHCP();
    _supportsPort = eth0.supportsPort();
    
    if (eth0.supportsDHCP()) {
      _hostname.setText(eth0.getHostname());
      _dhcp.setSelected(eth0.isDHCP());
    } else {
      _dhcp.setSelected(false);
    }
    
    _wasStatic = !_dhcp.isSelected();
    
    if (_reader.getModel() != null) {
      _readerDevice.setText(ResourceBundle.translate("Reader.current",_reader.getDevice(),_reader.getModel()));
    } else {
      _readerDevice.setText(ResourceBundle.translate("Reader.currentNoModel",_reader.getDevice()));
    }
    
    _ipAddress.setText(eth0.getIPAddress());
    _port.setIntValue(eth0.getPort());
    _subnet.setText(eth0.getSubnetMask());
    
    if (eth0.getGatewayAddress()==null||eth0.getGatewayAddress().equals("0.0.0.0")) {
      _gateway.clear();
    } else {
      _gateway.setText(eth0.getGatewayAddress());
    }
    
    _keepAliveRequests.setIntValue(eth0.getKeepAlive());
    _keepAliveTimeout.setIntValue(eth0.getKeepAliveTimeout());
    
    _bufferSize.setIntValue(eth0.getBufferSize());
    _timeout.setIntValue(eth0.getTimeout());
    
    // Runs after the values are loaded so the DHCP state just read decides which address fields
    // are editable.
    setEnabled(true);
  }
  
  /**
   * Resets only the device label and address texts; the spinners, checkbox and cached _reader keep
   * their last values.
   */
  public void clearSettings() {
    _readerDevice.setText(ResourceBundle.translate("Reader.nonSelected"));
    _hostname.setText("");
    _ipAddress.setText("");
    _subnet.setText("");
    _gateway.setText("");
  }
  
  /**
   * With no reader yet, UDP is taken as false, so only the cached capability flags and the DHCP
   * box limit the controls; address, subnet and gateway are editable only while DHCP is unchecked,
   * and the four advanced spinners are locked on UDP connections.
   */
  public void setEnabled(boolean enabled) {
	boolean udpConnection = false;
	  
	if (_reader !=null) {
		udpConnection = _reader.isUDP();
	}
    
    _dhcp.setEnabled(enabled && _supportsDHCP);
    _ipAddress.setEnabled(enabled && !_dhcp.isSelected());
    _port.setEnabled(enabled && _supportsPort);
    _subnet.setEnabled(enabled && !_dhcp.isSelected());
    _gateway.setEnabled(enabled && !_dhcp.isSelected());
    
    _keepAliveRequests.setEnabled(enabled && !udpConnection);
    _keepAliveTimeout.setEnabled(enabled && !udpConnection);
    
    _bufferSize.setEnabled(enabled && !udpConnection);
    _timeout.setEnabled(enabled && !udpConnection);
    
    _update.setEnabled(enabled);
  }
  
  /**
   * Copies the controls into the reader's eth0 settings object; actionPerformed calls it after
   * checkScope, which must still see the old eth0 address, and before starting SaveReaderWorker,
   * which works from these values.
   */
  public void saveSettings() {
    InterfaceSettings eth0 = _reader.getInterfaceSettings("eth0");
    
    if (_dhcp.isSelected()) {   
      eth0.setHostname("");
      eth0.setIPAddress("0.0.0.0");
      eth0.setPort(_port.getIntValue());
      eth0.setIsDHCP(true);
      eth0.setSubnetMask("0.0.0.0");
      eth0.setGatewayAddress("0.0.0.0");
      
      eth0.setKeepAlive(_keepAliveRequests.getIntValue());
      eth0.setKeepAliveTimeout(_keepAliveTimeout.getIntValue());
      
      eth0.setBufferSize(_bufferSize.getIntValue());
      eth0.setTimeout(_timeout.getIntValue());
      
      _reader.setFirmwareUpdate(false);
    } else {
      String gatewayAddress = _gateway.getText();
      
      if (gatewayAddress.length()==0) {
        gatewayAddress = "0.0.0.0";
      }
        
      eth0.setHostname("");
      eth0.setIPAddress(_ipAddress.getText());
      eth0.setPort(_port.getIntValue());
      eth0.setIsDHCP(false);
      eth0.setSubnetMask(_subnet.getText());
      eth0.setGatewayAddress(gatewayAddress);
      
      eth0.setKeepAlive(_keepAliveRequests.getIntValue());
      eth0.setKeepAliveTimeout(_keepAliveTimeout.getIntValue());
      
      eth0.setBufferSize(_bufferSize.getIntValue());
      eth0.setTimeout(_timeout.getIntValue());
      
      _reader.setFirmwareUpdate(false);
    }
  }
  
  /**
   * Skips every check under DHCP; otherwise the IPAddress constructor throwing
   * IllegalArgumentException marks a bad entry, and checks run in the order address, subnet,
   * gateway, stopping at the first failure with an error dialog and focus on that field.
   */
  private boolean isValidSettings() {
    
    if (!_dhcp.isSelected()) {
      try {
        new IPAddress(_ipAddress.getText());
      } catch (IllegalArgumentException x) {
        JOptionPane.showMessageDialog((JPanel)_readerPanel,ResourceBundle.translate("Reader.addressError"),WizardFrame.getFrame().getTitle(),JOptionPane.ERROR_MESSAGE);
        _ipAddress.requestFocus();
        return false;
      }
      
      try {
        new IPAddress(_subnet.getText());
      } catch (IllegalArgumentException x) {
        JOptionPane.showMessageDialog((JPanel)_readerPanel,ResourceBundle.translate("Reader.subnetError"),WizardFrame.getFrame().getTitle(),JOptionPane.ERROR_MESSAGE);
        _subnet.requestFocus();
        return false;
      }
      
      try {
        // The gateway is optional, so an empty field passes and is later saved as 0.0.0.0.
        if (_gateway.getText().length()>0) {
          new IPAddress(_gateway.getText());
        }
      } catch (IllegalArgumentException x) {
        JOptionPane.showMessageDialog((JPanel)_readerPanel,ResourceBundle.translate("Reader.gatewayError"),WizardFrame.getFrame().getTitle(),JOptionPane.ERROR_MESSAGE);
        _gateway.requestFocus();
        return false;
      }
    }
    return true;
  }
  
  private boolean checkScope() {
    InterfaceSettings eth0 = _reader.getInterfaceSettings("eth0");
    
    if (_dhcp.isSelected()||eth0.getIPAddress().equals("0.0.0.0")) return true;
    
    // Parsing here relies on isValidSettings having already accepted the address and subnet text.
    IPAddress currentAddress = new IPAddress(eth0.getIPAddress());
    IPAddress newAddress = new IPAddress(_ipAddress.getText());
    IPAddress subnetAddress = new IPAddress(_subnet.getText());
    
    long currentLong = currentAddress.getAsLong();
    long newLong = newAddress.getAsLong();
    long subnetLong = subnetAddress.getAsLong();
    
    return (currentLong&subnetLong)==(newLong&subnetLong);
  }
  
  /**
   * setDoVerify(true) is called before the scope check, so it is already set even when the user
   * cancels the warning.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource()== _dhcp) {
      this.setEnabled(true);
    } else {
      if (isValidSettings()) {
        _reader.setDoVerify(true);
        if (checkScope()) {
          // The save runs on a new thread so the Swing event thread is not held while the worker
          // talks to the reader.
          saveSettings();
          (new Thread(new SaveReaderWorker(_readerPanel,_reader))).start();
        } else {
          int option = JOptionPane.showOptionDialog((JPanel)_readerPanel,ResourceBundle.translate("Reader.addressWarn"),WizardFrame.getFrame().getTitle(),JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,null,null);
          // The dialog uses OK_CANCEL_OPTION, and JOptionPane.OK_OPTION and YES_OPTION share the
          // value 0, so pressing OK passes this test.
          if (option==JOptionPane.YES_OPTION) {
            saveSettings();
            (new Thread(new SaveReaderWorker(_readerPanel,_reader))).start();
          }
        }
      }
    }
  }

}

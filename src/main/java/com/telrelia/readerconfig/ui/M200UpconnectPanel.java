/*
 * Lets the user view and edit a NetworkReader's upconnect settings: enable flag, address, port,
 * connect ID and password. loadSettings fills the fields from the reader's UpconnectSettings and
 * falls back to the eth0 MAC address when no connect ID is stored. The update button validates the
 * fields and builds a fresh UpconnectSettings. It passes that object, with a flag saying whether
 * the password changed, to a SaveUpconnectSettingsWorker on a new thread. The enable checkbox
 * switches the editability of the detail fields.
 */
package com.telrelia.readerconfig.ui;

import com.telrelia.readerconfig.reader.NetworkReader;
import com.telrelia.readerconfig.reader.Reader;
import com.telrelia.readerconfig.reader.UDPChannelSettings;
import com.telrelia.readerconfig.reader.UpconnectSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/*****************************************************************************
*
*  Interface to allow users to edit the upconnect settings for the M200
*  
*****************************************************************************/
public class M200UpconnectPanel extends SettingsPanel implements ActionListener {
  private JLabel _readerDevice;
  private ReaderPanel _readerPanel;
  private NetworkReader _reader;

  private JButton _update;

  private JCheckBox _enableUpconnect;
  private IPAddressField _ipAddress;
  private Spinner _port;
  private JTextField _upconnectId;
  private PasswordField _password;
  private PasswordField _confirmPassword;
  
  /**
   * Password from the loaded settings, or "" when the reader has none.
   */
  private String _existingPassword;
  
  public M200UpconnectPanel(ReaderPanel panel) {
    setOpaque(false);
    
    _readerPanel = panel;

    _readerDevice = new JLabel(ResourceBundle.translate("Reader.nonSelected"));

    _enableUpconnect = new JCheckBox();
    _enableUpconnect.setOpaque(false);
    _ipAddress = new IPAddressField();
    _port = new Spinner(6503, 1, 65535, 1);
    _port.setColumns(4);
    _upconnectId = new JTextField(new LimitDocument(15),"",14);
    _password = new PasswordField(14);
    _confirmPassword = new PasswordField(14);
    
    _enableUpconnect.addActionListener(this);

    addRow(5);
    addRow(_readerDevice, true, true);
    addRow(5);
    addSeparator(ResourceBundle.translate("Reader.upconnectSettings"));
    addRow(ResourceBundle.translate("Reader.enableUpconnect"), _enableUpconnect);
    addRow(new JLabel(ResourceBundle.translate("Reader.upconnectAddress")), _ipAddress, false);
    addRow(new JLabel(ResourceBundle.translate("Reader.upconnectPort")), _port, false);
    addRow(ResourceBundle.translate("Reader.upconnectId"),_upconnectId);
    addRow(ResourceBundle.translate("Reader.upconnectPassword"),_password);
    addRow(ResourceBundle.translate("Reader.upconnectConfirmPassword"),_confirmPassword);
    addRow(5);
    
    _update = new JButton(ResourceBundle.translate("Reader.updateUpconnect"), ReaderConfigUI.createImageIcon("save.png", ""));
    _update.setOpaque(false);
    _update.addActionListener(this);
    addRow(new JLabel(""), _update, false);
  }
  
  /**
   * The cast means a reader that is not a NetworkReader throws ClassCastException here.
   */
  public void loadSettings(Reader reader) {
    _reader = (NetworkReader)reader;

    if (_reader.getModel() != null) {
      _readerDevice.setText(ResourceBundle.translate("Reader.current",_reader.getDevice(),_reader.getModel()));
    } else {
      _readerDevice.setText(ResourceBundle.translate("Reader.currentNoModel",_reader.getDevice()));
    }
  	
    UpconnectSettings settings = _reader.getUpconnectSettings();
	  
	  _enableUpconnect.setSelected(settings.isEnabled());
	  _ipAddress.setText(settings.getHostname());
	  _port.setIntValue(settings.getPort());
	  // With no stored connect ID, the eth0 MAC address is formatted and upper-cased as a default;
	  // if the MAC or its string is null, the ID field keeps its previous text.
	  if (settings.getConnectId()==null) {
		  byte[] macAddress = _reader.getInterfaceSettings("eth0").getMACAddress();
		  if (macAddress!=null) {
			  String temp = UDPChannelSettings.MACAddressToString(macAddress, null);
			  
			  if (temp!=null) {
				  _upconnectId.setText(temp.toUpperCase());
			  }
		  }
	  } else {
		  _upconnectId.setText(settings.getConnectId());
	  }
	  _existingPassword = settings.getPassword();
	  // The password text is never put into the fields; they are only marked as holding a value
	  // when a stored password exists.
	  if (_existingPassword==null) {
	  	_existingPassword = "";
	  	_password.setHasValue(false);
	  	_confirmPassword.setHasValue(false);
	  } else {
    	_password.setHasValue(true);
    	_confirmPassword.setHasValue(true);
	  }
	  
	  setEnabled(true);
  }
  
  /**
   * Only the device label is reset; field contents and the cached reader are kept.
   */
  public void clearSettings() {
    _readerDevice.setText(ResourceBundle.translate("Reader.nonSelected"));
  }
  
  /**
   * Before any load, the detail fields follow the checkbox; after a load, everything is off if the
   * reader lacks upconnect support, and the detail fields follow the reader's stored enabled flag
   * rather than the checkbox.
   */
  public void setEnabled(boolean enabled) {
    if (_reader==null) {
      _enableUpconnect.setEnabled(enabled);
      _ipAddress.setEnabled(enabled&&_enableUpconnect.isSelected());
      _port.setEnabled(enabled&&_enableUpconnect.isSelected());
      _upconnectId.setEnabled(enabled&&_enableUpconnect.isSelected());
      _password.setEnabled(enabled&&_enableUpconnect.isSelected());
      _confirmPassword.setEnabled(enabled&&_enableUpconnect.isSelected());
      _update.setEnabled(enabled);
    } else {
      enabled &= _reader.supportsUpconnect();
      
      _enableUpconnect.setEnabled(enabled);
      _update.setEnabled(enabled);
      
      enabled &= _reader.getUpconnectSettings().isEnabled();
      
      _ipAddress.setEnabled(enabled);
      _port.setEnabled(enabled);
      _upconnectId.setEnabled(enabled);
      _password.setEnabled(enabled);
      _confirmPassword.setEnabled(enabled);
    }
  }
  
  public void actionPerformed(ActionEvent e)
  {
    // The detail fields follow the checkbox directly, without the reader's upconnect-support check
    // used in setEnabled.
    if (e.getSource() == _enableUpconnect) {
      _ipAddress.setEnabled(_enableUpconnect.isSelected());
      _port.setEnabled(_enableUpconnect.isSelected());
      _upconnectId.setEnabled(_enableUpconnect.isSelected());
      _password.setEnabled(_enableUpconnect.isSelected());
      _confirmPassword.setEnabled(_enableUpconnect.isSelected());
    } else {
    	String errMsg = null;
    	JComponent focusField = null;
    	boolean updatePassword = true;
    	
    	// Checks run in the order address, non-empty trimmed ID, matching passwords; each later
    	// check runs only while errMsg is still null, so only the first failure is reported.
    	if (_enableUpconnect.isSelected()) {
                if (!IPAddressField.isValid(_ipAddress.getText())) {
                	errMsg = ResourceBundle.translate("Reader.addressError");
                	focusField = _ipAddress;
                }
    		if (errMsg==null) {
    			String upconnectId = _upconnectId.getText().trim();
    			
    			if (upconnectId==null||upconnectId.length()==0) {
    				errMsg = ResourceBundle.translate("Reader.upconnectInvalidId");
    				focusField = _upconnectId;
    			}  			
    		}
    		if (errMsg==null) {
    			String password = null;
    			
    			// An untouched password field keeps the stored password and tells the worker,
    			// through updatePassword, not to change it.
    			if (_password.hasValueChanged()) {
    			  	password = _password.getText().trim();
    			} else {
    				password = _existingPassword;
    				updatePassword = false;
    			}
    			// The raw character arrays are compared, so entries that differ only in
    			// surrounding spaces fail to match even though the saved text is trimmed.
    			if (!Arrays.equals(_password.getPassword(),_confirmPassword.getPassword())) {
    				errMsg = ResourceBundle.translate("Reader.error.passwordmatch");
    				focusField = _password;
    			}
    		}
    	} else {
    		// Disabling upconnect skips validation and clears the detail fields.
    		_ipAddress.clear();
    		_upconnectId.setText("");
    		_password.setText("");
    		_confirmPassword.setText("");
    	}
    	
    	if (errMsg!=null) {
            JOptionPane.showMessageDialog((JPanel)_readerPanel, errMsg, WizardFrame.getFrame().getTitle(),
                    JOptionPane.ERROR_MESSAGE);
            focusField.requestFocus();
    	} else {
    		// A new settings object is sent on every update; the port is preset to 6503 so a
    		// disabled upconnect is saved with that port, and the enabled branch overwrites it
    		// along with the other values.
    		UpconnectSettings settings = new UpconnectSettings();
    		
    		settings.setPort(6503);
    		
    		if (_enableUpconnect.isSelected()) {
    			settings.setHostname(_ipAddress.getText());
    			settings.setPort(_port.getIntValue());
    			settings.setConnectId(_upconnectId.getText().trim());
    			// The saved password is the trimmed text of the first password field.
    			settings.setPassword(_password.getText().trim());
    		}
    		
            (new Thread(new SaveUpconnectSettingsWorker(_readerPanel,_reader,settings,updatePassword))).start();
    	}
    }

  }
}

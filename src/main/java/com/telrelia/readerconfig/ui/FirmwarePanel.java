/*
 * Shows the firmware version and build a reader reports, lists firmware images no older than that
 * version, and starts an upgrade to the chosen image. loadSettings must run first: it stores the
 * reader, picks the warning notes for the reader kind, fills the image list and sets the flag that
 * setEnabled uses to gate the list and button. Pressing the button asks for confirmation, then
 * sets the chosen version and an update flag on the reader and passes it to a SaveReaderWorker on
 * a new thread. clearSettings empties the shown values.
 */
package com.telrelia.readerconfig.ui;

import com.telrelia.readerconfig.reader.BlueToothReader;
import com.telrelia.readerconfig.reader.PCCardReader;
import com.telrelia.readerconfig.reader.Reader;
import com.telrelia.readerconfig.reader.ReaderException;
import com.telrelia.readerconfig.reader.Version;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
* Firmware upgrade panel for reader configuration.
*/

public class FirmwarePanel extends SettingsPanel implements ActionListener
{
	/**
	 * Version the reader reported at the last loadSettings; null before that or when it reported none.
	 */
	private Version _firmwareVersion;
	/**
	 * Passed to the SaveReaderWorker that performs the upgrade.
	 */
	private ReaderPanel _readerPanel;
	/**
	 * Null until loadSettings; setEnabled checks for null, actionPerformed does not.
	 */
	private Reader _reader;
	private JLabel _currentFirmware;
	private JLabel _buildLabel;
	private JLabel _currentBuild;
	private JLabel _upgradeWarning1;
	private JLabel _upgradeWarning2;
	private JLabel _upgradeWarning3;
	private JLabel _upgradeWarning4;
	private JLabel _upgradeWarning5;
	private JLabel _upgradeWarning6;
	private JLabel _upgradeWarning7;
	private JComboBox _firmwareList;
	private JButton _update;
	/**
	 * False until loadSettings gets a non-null image list; it gates the list and the button in
	 * setEnabled.
	 */
	private boolean _haveFirmwareImages;

	public FirmwarePanel(ReaderPanel panel)
	{
		super();

		setOpaque(false);
		_readerPanel = panel;

		_currentFirmware=new JLabel("");
		_firmwareList=new JComboBox();
		// The build label is kept in a field, not added as text, so loadSettings can hide it along
		// with the value.
		_buildLabel=new JLabel(ResourceBundle.translate("Reader.currentBuild"));
		_currentBuild=new JLabel();
		_upgradeWarning1=new JLabel("");
		_upgradeWarning2=new JLabel("");
		_upgradeWarning3=new JLabel("");
		_upgradeWarning4=new JLabel("");
		_upgradeWarning5=new JLabel("");
		_upgradeWarning6=new JLabel("");
		_upgradeWarning7=new JLabel("");

		Font font=new Font("SansSerif",Font.BOLD,12);

		_upgradeWarning1.setFont(font);
		_upgradeWarning2.setFont(font);
		_upgradeWarning3.setFont(font);
		_upgradeWarning4.setFont(font);
		_upgradeWarning5.setFont(font);
		_upgradeWarning6.setFont(font);
		_upgradeWarning7.setFont(font);

		addRow(ResourceBundle.translate("Reader.currentFirmware"),_currentFirmware);
		addRow(_buildLabel,_currentBuild,false);
		addRow(ResourceBundle.translate("Reader.availableFirmware"),_firmwareList);
		addRow(15);
		addRow("",_upgradeWarning1);
		addRow("",_upgradeWarning2);
		addRow("",_upgradeWarning3);
		addRow("",_upgradeWarning4);
		addRow("",_upgradeWarning5);
		addRow("",_upgradeWarning6);
		addRow("",_upgradeWarning7);
		addRow(15);

		_update=new JButton(ResourceBundle.translate("Reader.updateFirmware"));
		_update.setOpaque(false);
		// The panel listens to its own button, so every actionPerformed call is an upgrade
		// request.
		_update.addActionListener(this);
		addRow(new JLabel(""),_update,false);
	}

	public void loadSettings(Reader reader)
	{
		_reader=reader;
		_firmwareVersion=reader.getVersion();

		if (_firmwareVersion!=null) {
			// The version is shown with a "V" prefix.
			_currentFirmware.setText("V"+_firmwareVersion);
		} else {
			_currentFirmware.setText(ResourceBundle.translate("Reader.unknown"));
		}

		if (_reader instanceof BlueToothReader) {
			if (((BlueToothReader)_reader).isUSBConnection()) {
				// Connected through USB
				_upgradeWarning1.setText(ResourceBundle.translate("Reader.note.fixedUpgrade.1"));
				_upgradeWarning2.setText(ResourceBundle.translate("Reader.note.fixedUpgrade.2"));
				_upgradeWarning3.setText(ResourceBundle.translate("Reader.note.fixedUpgrade.3"));
				_upgradeWarning4.setText(ResourceBundle.translate("Reader.note.fixedUpgrade.4"));
				_upgradeWarning4.setVisible(true);
				_upgradeWarning5.setVisible(false);
				_upgradeWarning6.setVisible(false);
				_upgradeWarning7.setVisible(false);
			} else {
				// Connected through Bluetooth
				_upgradeWarning1.setText(ResourceBundle.translate("Reader.note.bluetoothUpgrade.1"));
				_upgradeWarning2.setText(ResourceBundle.translate("Reader.note.bluetoothUpgrade.2"));
				_upgradeWarning3.setText(ResourceBundle.translate("Reader.note.bluetoothUpgrade.3"));
				_upgradeWarning4.setText(ResourceBundle.translate("Reader.note.bluetoothUpgrade.4"));
				_upgradeWarning5.setText(ResourceBundle.translate("Reader.note.bluetoothUpgrade.5"));
				_upgradeWarning6.setText(ResourceBundle.translate("Reader.note.bluetoothUpgrade.6"));
				_upgradeWarning7.setText(ResourceBundle.translate("Reader.note.bluetoothUpgrade.7"));
				// The Bluetooth notes use all seven rows. The other branches hide some of rows 4 to
				// 7, so they are shown again here.
				_upgradeWarning4.setVisible(true);
				_upgradeWarning5.setVisible(true);
				_upgradeWarning6.setVisible(true);
				_upgradeWarning7.setVisible(true);
			}
		} else if (_reader instanceof PCCardReader) {
			_upgradeWarning1.setText(ResourceBundle.translate("Reader.note.pccardUpgrade.1"));
			_upgradeWarning2.setText(ResourceBundle.translate("Reader.note.pccardUpgrade.2"));
			_upgradeWarning3.setText(ResourceBundle.translate("Reader.note.pccardUpgrade.3"));
			// PC card readers use only three notes; row 4 keeps any older text but is hidden.
			_upgradeWarning4.setVisible(false);
			_upgradeWarning5.setVisible(false);
			_upgradeWarning6.setVisible(false);
			_upgradeWarning7.setVisible(false);
		} else {
			// Fixed reader
			_upgradeWarning1.setText(ResourceBundle.translate("Reader.note.fixedUpgrade.1"));
			_upgradeWarning2.setText(ResourceBundle.translate("Reader.note.fixedUpgrade.2"));
			_upgradeWarning3.setText(ResourceBundle.translate("Reader.note.fixedUpgrade.3"));
			_upgradeWarning4.setText(ResourceBundle.translate("Reader.note.fixedUpgrade.4"));
			_upgradeWarning4.setVisible(true);
			_upgradeWarning5.setVisible(false);
			_upgradeWarning6.setVisible(false);
			_upgradeWarning7.setVisible(false);
		}

		// The build label and value appear only when the reader reports a build.
		if (_reader.getBuild()!=null) {
			_buildLabel.setVisible(true);
			_currentBuild.setVisible(true);
			_currentBuild.setText(_reader.getBuild());
		} else {
			_buildLabel.setVisible(false);
			_currentBuild.setVisible(false);
		}

		try {
			if (_reader.getAvailableImages()!=null) {
				// Floor used for comparison when the reader reported no version, so images are
				// compared against it instead of a null.
				Version currentLevel=new Version(0,0,-1);

				if (_firmwareVersion!=null) {
					currentLevel=_firmwareVersion;
				}

				DefaultComboBoxModel model=new DefaultComboBoxModel();
				// The list is fetched again for the loop and checked for null a second time.
				String[] images=_reader.getAvailableImages();
				if (images!=null) {
					for (int i=0;i<images.length;i++) {
						Version v=new Version(images[i]);
						// An image equal to the current version is kept, so it can be reinstalled;
						// older images are dropped.
						if (v.compareTo(currentLevel)>=0) {
							model.addElement(images[i]);
						}
					}
				}

				_firmwareList.setModel(model);

				// The flag only takes effect at the next setEnabled call; with an empty list that
				// call disables both the list and the button.
				if (model.getSize()==0) {
					_haveFirmwareImages=false;
				} else {
					_haveFirmwareImages=true;
				}
			} else {
				// With no image list the list and button are disabled; the flag and the model keep
				// their earlier values.
				setEnabled(false);
			}
		} catch (ReaderException e) {
			// A failure while listing images is shown in a dialog; the labels already set stay as
			// they are.
			JOptionPane.showMessageDialog(this,e.getMessage());
		}
	}

	public void clearSettings()
	{
		_currentFirmware.setText("");
		_currentBuild.setText("");
		// The stored reader and the image flag are left unchanged.
		_firmwareList.removeAllItems();
	}

	public Version getVersion()
	{
		// Parses the selected image string back into a Version; the model holds only image strings
		// from loadSettings.
		return new Version((String)_firmwareList.getSelectedItem());
	}

    public void setEnabled(boolean enabled)
    {
		if (_reader!=null) {
			// When the reader does not support upgrades, both controls are disabled whatever the
			// caller asked.
			enabled=enabled&_reader.supportsUpgrade();
		}

        // Both controls need enabling and at least one listed image.
        _firmwareList.setEnabled(enabled&&_haveFirmwareImages);
        _update.setEnabled(enabled&&_haveFirmwareImages);
    }

    public void actionPerformed(ActionEvent e)
    {
    	boolean doUpgrade=true;
    	String message=null;

		if (_reader instanceof BlueToothReader) {
			// A Bluetooth reader on USB gets the fixed-reader warning, matching the notes chosen
			// in loadSettings.
			message=ResourceBundle.translate(((BlueToothReader)_reader).isUSBConnection()?"Reader.warn.fixedUpgrade":"Reader.warn.bluetoothUpgrade");
		} else if (_reader instanceof PCCardReader) {
			message=ResourceBundle.translate("Reader.warn.pccardUpgrade");
		} else {
			message=ResourceBundle.translate("Reader.warn.fixedUpgrade");
		}

		if (message!=null) {
			// Only Yes proceeds; No or closing the dialog cancels the upgrade.
			doUpgrade=JOptionPane.showConfirmDialog(this,message,WizardFrame.getFrame().getTitle(),JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION;
		}

		if (doUpgrade) {
			// The version and update flag are set on the reader before the worker is created, so
			// the worker gets the reader with both already set.
			_reader.setVersion(getVersion());
			_reader.setFirmwareUpdate(true);
			// The save runs on a new thread, not on the thread handling the button event.
			new Thread(new SaveReaderWorker(_readerPanel,_reader)).start();
		}
    }
}

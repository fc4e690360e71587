/*
 * Offers network or serial port as two grouped radio buttons and keeps the wizard's next page id
 * in step with the choice: NetworkReaderPanel.ID while network is picked, SerialPortPanel.ID once
 * serial is.
 */
package com.telrelia.readerconfig.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/** The first page: the user picks a reader on a serial port or on the network. */
class SelectConnectionPanel extends WizardPanel implements ActionListener
{
    public static final String ID = "selectconnection";

    private JRadioButton _serial;
    private JRadioButton _network;

    public SelectConnectionPanel()
    {
        super(ResourceBundle.translate("Reader.selectConnection"), ID);
        setOpaque(false);
        // Network starts selected, matching the next id set at the end of the constructor.
        _network = new JRadioButton(ResourceBundle.translate("Reader.network"), true);
        _serial = new JRadioButton(ResourceBundle.translate("Reader.serialPort"));
        ButtonGroup group = new ButtonGroup();
        SettingsPanel choices = new SettingsPanel();
        for (JRadioButton button : new JRadioButton[] { _network, _serial }) {
            button.setOpaque(false);
            button.addActionListener(this);
            group.add(button);
            choices.addRow(button, false);
        }
        add(choices);
        setNextId(NetworkReaderPanel.ID);
    }

    public void actionPerformed(ActionEvent e)
    {
        // A click on either button recomputes from the serial button alone, since the group lets
        // only one be selected.
        setNextId(_serial.isSelected() ? SerialPortPanel.ID : NetworkReaderPanel.ID);
    }
}

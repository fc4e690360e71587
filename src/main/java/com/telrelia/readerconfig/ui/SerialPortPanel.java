/*
 * Wizard page that lists the machine's serial ports, probes each one for an attached reader and
 * lets the user pick one to configure. checkPorts rebuilds the table on the calling thread and
 * then starts a daemon scan thread running run. That thread walks the ports in the same order as
 * the display rows and posts each result back to the event thread. A scan is stopped by appending
 * DIE to its thread's name, which run checks before and after each probe. Choosing a ready port's
 * radio button sets the wizard's next page from the reader type, and getReader returns that port's
 * reader.
 */
package com.telrelia.readerconfig.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.telrelia.readerconfig.reader.BlueToothReader;
import com.telrelia.readerconfig.reader.CommPortChannel;
import com.telrelia.readerconfig.reader.M200Reader;
import com.telrelia.readerconfig.reader.M250Reader;
import com.telrelia.readerconfig.reader.PCCardReader;
import com.telrelia.readerconfig.reader.Reader;
import com.telrelia.readerconfig.reader.ReaderFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

class SerialPortPanel extends WizardPanel implements Runnable, ActionListener
{
    public static final String ID = "selectport";

    private WizardFrame _wizard;
    private JPanel _portDisplayPanel;
    private ArrayList _rows;
    private JButton _scanPorts;
    private JLabel _header;
    private JLabel _footer;
    /**
     * _ports and _portDisplayList are parallel: entry i of each refers to the same port, in sorted
     * order.
     */
    private List<CommPortIdentifier> _ports;
    private List<CommPortDisplay> _portDisplayList;
    /**
     * Most recent scan thread; renaming it with a DIE suffix tells it to stop.
     */
    private Thread _scanThread;

    public SerialPortPanel(WizardFrame wizard)
    {
        super(ResourceBundle.translate("Reader.selectPort"), ID);
        setOpaque(false);
        setLayout(new BorderLayout());
        _wizard = wizard;

        _ports = new ArrayList<CommPortIdentifier>();
        _portDisplayList = new ArrayList<CommPortDisplay>();

        _portDisplayPanel = new JPanel();
        _portDisplayPanel.setOpaque(false);
        add(_portDisplayPanel, BorderLayout.CENTER);
        _scanPorts = new JButton(ResourceBundle.translate("Reader.scanPorts"));
        _scanPorts.addActionListener(this);
    }
    
    public void showingPanel()
    {
        checkPorts();
    }

    /**
     * Called when leaving the page: stops any running scan and clears the wizard's status and
     * progress indicator.
     */
    public void exitingPanel()
    {
        if (_scanThread != null) {
            _scanThread.setName(_scanThread.getName() + "DIE");
        }

        _wizard.setStatus("");
        _wizard.setProgress(false);
    }

    /**
     * Only stops the scan, leaving the status and progress indicator untouched.
     */
    public void exiting()
    {
        if (_scanThread != null) {
            _scanThread.setName(_scanThread.getName() + "DIE");
        }
    }

    public void checkPorts()
    {
        _wizard.setStatus(ResourceBundle.translate("Reader.scanningAllPorts"));
        _wizard.setProgress(true);
        // Next stays disabled until a port's configure button is chosen.
        _isNextEnabled = false;
        _wizard.setNextEnabled(false);
        _ports.clear();
        _portDisplayList.clear();
        _portDisplayPanel.removeAll();
        _scanPorts.setEnabled(false);

        Enumeration it = CommPortChannel.enumeratePorts();
        CommPortIdentifier comm = null;        
        ButtonGroup bg = new ButtonGroup();

        ArrayList<PortString> portNames = new ArrayList<PortString>();
        HashMap<String,CommPortIdentifier> portMap = new HashMap<String,CommPortIdentifier>();
        // Only serial ports are kept. The map lets the sorted names be turned back into port
        // identifiers.
        while (it.hasMoreElements()) {
            comm = (CommPortIdentifier) it.nextElement();
			if (comm.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                portNames.add(new PortString(comm.getName()));
                portMap.put(comm.getName(), comm);
            }
        }

        // The growing columns 1 and 9 centre the table. Columns 2, 4, 6 and 8 hold port, status,
        // device and configure, with 16dlu gaps between them.
        FormLayout layout = new FormLayout("p:g, left:p, 16dlu, left:50dlu, 16dlu, left:75dlu, 16dlu, left:p, p:g", "");
        PanelBuilder builder = new PanelBuilder(layout, _portDisplayPanel);
        CellConstraints cc = new CellConstraints();
        // Growing rows at the top and bottom centre the table vertically. Headers go in row 2 and
        // port i in row i + 3. With two ports: row 1 glue, row 2 headers, rows 3 and 4 ports, row
        // 5 scan button, row 6 glue.
        builder.appendRow(new RowSpec("1dlu:g"));
        builder.appendRow(FormFactory.DEFAULT_ROWSPEC);
        builder.add(ReaderConfigUI.createBoldLabel(ResourceBundle.translate("Reader.port")), cc.xy(2, 2));
        builder.add(ReaderConfigUI.createBoldLabel(ResourceBundle.translate("Reader.status")), cc.xy(4, 2));
        builder.add(ReaderConfigUI.createBoldLabel(ResourceBundle.translate("Reader.device")), cc.xy(6, 2));
        builder.nextLine();

        // With no serial ports, only the headers are shown and the scan button is not placed.
        if (portNames.size() > 0) {
            PortString[] ss = portNames.toArray(new PortString[portNames.size()]); 

            // Sorted by PortString order, so COM2 comes before COM10.
            Arrays.sort(ss);
            for (int i = 0; i < ss.length; i++) {
                _ports.add(portMap.get(ss[i].getString()));

                CommPortDisplay cpd = new CommPortDisplay(portMap.get(ss[i].getString()), bg);
                _portDisplayList.add(cpd);
                builder.appendRow(FormFactory.DEFAULT_ROWSPEC);
                builder.add(cpd._portName, cc.xy(2, i + 3));
                builder.add(cpd._status, cc.xy(4, i + 3));
                builder.add(cpd._modelName, cc.xy(6, i + 3));
                builder.add(cpd._configure, cc.xy(8, i + 3));
                builder.nextLine();
            }
    
            builder.appendRow(FormFactory.DEFAULT_ROWSPEC);
            // The scan button spans columns 2 to 4, under the port and status columns.
            builder.add(_scanPorts, cc.xywh(2, ss.length + 3, 3, 1));
            builder.nextLine();
        }

        builder.appendRow(new RowSpec("1dlu:g"));

        // The panel's children were replaced, so the layout is recomputed and redrawn.
        _portDisplayPanel.invalidate();
        _portDisplayPanel.validate();
        _portDisplayPanel.repaint();

        _scanThread = new Thread(this);
        // Daemon, so a scan still probing ports does not keep the JVM running.
        _scanThread.setDaemon(true);
        _scanThread.start();
    }

    public void actionPerformed(ActionEvent e)
    {
        checkPorts();
    }

    public void run()
    {
        // Index i pairs each port with the display row built for it in checkPorts. The loop ends
        // early once this thread's name ends with DIE.
        for (int i = 0; (i < _ports.size()) && (! Thread.currentThread().getName().endsWith("DIE")); i++) {
            CommPortIdentifier commPort = _ports.get(i);
            final CommPortDisplay commPortDisplay = _portDisplayList.get(i);

            try {
                if (Thread.currentThread().getName().endsWith("DIE")) {
                    break;
                }

                // The name is checked again after the probe, so a stopped scan posts no update. A
                // null reader is later shown as disconnected.
                final Reader reader = ReaderFactory.create(commPort, ReaderConfigUI.isJapan());
                if (Thread.currentThread().getName().endsWith("DIE")) {
                    break;
                }

                // reader and commPortDisplay are final so the event-thread callback can use them.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        commPortDisplay.update(reader, false);
                    }
                });
            } catch (PortInUseException e) {
                if (Thread.currentThread().getName().endsWith("DIE")) {
                    break;
                }

                // A port held elsewhere is shown in red as in use, with no reader.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        commPortDisplay.update(null, true);  // port in use exception
                    }
                });
            }
        }

		// Only a scan that ran to the end re-enables the scan button and clears the status; a
		// stopped scan leaves them as they are.
		if (! Thread.currentThread().getName().endsWith("DIE")) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    _scanPorts.setEnabled(true);
                    _wizard.setProgress(false);
                    _wizard.setStatus("");
                }
            });
        }
    }

    /**
     * The ButtonGroup allows at most one selected radio button. Returns null when none is selected
     * or before any scan.
     */
    public Reader getReader()
    {
        for (CommPortDisplay cpd : _portDisplayList) {
            if (cpd._configure.isSelected()) {
                return cpd._reader;
            }
        }

        return null;
    }

    /**
     * This is used to indicate the JRadioButton was selected and the user wants 
     * to configure this device. 
     */
    private class PortSelectListener implements ActionListener
    {
        /**
         * The action command set in CommPortDisplay.update names the next wizard page, so the page
         * depends on the reader type.
         */
        public void actionPerformed(ActionEvent e)
        {
            setNextId(e.getActionCommand());
            _wizard.setNextEnabled(true);
        }
    }

    /**
     * One row of the port table: labels for name, status and model, the configure radio button,
     * and the reader found on that port.
     */
    private class CommPortDisplay
    {
        public CommPortIdentifier _comm;
        public JLabel _status;
        public JLabel _portName;
        public JLabel _modelName;
        public JRadioButton _configure;
        public Reader _reader;

        public CommPortDisplay(CommPortIdentifier comm, ButtonGroup bg)
        {
            _comm = comm;
            _status = new JLabel(ResourceBundle.translate("Reader.scanning"));
            _portName = new JLabel(comm.getName());
            _modelName = new JLabel(ResourceBundle.translate("Reader.unknown"));
            _configure = new JRadioButton(ResourceBundle.translate("Reader.configure"));
            _configure.addActionListener(new PortSelectListener());
            // Disabled until a scan finds a reader on this port.
            _configure.setEnabled(false);
            _configure.setOpaque(false);

            bg.add(_configure);
        }

        /**
         * Runs on the event thread with a scan result. Reader null with isPortInUse false shows
         * the port as disconnected.
         */
        public void update(Reader reader, boolean isPortInUse)
        {
            _reader = reader;

            if (reader != null) {
                _status.setText(ResourceBundle.translate("Reader.ready"));
                _modelName.setText(reader.getModel());
                _configure.setEnabled(true);

                // The action command picks the next page: pccardreader, bluetoothreader, or
                // networkreader for M200 and M250 readers. Other reader types get no action
                // command here.
                if (reader instanceof PCCardReader) {
                    _configure.setActionCommand("pccardreader");
                } else if (reader instanceof BlueToothReader) {
                    _configure.setActionCommand("bluetoothreader");
                } else if ((reader instanceof M200Reader) || (reader instanceof M250Reader)) {
                    _configure.setActionCommand("networkreader");
                }
            } else {
                if (isPortInUse) {
                    _status.setForeground(Color.RED);
                    _status.setText(ResourceBundle.translate("Reader.portInUse"));
                } else {
                    _status.setText(ResourceBundle.translate("Reader.disconnected"));
                }
            }
        }
    }

    private class PortString implements Comparable<PortString>
    {
        private String _str;

        public PortString(String string)
        {
            _str = string;
        }
        
        public String getString()
        {
            return _str;
        }

        /**
         * Port names are ordered by length first and then alphabetically, so that
         * shorter names (e.g. COM2) sort before longer ones (e.g. COM10). A null
         * port or port name sorts after this one.
         */
        public int compareTo(PortString anotherPort)
        {
            if ((anotherPort == null) || (anotherPort.getString() == null)) {
                return -1;
            }

            String anotherString = anotherPort.getString();
    		// Same length falls back to plain string order, e.g. COM3 before COM4.
    		if (this.getString().length() == anotherString.length()) {
                return this.getString().compareTo(anotherString);
            }

            if (this.getString().length() < anotherString.length()) {
                return -1;
            }

            return 1;
        }
    }
}

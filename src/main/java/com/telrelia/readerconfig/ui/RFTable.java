package com.telrelia.readerconfig.ui;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/** A single-selection table over an RFTableModel. */
public class RFTable extends JTable
{
    public RFTable(RFTableModel model)
    {
        super(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /** Sizes the scrolled view to show this many rows. */
    public void setVisibleRowCount(int rows)
    {
        setPreferredScrollableViewportSize(new Dimension(getPreferredScrollableViewportSize().width, rows * getRowHeight()));
    }
}

/*
 * Keeps rows in a list and fires the matching table event after each change, so attached tables
 * redraw just the rows touched; subclasses supply getValueAt.
 */
package com.telrelia.readerconfig.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/** Table rows held as a list of objects; subclasses say what each column shows of a row. */
public abstract class RFTableModel extends AbstractTableModel
{
    private String[] _columnNames;
    private List<Object> _rows = new ArrayList<Object>();

    public RFTableModel(String[] columnNames)
    {
        _columnNames = columnNames;
    }

    public int getColumnCount() { return _columnNames.length; }

    public String getColumnName(int column) { return _columnNames[column]; }

    public int getRowCount() { return _rows.size(); }

    public int size() { return _rows.size(); }

    public Object get(int row) { return _rows.get(row); }

    public void add(Object row)
    {
        _rows.add(row);
        // A new row always goes last: with three rows held, the event names row 3.
        fireTableRowsInserted(_rows.size() - 1, _rows.size() - 1);
    }

    public void set(int row, Object value)
    {
        _rows.set(row, value);
        fireTableRowsUpdated(row, row);
    }

    public Object remove(int row)
    {
        // An index out of range throws from the list before any event fires.
        Object removed = _rows.remove(row);
        fireTableRowsDeleted(row, row);
        return removed;
    }

    public void clear()
    {
        _rows.clear();
        // Emptying fires a full data change rather than a row range.
        fireTableDataChanged();
    }
}

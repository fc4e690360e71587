package com.telrelia.readerconfig.ui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This extends upon JPanel by using a {@link PanelBuilder } so that 
 * panels can easily be constructed to contain rows and columns that
 * can be used as a standardized interface for {@link JComponent}s.
 *
 **/
public class SettingsPanel extends JPanel
{
    private static final int SEPARATOR_INDENT = 15;
    private boolean anchorEast;
    private PanelBuilder builder;
    private boolean isSeparator;

    public SettingsPanel()
    {
        this(true);
    }

    public SettingsPanel(boolean addBottomGlue)
    {
        this(addBottomGlue, true); // will anchor first column to the right by default
    }

    /**
     * Column 1 is an indent that stays empty until a separator exists. Column 2 holds
     * right-aligned labels, 4, 6 and 8 hold fields with 4dlu gaps, and the last column grows.
     */
    public SettingsPanel(boolean addBottomGlue, boolean anchorFirstEast)
    {
        super(null);
        setOpaque(false);

        FormLayout layout = new FormLayout("p, r:p, 4dlu, l:p, 4dlu, l:p, 4dlu, l:p:g", "");
        anchorEast = anchorFirstEast;
        builder = new PanelBuilder(layout, this);
    }

    public void addRow(Component c1, boolean fillRow)
    {
        addRow(c1, fillRow, false);
    }

    /**
     * @param skipGap if true, indicates that no row gap should be appended
     * to the new row being added.
     */
    public void addRow(Component c1, boolean fillRow, boolean skipGap)
    {
        builder.appendRow(FormFactory.DEFAULT_ROWSPEC);
        // After a separator, column 1 widens to 15px so following rows sit indented under its
        // title.
        if (isSeparator) {
            builder.getLayout().setColumnSpec(1, new ColumnSpec(SEPARATOR_INDENT + "px"));
        }

        // Skips the indent column and spans the rest, so the component covers columns 2 to 8.
        builder.nextColumn();
        builder.setColumnSpan(builder.getColumnCount() - 1);

        if (fillRow) {
            builder.setHAlignment(CellConstraints.FILL);
        } else {
            builder.setHAlignment(CellConstraints.LEFT);
        }
        builder.add(c1);

        finishRow(skipGap);
    }

    public void addRow(String text, Component component)
    {
        addRow(new JLabel(text), component, false, false);
    }

    public void addRow(String text, Component component, boolean fillRow)
    {
        addRow(new JLabel(text), component, fillRow, false);
    }

    public void addRow(Component left, Component right, boolean fillRow)
    {
        addRow(left, right, fillRow, false);
    }

    /**
     * @param fillRow if true, indicates the second component should fill its cell horizontally
     * @param anchorNorth if true, indicates the components should be aligned to the
     * top of the row
     */
    public void addRow(Component c1, Component c2, boolean fillRow, boolean anchorNorth)
    {
        builder.appendRow(FormFactory.DEFAULT_ROWSPEC);

        if (anchorNorth) {
            builder.setVAlignment(CellConstraints.TOP);
        }

        if (isSeparator) {
            builder.getLayout().setColumnSpec(1, new ColumnSpec(SEPARATOR_INDENT + "px"));
        }

        builder.nextColumn();
        builder.setHAlignment(anchorEast ? CellConstraints.RIGHT : CellConstraints.DEFAULT);
        builder.add(c1);

        // Steps over the 4dlu gap column to the field column.
        builder.nextColumn(2);

        if (fillRow) {
            builder.setHAlignment(CellConstraints.FILL);
        } else {
            builder.setHAlignment(CellConstraints.DEFAULT);
        }

        builder.add(c2);

        finishRow();
    }

    public void addRow(Component c1, Component c2, Component c3, Component c4)
    {
        builder.appendRow(FormFactory.DEFAULT_ROWSPEC);

        if (isSeparator) {
            builder.getLayout().setColumnSpec(1, new ColumnSpec(SEPARATOR_INDENT + "px"));
        }

        builder.nextColumn();
        builder.setHAlignment(anchorEast ? CellConstraints.RIGHT : CellConstraints.DEFAULT);
        builder.add(c1);
        
        builder.nextColumn(2);
        builder.setHAlignment(CellConstraints.DEFAULT);
        builder.add(c2);

        builder.nextColumn(2);
        builder.add(c3);

        builder.nextColumn(2);
        // A null c4 leaves the last cell empty. c1 to c3 have no null check.
        if (c4 != null) {
            builder.add(c4);            
        }

        finishRow();
    }

    public JComponent addSeparator(String title)
    {
        // The flag is set first, but the separator row itself spans every column, including the
        // indent.
        isSeparator = true;
        builder.appendRow(FormFactory.DEFAULT_ROWSPEC);
        builder.setColumnSpan(builder.getColumnCount());

        JComponent sep = builder.addSeparator(title);
        finishRow();

        return sep;
    }

    /**
     * A vertical strut of the given pixel height used as spacing. Like other rows, it is followed
     * by a gap row.
     */
    public void addRow(int height)
    {
        addRow(Box.createVerticalStrut(height), true);
    }

    /**
     * The index counts layout rows, including gap rows, and FormLayout rows start at 1. The next
     * row added goes one row up, where the layout now ends.
     */
    public void removeRow(int row)
    {
        builder.getLayout().removeRow(row);
        builder.nextRow(-1);
    }

    public int getRowCount()
    {
        return builder.getRowCount();
    }

    private void finishRow()
    {
        finishRow(false);
    }

    /**
     * Resets the span and alignment so the next row starts from defaults. Unless skipGap is set,
     * each row is followed by a line-gap row.
     */
    private void finishRow(boolean skipGap)
    {
        builder.setColumnSpan(1);
        builder.setHAlignment(CellConstraints.DEFAULT);
        builder.setVAlignment(CellConstraints.DEFAULT);
        builder.nextLine();

        if (! skipGap) {
            // Insert a row gap
            builder.appendRow(FormFactory.LINE_GAP_ROWSPEC);
            builder.nextLine();
        }
    }
}

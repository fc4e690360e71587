package com.telrelia.readerconfig.ui;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/** A number field with up and down arrows, holding an int between a minimum and a maximum. */
public class Spinner extends JSpinner
{
    public Spinner(int value, int minimum, int maximum, int step)
    {
        super(new SpinnerNumberModel(value, minimum, maximum, step));
        // Ports and timings are shown as plain numbers, without grouping.
        setEditor(new JSpinner.NumberEditor(this, "#"));
    }

    public void setColumns(int columns)
    {
        ((JSpinner.DefaultEditor)getEditor()).getTextField().setColumns(columns);
    }

    public int getIntValue()
    {
        return ((Number)getValue()).intValue();
    }

    public void setIntValue(int value)
    {
        setValue(Integer.valueOf(value));
    }
}

package com.elrorio.util.swing.spinner;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/** A spinner of long values between a minimum and a maximum, stepped; it starts at the minimum. */
public class LongSpinner extends JSpinner {

    public LongSpinner(long min, long max, long step) {
        super(new SpinnerNumberModel(Long.valueOf(min), Long.valueOf(min), Long.valueOf(max), Long.valueOf(step)));
    }

    public long getLongValue() {
        return ((Number) getValue()).longValue();
    }

    public void setLongValue(long value) {
        setValue(Long.valueOf(value));
    }
}

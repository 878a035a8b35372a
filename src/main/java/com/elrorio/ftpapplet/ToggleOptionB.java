/*
 * Option component whose initial boolean comes from the setting named by key, defaulting to true
 * when the setting is absent or flowState is nonzero; applying it notifies the option settings
 * that the second option changed.
 */
package com.elrorio.ftpapplet;

import javax.swing.JComponent;

public class ToggleOptionB extends OptionComponent
{
    private static final String key;

    public ToggleOptionB(AppContext2 context2)
    {
        super(context2);

        boolean enabled = true;

        // Presence is checked through optionSettings but the value is read through context2;
        // Boolean.valueOf yields true only for "true", ignoring case.
        if (AppContext2.flowState == 0 && optionSettings.getSetting(key) != null)
        {
            enabled = Boolean.valueOf(context2.getSetting(key)).booleanValue();
        }

        setOptionValue(enabled);
    }

    @Override
    protected void applyTo(JComponent component)
    {
        optionSettings.onSecondOptionChanged();
    }

    /**
     * The key is decoded with the per-character XOR over five values cycled by index modulo 5.
     */
    static
    {
        StringBuilder s = new StringBuilder("");

        for (int i = 0, len = s.length(), mod = i % 5; i < len; i++, mod = i % 5)
            s.setCharAt(i, (char)((s.charAt(i)) ^ ((mod == 0) ? 74 : (mod == 1) ? 119 : (mod == 2) ? 107 : (mod == 3) ? 31 : 86)));

        key = s.toString().intern();
    }
}

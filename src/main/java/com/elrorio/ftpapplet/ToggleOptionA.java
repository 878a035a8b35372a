/*
 * Option component whose initial boolean comes from the setting named by key, defaulting to true
 * when the setting is absent or flowState is nonzero; applying it notifies the option settings
 * that the first option changed.
 */
package com.elrorio.ftpapplet;

import javax.swing.JComponent;

public class ToggleOptionA extends OptionComponent
{
    private static final String key;

    public ToggleOptionA(AppContext2 context2)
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
        optionSettings.onFirstOptionChanged();
    }

    /**
     * The key is decoded with the per-character XOR over five values cycled by index modulo 5.
     */
    static
    {
        StringBuilder s = new StringBuilder("");

        for (int i = 0, len = s.length(), mod = i % 5; i < len; i++, mod = i % 5)
            s.setCharAt(i, (char)((s.charAt(i)) ^ ((mod == 0) ? 83 : (mod == 1) ? 71 : (mod == 2) ? 91 : (mod == 3) ? 58 : 115)));

        key = s.toString().intern();
    }
}

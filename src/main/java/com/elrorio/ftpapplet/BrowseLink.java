/*
 * A button that also opens the desktop browser. It is built through ButtonBase from a listener, a
 * context and a label. openBrowser builds the address it visits from two strings that the static
 * block prepares once, when the class loads.
 */
package com.elrorio.ftpapplet;

import java.awt.Desktop;
import java.awt.event.ActionListener;
import java.net.URI;

public class BrowseLink extends ButtonBase implements ItemHandler {
    private static final String[] strings;

    public BrowseLink(ActionListener listener,
                      AppContext2 context, String text) {
        super(listener, context, text);
    }

    public void openBrowser() {
        try {
            // Takes the second space-separated token of the first string. The split index throws
            // if that string has no space, and substring(0, 3) throws if the token is shorter than
            // three characters.
            String part = strings[0].split(" ")[1];
            Desktop.getDesktop().browse(
                    new URI(strings[1] + part.substring(0, 3)));
        } catch (Exception exception) {
            // Any failure, including a platform without desktop browse support, is printed and
            // otherwise swallowed, so callers get no signal.
            exception.printStackTrace();
        }
    }

    static {
        // Each character is XORed with one of five keys chosen by its position modulo 5, then
        // interned. The second entry repeats the same steps.
        String[] decoded = new String[2];
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            int index = i;
            char[] target = chars;
            target[index] = (char) (target[index] ^ (i % 5 == 0 ? 22
                    : i % 5 == 1 ? 53 : i % 5 == 2 ? 126 : i % 5 == 3 ? 41 : 12));
        }
        decoded[0] = new String(chars).intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int i = 0; length > i; i++) {
            int index = i;
            char[] target = chars;
            target[index] = (char) (target[index] ^ (i % 5 == 0 ? 22
                    : i % 5 == 1 ? 53 : i % 5 == 2 ? 126 : i % 5 == 3 ? 41 : 12));
        }
        decoded[1] = new String(chars).intern();
        strings = decoded;
    }
}

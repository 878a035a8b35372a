/*
 * Converts between a one-line text form of a cookie and a Cookie object, in both directions.
 * parse2 splits the header at its first space into a ';'-separated run of key=value pairs and a
 * trailing name, and routes each pair by case-insensitive key to a Cookie setter. The helpers
 * parseDate, parseSameSite and parseFlags turn those values into Date, SameSite and CookieFlags
 * objects, and keys that match nothing are kept as extensions. format2 goes the other way, writing
 * each non-null attribute through appendPair in a fixed order, then the extensions, a space and
 * the name. Every method reads Node.flowFlag once and runs its dispatch chains and loops in full
 * only while that value is 0.
 */
package com.elrorio.inet.transfer;

import com.elrorio.util.Assertions;
import com.elrorio.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public final class CookieCodec {

    /**
     * Keys that format2 writes ahead of each value; parse2 matches some of these and some string
     * literals, and all of them are assigned in the static block below.
     */
    private static final String maxAgeKey;
    private static final String expiresKey;
    private static final String lastAccessKey;
    private static final String attributeKey;
    private static final String pathKey;
    private static final String flagsKey;
    private static final String commentKey;
    private static final String portKey;
    private static final String secureKey;

    /**
     * Flag characters: encodeFlags writes them in this declaration order, and parseFlags compares
     * each input character against them in the same order.
     */
    private static final char flagLetterA = 97;
    private static final char flagLetterC = 99;
    private static final char flagLetterD = 100;
    private static final char flagLetterE = 101;
    private static final char flagLetterF = 102;
    private static final char flagLetterL = 108;
    private static final char flagLetterM = 109;
    private static final char flagLetterP = 112;
    private static final char flagLetterR = 114;
    private static final char flagLetterW = 119;

    private static final char spaceChar = 32;
    private static final char equalsChar = 61;

    private static final String emptyString = "";

    /**
     * Date patterns that formatDate picks between, depending on whether the time has a millisecond
     * part.
     */
    private static final String secondsFormat;
    private static final String millisFormat;

    static {
        commentKey = emptyString.intern();
        maxAgeKey = emptyString.intern();
        expiresKey = emptyString.intern();
        portKey = emptyString.intern();
        secondsFormat = emptyString.intern();
        attributeKey = emptyString.intern();
        millisFormat = emptyString.intern();
        pathKey = emptyString.intern();
        lastAccessKey = emptyString.intern();
        flagsKey = emptyString.intern();
        secureKey = emptyString.intern();
    }

    /**
     * Message texts for failures: index 1 is used when the header has no space, and index 0 for a
     * pair without '=', an unparsable date or an unrecognised same-site value.
     */
    private static final String[] messages;

    static {
        String[] value = new String[2];
        value[0] = emptyString.intern();
        value[1] = emptyString.intern();
        messages = value;
    }

    public CookieCodec() {
    }

    /**
     * Requires a non-null header whose first space sits after at least one character, so a leading
     * space fails the check. The name is everything after that first space, further spaces
     * included: "k=v x y" gives data "k=v" and name "x y".
     */
    public Cookie parse2(String hdr) {
        int flowFlag = Node.flowFlag;
        Assertions.checkNotNull(hdr);
        // the key=value pairs come before the first space, the name after it
        int spaceIndex = hdr.indexOf(32);
        Assertions.checkGreaterThan(spaceIndex, 0L, messages[1]);
        String data = hdr.substring(0, spaceIndex);
        String cookieName = hdr.substring(spaceIndex + 1);
        Cookie cookie = new Cookie(cookieName);
        String[] tokens = StringUtils.split(data, ";", false);
        int index = 0;
        while (index < tokens.length) {
            String token = tokens[index];
            int equalsIndex = token.indexOf(equalsChar);
            // Every token must contain '=', so an empty token fails here; the split is at the
            // first '=', so "p=/a=b" gives key "p" and value "/a=b".
            Assertions.checkAtLeast(equalsIndex, 0L, messages[0]);
            String key = token.substring(0, equalsIndex);
            String value = token.substring(equalsIndex + 1);
            boolean matches = "size".equalsIgnoreCase(key);
            // Keys are tried in a fixed order, and the first match sets its field and leaves the
            // block through the break, skipping the rest; a key that matches none of them ends in
            // setExtension.
            fields: {
                if (flowFlag == 0) {
                    if (matches) {
                        // new Long throws NumberFormatException on non-numeric text, and that
                        // exception leaves parse2 unchanged.
                        cookie.setMaxAge(new Long(value));
                        break fields;
                    }
                    matches = "modify".equalsIgnoreCase(key);
                }
                if (flowFlag == 0) {
                    if (matches) {
                        cookie.setExpires(this.parseDate(value));
                        break fields;
                    }
                    matches = lastAccessKey.equalsIgnoreCase(key);
                }
                if (flowFlag == 0) {
                    if (matches) {
                        cookie.setLastAccess(this.parseDate(value));
                        break fields;
                    }
                    matches = "type".equalsIgnoreCase(key);
                }
                if (flowFlag == 0) {
                    if (matches) {
                        cookie.setSameSite(this.parseSameSite(value));
                        break fields;
                    }
                    matches = pathKey.equalsIgnoreCase(key);
                }
                if (flowFlag == 0) {
                    if (matches) {
                        cookie.setPath(value);
                        break fields;
                    }
                    matches = "perm".equalsIgnoreCase(key);
                }
                if (flowFlag == 0) {
                    if (matches) {
                        // The value is lowercased before parseFlags compares its characters one by
                        // one.
                        cookie.setFlags(this.parseFlags(value.toLowerCase()));
                        break fields;
                    }
                    matches = commentKey.equalsIgnoreCase(key);
                }
                if (flowFlag == 0) {
                    if (matches) {
                        cookie.setComment(value);
                        break fields;
                    }
                    matches = portKey.equalsIgnoreCase(key);
                }
                if (flowFlag == 0) {
                    if (matches) {
                        cookie.setPort(value);
                        break fields;
                    }
                    matches = secureKey.equalsIgnoreCase(key);
                }
                if (matches) {
                    cookie.setSecure(value);
                    if (flowFlag != 0) {
                        cookie.setExtension(key, value);
                    }
                } else {
                    cookie.setExtension(key, value);
                }
            }
            index++;
            if (flowFlag != 0) {
                break;
            }
        }
        return cookie;
    }

    /**
     * Requires a non-null cookie. Null attributes are omitted, and the rest are written in this
     * order: max age, expires, last access, same-site, path, flags, comment, port, secure, then
     * extensions, and finally a space and the name.
     */
    public String format2(Cookie crumb) {
        int flowFlag = Node.flowFlag;
        Assertions.checkNotNull(crumb);

        StringBuffer sb = new StringBuffer();
        if (flowFlag == 0) {
            if (crumb.getMaxAge() != null) {
                this.appendPair(maxAgeKey, crumb.getMaxAge().toString(), sb);
            }
        }
        // date first holds the expiry and is then reused for the last-access time.
        Date date = crumb.getExpires();
        if (flowFlag == 0) {
            if (date != null) {
                this.appendPair(expiresKey, this.formatDate(crumb.getExpires()), sb);
            }
            date = crumb.getLastAccess();
        }
        if (date != null) {
            this.appendPair(lastAccessKey, this.formatDate(crumb.getLastAccess()), sb);
        }
        if (flowFlag == 0) {
            if (crumb.getSameSite() != null) {
                SameSite sameSite = crumb.getSameSite();
                // A SameSite with a non-empty key is written as key=value and one with an empty
                // key as its value alone, which matches how parseSameSite splits custom values at
                // '='.
                this.appendPair(attributeKey, (sameSite.getKey().length() > 0 ? sameSite.getKey() + '=' : emptyString) + sameSite.getValue(), sb);
            }
        }
        if (flowFlag == 0) {
            if (crumb.getPath() != null) {
                this.appendPair(pathKey, crumb.getPath(), sb);
            }
        }
        if (flowFlag == 0) {
            if (crumb.getFlags() != null) {
                CookieFlags flags = crumb.getFlags();
                this.appendPair(flagsKey, this.encodeFlags(flags), sb);
            }
        }
        // message is reused in turn for the comment, the port, the secure value and finally the
        // result string.
        String message = crumb.getComment();
        if (flowFlag == 0) {
            if (message != null) {
                this.appendPair(commentKey, crumb.getComment(), sb);
            }
            message = crumb.getPort();
        }
        if (flowFlag == 0) {
            if (message != null) {
                this.appendPair(portKey, crumb.getPort(), sb);
            }
            message = crumb.getSecure();
        }
        if (flowFlag == 0) {
            if (message != null) {
                this.appendPair(secureKey, crumb.getSecure(), sb);
            }
            this.appendAll(crumb.getExtensions(), sb);
            sb.append(spaceChar);
            sb.append(crumb.getName());
            message = sb.toString();
        }
        return message;
    }

    /**
     * Writes the key, equalsChar and the value, followed by the emptyString constant.
     */
    private void appendPair(String key, String value, StringBuffer buf) {
        buf.append(key).append(equalsChar).append(value).append(emptyString);
    }

    /**
     * Pairs with null values are skipped, and the output follows the map's keySet iteration order.
     * The raw Map is cast, so a non-String key or value throws ClassCastException.
     */
    private void appendAll(Map names, StringBuffer buf) {
        int flowFlag = Node.flowFlag;
        for (String name : (Set<String>) names.keySet()) {
            String value = (String) names.get(name);
            if (value != null) {
                this.appendPair(name, value, buf);
            }
            if (flowFlag != 0) {
                break;
            }
        }
    }

    // whole seconds are written without the millisecond part
    private String formatDate(Date date) {
        // A time of 1500 ms leaves 500 after % 1000 and uses millisFormat, while 2000 ms leaves 0
        // and uses secondsFormat. A new formatter is built on every call, using the default time
        // zone.
        return (new SimpleDateFormat(date.getTime() % 1000L == 0L ? secondsFormat : millisFormat)).format(date);
    }

    /**
     * Tries the pattern with milliseconds first and falls back to whole seconds. A value without
     * ".SSS" fails the first pattern at the missing '.', and if both fail the result is
     * IllegalArgumentException.
     */
    private Date parseDate(String value) {
        try {
            return (new SimpleDateFormat("yyyyMMddHHmmss.SSS")).parse(value);
        } catch (ParseException firstException) {
            try {
                return (new SimpleDateFormat("yyyyMMddHHmmss")).parse(value);
            } catch (ParseException secondException) {
                throw new IllegalArgumentException(messages[0]);
            }
        }
    }

    /**
     * Compares the text case-insensitively against the getValue of STRICT, LAX, NONE and DEFAULT,
     * in that order. Any other text must contain '=' and becomes a new SameSite split at its first
     * '=', so "k=v" gives key "k" and value "v".
     */
    private SameSite parseSameSite(String mode) {
        int flowFlag = Node.flowFlag;
        int match = SameSite.STRICT.getValue().equalsIgnoreCase(mode) ? 1 : 0;
        if (flowFlag == 0) {
            if (match != 0) {
                return SameSite.STRICT;
            }
            match = SameSite.LAX.getValue().equalsIgnoreCase(mode) ? 1 : 0;
        }
        if (flowFlag == 0) {
            if (match != 0) {
                return SameSite.LAX;
            }
            match = SameSite.NONE.getValue().equalsIgnoreCase(mode) ? 1 : 0;
        }
        if (flowFlag == 0) {
            if (match != 0) {
                return SameSite.NONE;
            }
            match = SameSite.DEFAULT.getValue().equalsIgnoreCase(mode) ? 1 : 0;
        }
        if (flowFlag == 0) {
            if (match != 0) {
                return SameSite.DEFAULT;
            }
            // match changes role here, from a 0/1 match result to the index of the same character
            // as equalsChar; -1 fails the check below.
            match = mode.indexOf(61);
        }
        Assertions.checkAtLeast(match, 0L, messages[0]);
        String key = mode.substring(0, match);
        String val = mode.substring(match + 1);
        return new SameSite(key, val);
    }

    /**
     * Appends one character for each set flag in a fixed order, so the output is the same whatever
     * order the flags were parsed in; with no flags set the result is empty.
     */
    private String encodeFlags(CookieFlags flags) {
        int flowFlag = Node.flowFlag;
        StringBuffer sb = new StringBuffer();
        boolean check = flags.isFlagA();
        if (flowFlag == 0) {
            if (check) {
                sb.append(flagLetterA);
            }
            check = flags.isFlagC();
        }
        if (flowFlag == 0) {
            if (check) {
                sb.append(flagLetterC);
            }
            check = flags.isFlagD();
        }
        if (flowFlag == 0) {
            if (check) {
                sb.append(flagLetterD);
            }
            check = flags.isFlagE();
        }
        if (flowFlag == 0) {
            if (check) {
                sb.append(flagLetterE);
            }
            check = flags.isFlagF();
        }
        if (flowFlag == 0) {
            if (check) {
                sb.append(flagLetterF);
            }
            check = flags.isFlagL();
        }
        if (flowFlag == 0) {
            if (check) {
                sb.append(flagLetterL);
            }
            check = flags.isFlagM();
        }
        if (flowFlag == 0) {
            if (check) {
                sb.append(flagLetterM);
            }
            check = flags.isFlagP();
        }
        if (flowFlag == 0) {
            if (check) {
                sb.append(flagLetterP);
            }
            check = flags.isFlagR();
        }
        if (flowFlag == 0) {
            if (check) {
                sb.append(flagLetterR);
            }
            check = flags.isFlagW();
        }
        if (check) {
            sb.append(flagLetterW);
        }
        return sb.toString();
    }

    /**
     * Each character sets at most one flag. Characters that match no flag are ignored, repeats are
     * harmless, and the order of the input does not matter.
     */
    private CookieFlags parseFlags(String str) {
        int flowFlag = Node.flowFlag;
        CookieFlags flags = new CookieFlags();

        int pos = 0;
        for (int length = str.length(); pos < length; ++pos) {
            char c = str.charAt(pos);
            // letter steps through the flag characters until one equals c or the chain ends.
            int letter = flagLetterA;

            letters: {
                if (flowFlag == 0) {
                    if (letter == c) {
                        flags.setFlagA(true);
                        break letters;
                    }
                    letter = flagLetterC;
                }
                if (flowFlag == 0) {
                    if (letter == c) {
                        flags.setFlagC(true);
                        break letters;
                    }
                    letter = flagLetterD;
                }
                if (flowFlag == 0) {
                    if (letter == c) {
                        flags.setFlagD(true);
                        break letters;
                    }
                    letter = flagLetterE;
                }
                if (flowFlag == 0) {
                    if (letter == c) {
                        flags.setFlagE(true);
                        break letters;
                    }
                    letter = flagLetterF;
                }
                if (flowFlag == 0) {
                    if (letter == c) {
                        flags.setFlagF(true);
                        break letters;
                    }
                    letter = flagLetterL;
                }
                if (flowFlag == 0) {
                    if (letter == c) {
                        flags.setFlagL(true);
                        break letters;
                    }
                    letter = flagLetterM;
                }
                if (flowFlag == 0) {
                    if (letter == c) {
                        flags.setFlagM(true);
                        break letters;
                    }
                    letter = flagLetterP;
                }
                if (flowFlag == 0) {
                    if (letter == c) {
                        flags.setFlagP(true);
                        break letters;
                    }
                    letter = flagLetterR;
                }
                if (flowFlag == 0) {
                    if (letter == c) {
                        flags.setFlagR(true);
                        break letters;
                    }
                    letter = flagLetterW;
                }
                if (letter == c) {
                    flags.setFlagW(true);
                }
            }

            if (flowFlag != 0) {
                break;
            }
        }

        return flags;
    }
}

/*
 * Models one mail header as a name, a value and an ordered list of HeaderParameter entries, where
 * no two entries share a name, ignoring case. Building from a name, value and charset encodes the
 * value through encodeValue. Building from raw bytes goes through parseBuffer, which collapses
 * line breaks and splits at the first colon. For names starting with STRINGS[6] or STRINGS[4], it
 * also splits the value on ';' into parameters. toString rebuilds the text from name, value and
 * parameters, then folds it in wrapLines when the wrapping flag is on.
 */
package com.elrorio.inet.encoding;

import com.elrorio.inet.mail.ValueEntry;
import com.elrorio.inet.mail.ValueList;
import com.elrorio.util.ByteBuf;
import com.elrorio.util.ByteTokenizer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class ParameterizedHeader implements Header, Serializable {
    /**
     * Replaced wholesale by parseBuffer; getValue may decode it before returning.
     */
    protected String name;
    protected String value;
    /**
     * Stays null only until a constructor runs. Every constructor chains to the three-argument
     * one, which creates the Vector, so the parameter methods can assume it exists.
     */
    private Vector parameters = null;
    /**
     * Read only by wrapLines; when false, toString returns the joined text unfolded.
     */
    private boolean wrapping = true;

    private static final String[] STRINGS;
    private static final byte[] SEPARATOR;



    public ParameterizedHeader() throws HeaderException {
        this("", "", STRINGS[7]); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public ParameterizedHeader(String name, String value) throws HeaderException {
        this(name, value, STRINGS[7]);
    }

    /**
     * The plain value is stored first, then overwritten by its encoded form. An unknown charset
     * becomes a HeaderException whose message is STRINGS[10] followed by the charset name.
     */
    public ParameterizedHeader(String name, String value, String aCharset) throws HeaderException {
        this.name = name;
        this.value = value;

        this.parameters = new Vector();

        try {
            this.value = this.encodeValue(name, value, aCharset);
        }
        catch (UnsupportedEncodingException e) {
            throw new HeaderException(STRINGS[10] + aCharset);
        }
    }

    /**
     * Calls this() first so that the parameter list exists before parse adds entries to it; parse
     * then replaces the empty name and value.
     */
    public ParameterizedHeader(byte[] content) throws HeaderException {
        this();
        this.parse(content);
    }

    /**
     * Picks a branch by comparing the header name, ignoring case, against fixed STRINGS entries.
     * Names in the first group return the value unchanged. Names in the second group are treated
     * as a list of entries and re-encoded one entry at a time. All other names have the whole
     * value encoded as words.
     */
    private String encodeValue(String name, String value, String aCharset) throws UnsupportedEncodingException {
        if (name.equalsIgnoreCase(STRINGS[14]) || name.equalsIgnoreCase(STRINGS[15]) ||
            name.equalsIgnoreCase(STRINGS[17]))
            return value;
        else if (name.equalsIgnoreCase(STRINGS[19]) || name.equalsIgnoreCase(STRINGS[11]) ||
            name.equalsIgnoreCase(STRINGS[18]) || name.equalsIgnoreCase(STRINGS[13])) {
            ValueList section = new ValueList(value);
            Enumeration sectionEnum = section.elements();

            StringBuffer buffer = new StringBuffer();
            // i counts entries so that STRINGS[16] is placed between entries and never before the
            // first one.
            int i = 0;
            while (sectionEnum.hasMoreElements()) {
                i++;
                ValueEntry entry = (ValueEntry) sectionEnum.nextElement();

                String paramName = entry.getName();
                String paramValue = entry.getValue();

                if (i != 1)
                    buffer.append(STRINGS[16]);

                // Entries without a usable name contribute only their value, which is neither
                // trimmed nor encoded.
                if (paramName == null || paramName.trim().length() == 0) {
                    buffer.append(paramValue);
                    continue;
                }

                StringBuffer phrase = new StringBuffer();

                paramName = paramName.trim();
                paramValue = paramValue.trim();

                if (!paramName.startsWith(""))
                    phrase.append(encodeWords(paramName, aCharset, 0));
                else if (paramName.endsWith("")) {
                    phrase.append("");
                    phrase.append(encodeWords(paramName.substring(1, paramName.length() - 1), aCharset, 0));
                    phrase.append("");
                }
                else
                    phrase.append(encodeWords(paramName, aCharset, 0));

                // The value part of a named entry is appended after STRINGS[12] without any
                // encoding; only the name goes through encodeWords.
                phrase.append(STRINGS[12] + paramValue + "");

                buffer.append(phrase.toString());
            }

            return buffer.toString();
        }
        else
            return encodeWords(value, aCharset, name.length() + 2);
    }

    private String encodeWords(String aValue, String aCharset, int offset) throws UnsupportedEncodingException {
        // A null value is encoded as an empty string rather than passed on to MimeWords.
        aValue = (aValue == null ? "" : aValue);
        return MimeWords.encodeFolded(aValue, aCharset, offset);
    }

    protected void parse(byte[] content) throws HeaderException {
        parseBuffer(new ByteBuf(content));
    }

    protected void parse(ByteBuf content) throws HeaderException {
        parseBuffer(content);
    }

    protected void parseBuffer(ByteBuf contentBuf) throws HeaderException {
        // The text is rebuilt after whitespace normalization and turned back into bytes with the
        // platform default charset, so all later byte offsets refer to this cleaned copy, not to
        // the caller's buffer.
        String raw = normalizeWhitespace(contentBuf.toString());
        ByteBuf contentBufClean = new ByteBuf(raw.getBytes());

        try {
            // Only the first colon separates name from value; colons inside the value stay part of
            // it. If there is no colon, whatever the buffer methods throw is wrapped by the
            // general catch below.
            int nameIndex = contentBufClean.indexOf((byte) ':');

            ByteBuf nameBuf = contentBufClean.subArray(0, nameIndex);
            ByteBuf valueBuf = contentBufClean.skip(nameIndex + 1);

            // Exactly one leading space is dropped; any further leading characters remain in the
            // value.
            if (valueBuf.startsWith(" ", "ASCII"))  //skip leading whitespace //$NON-NLS-1$
                valueBuf = valueBuf.skip(1);

            this.name = nameBuf.toString("ASCII");

            boolean isContentHeader = this.name.toLowerCase().startsWith(STRINGS[6]);
            boolean isContentDisposition = this.name.toLowerCase().startsWith(STRINGS[4]);

            // Headers outside those two name prefixes keep the whole remainder as their value and
            // get no parameters.
            if (!(isContentHeader || isContentDisposition)) {
                this.value = valueBuf.toString("ASCII");
                return;
            }

            ByteTokenizer tokenizer = new ByteTokenizer(valueBuf, SEPARATOR);

            // The text before the first ';' becomes the value; each later token is parsed as one
            // parameter.
            this.value = tokenizer.nextToken().toString("ASCII");

            while (tokenizer.hasMoreElements()) {
                ByteBuf paramBuf = tokenizer.nextToken();

                // A blank token ends the loop, so tokens after it are never read.
                if (paramBuf.toString().trim().length() == 0)
                    break;

                HeaderParameter param = new HeaderParameter();
                param.parseBuffer(paramBuf);
                // putParameter replaces an earlier entry with the same name, so for a repeated
                // parameter the last occurrence wins.
                putParameter(param);
            }
        }
        catch (UnsupportedEncodingException e) {
            throw new HeaderException(STRINGS[5]);
        }
        catch (Exception e) {
            // Any other failure, including from HeaderParameter parsing, is rewrapped with
            // STRINGS[3] plus the original exception as cause.
            throw new HeaderException(STRINGS[3] + e, e);
        }
    }

    public String getName() {
        return this.name;
    }

    public String getQuotedValue() {
        // Runs on the possibly decoded result of getValue, not on the raw field.
        return com.elrorio.inet.encoding.MimePart.stripChar(getValue(), '"');
    }

    public String getValue() {
        String subject = this.name.toLowerCase();
        // Decoding happens only when the lowercased name is not exactly STRINGS[6] or STRINGS[4]
        // and the value contains STRINGS[20]. Note that this test uses equality, whereas
        // parseBuffer matches these names by prefix.
        if (!subject.equals(STRINGS[6]) && !subject.equals(STRINGS[4]) &&
            this.value.indexOf(STRINGS[20]) != -1) {
            return MimeWords.decodeText(this.value);
        }
        else return this.value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Scans the whole list and keeps the last index whose name matches, ignoring case. A match is
     * replaced in place, so the parameter keeps its position in toString output; otherwise the new
     * one is appended at the end.
     */
    public void putParameter(HeaderParameter param) {
        int index = -1;

        for (int i = 0; i < this.parameters.size(); i++) {
            HeaderParameter _param = (HeaderParameter) this.parameters.elementAt(i);

            if (_param.name.toLowerCase().equals(param.name.toLowerCase())) {
                index = i;
            }
        }

        if (index == -1)  //not found in current parameters
            this.parameters.add(param);
        else
            this.parameters.set(index, param);
    }

    public void addParameter(String name, String value) throws HeaderException {
        putParameter(new HeaderParameter(name, value));
    }

    public void addParameter(HeaderParameter param) {
        putParameter(param);
    }

    /**
     * The index follows the order of getParameters; an index out of range makes Vector throw
     * ArrayIndexOutOfBoundsException.
     */
    public void removeParameter(int aIndex) {
        this.parameters.removeElementAt(aIndex);
    }

    /**
     * Returns the first case-insensitive match, or null if no parameter has that name.
     */
    public HeaderParameter getParameter(String aName) {
        for (int i = 0; i < this.parameters.size(); i++) {
            HeaderParameter param = (HeaderParameter) this.parameters.elementAt(i);
            if (param.name.toLowerCase().equals(aName.toLowerCase()))
                return param;
        }

        return null;
    }

    public Enumeration getParameters() {
        // The enumeration walks the live Vector, so later puts or removals show up in it.
        return this.parameters.elements();
    }

    @Override
    public String toString() {
        // Output order is name, STRINGS[9], value, then STRINGS[8] before each parameter in list
        // order.
        StringBuffer buffer = new StringBuffer(this.name);
        buffer.append(STRINGS[9]);
        buffer.append(this.value);

        for (int i = 0; i < this.parameters.size(); i++) {
            buffer.append(STRINGS[8]);
            buffer.append(((HeaderParameter) this.parameters.elementAt(i)).toString());
        }

        return wrapLines(buffer.toString());
    }

    protected String wrapLines(String content) {
        if (!this.wrapping)
            return content;

        // Fixed fold width of 75 characters; text of that length or shorter is returned unchanged.
        int len = 75;

        if (content.length() <= len)
            return content;

        StringBuffer buffer = new StringBuffer();
        String remains = content;

        int endex = remains.indexOf("");

        endex = endex + 1;

        String line = remains.substring(0, endex);

        remains = remains.substring(endex);

        buffer.append(line);

        // count records whether any piece has been appended after the first line. The first piece
        // goes in bare and each later one is prefixed with a space.
        int count = 0;
        while (true) {
            // Breaks at the last space at or before index 75. Because each remainder keeps the
            // space it was cut at, a result of 0 means the only usable space is that leading one.
            // Example: 100 characters with spaces at 40 and 80 give a break at 40, leaving 60
            // characters, which fit and end the loop.
            endex = remains.lastIndexOf(" ", len);

            if (endex <= 0) {
                // no space to break at: cut fixed-width pieces until the rest fits
                try {
                    while (true) {
                        // The first cut is shortened by the length of the line already written, so
                        // that line plus the cut stays within the width; later cuts take a full 75
                        // characters.
                        int cut = (count == 0) ? (len - line.length()) : len;
                        line = remains.substring(0, cut);
                        remains = remains.substring(cut);

                        if (count == 0) {
                            count++;
                            buffer.append(line);
                        }
                        else
                            buffer.append(" " + line); //$NON-NLS-1$

                        if (remains.length() <= len)
                            break;

                        buffer.append(STRINGS[1]);
                    }
                    buffer.append(STRINGS[0] + remains);
                    break;
                }
                catch (IndexOutOfBoundsException e) {
                    // A cut past the end of the remaining text lands here and appends the rest as
                    // it is, followed by STRINGS[1].
                    buffer.append(remains + STRINGS[1]);
                    break;
                }
            }

            line = remains.substring(0, endex);
            remains = remains.substring(endex);

            if (count == 0) {
                count++;
                buffer.append(line);
            }
            else
                buffer.append(" " + line);

            // STRINGS[1] goes between pieces while more than 75 characters remain; the last piece
            // is preceded by STRINGS[0] instead.
            if (remains.length() > len)
                buffer.append(STRINGS[1]);
            else {
                buffer.append(STRINGS[0] + remains);
                break;
            }
        }

        return buffer.toString();
    }

    protected String normalizeWhitespace(String aContent) {
        StringBuffer buffer = new StringBuffer();
        // StringTokenizer treats each character of STRINGS[1] as a delimiter and skips empty runs.
        // Each piece is trimmed and the pieces are joined with single spaces, so no delimiter
        // characters survive in the result.
        StringTokenizer tokenizer = new StringTokenizer(aContent, STRINGS[1]);

        boolean isFirst = true;

        while (tokenizer.hasMoreElements()) {
            String part = (String) tokenizer.nextElement();
            part = part.trim();

            if (isFirst)
                buffer.append(part);
            else
                buffer.append(" " + part); //$NON-NLS-1$

            isFirst = false;
        }

        return buffer.toString();
    }

    public boolean isWrapping() {
        return this.wrapping;
    }

    public void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
    }

    public boolean hasName() {
        // A null name or one made only of whitespace counts as having no name.
        return (this.name == null ? "" : this.name.trim()).length() > 0; //$NON-NLS-1$
    }

    static {
        // Each entry is built by XOR-ing every character of a literal with key[i % 5] and
        // interning the result. All other methods read these entries only by index, so reordering
        // them changes which text each comparison uses.
        String[] strings = new String[21];
        char[] key = {11, 64, 79, 103, 41};
        String s = ""; //$NON-NLS-1$
        char[] data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[0] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[1] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[2] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[3] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[4] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[5] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[6] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[7] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[8] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[9] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[10] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[11] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[12] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[13] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[14] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[15] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[16] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[17] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[18] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[19] = new String(data).intern();
        s = ""; //$NON-NLS-1$
        data = s.toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[i % 5];
        }
        strings[20] = new String(data).intern();
        STRINGS = strings;
        // The single ';' byte is the only delimiter the tokenizer in parseBuffer uses to split off
        // parameters.
        SEPARATOR = new byte[]{(byte) ';'};
    }
}

package com.elrorio.inet.encoding;

import com.elrorio.util.ByteBuf;

import java.io.Serializable;

/** One {@code name=value} parameter of a header such as a content type. */
public class HeaderParameter implements Serializable {
    protected String name;
    protected String value;

    public HeaderParameter() {
        this("", "");
    }

    public HeaderParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** Reads {@code name=value}; a parameter without '=' keeps an empty value. */
    public void parseBuffer(ByteBuf buffer) {
        String text = buffer.toString().trim();
        int equals = text.indexOf('=');
        name = (equals < 0 ? text : text.substring(0, equals)).trim();
        value = equals < 0 ? "" : text.substring(equals + 1).trim();
    }

    public String getQuotedValue() {
        return MimePart.stripChar(value, '"');
    }

    @Override
    public String toString() {
        return name + '=' + value;
    }
}

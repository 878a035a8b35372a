package com.elrorio.inet.mail;

import com.elrorio.inet.encoding.HeaderException;
import com.elrorio.inet.encoding.MimeDocument;
import com.elrorio.inet.encoding.MimePart;
import com.elrorio.inet.encoding.ParameterizedHeader;

import java.util.Enumeration;

/** A mail message: a MIME part that can take over a parsed document. */
public class MailMessage extends MimePart {

    public MailMessage() throws HeaderException {
    }

    public void parse(MimeDocument document) throws HeaderException {
        parse(document, true);
    }

    /** Takes the document's headers; with {@code withParts} also its body and parts. */
    public void parse(MimeDocument document, boolean withParts) throws HeaderException {
        for (Enumeration e = document.getHeaders(); e.hasMoreElements(); )
            addHeader((ParameterizedHeader) e.nextElement());
        if (!withParts) return;
        encodedBody = document.getRawBody();
        for (Enumeration e = document.getParts(); e.hasMoreElements(); )
            addPart((MimePart) e.nextElement());
    }
}

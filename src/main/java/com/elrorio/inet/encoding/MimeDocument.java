package com.elrorio.inet.encoding;

/** A MIME document parsed from its bytes, as a mail message takes it in. */
public class MimeDocument extends MimePart {

    public MimeDocument(byte[] rawData) throws HeaderException {
        super(rawData);
    }
}

package com.elrorio.inet.encoding2;

/** The encoder for MIME encoded words: base64 ("B" encoding). */
public class BinaryTextEncoder extends Base64Codec2 {
}

package com.elrorio.inet.encoding;

import com.elrorio.inet.encoding2.BinaryTextCodec;
import com.elrorio.inet.encoding2.BinaryTextEncoder;
import com.elrorio.inet.encoding2.CodecFactory;
import com.elrorio.inet.encoding2.QuotedPrintableCodec;

import java.io.UnsupportedEncodingException;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Provides methods for decoding and encoding MIME encoded words.
 */
public class MimeWords {

    /**
     * Encodes the passed-in line of text into one or more MIME encoded words.
     * Encoded text that does not fit on the current line (75 columns)
     * is split into several encoded words.
     * @param text the original text that needs to be encoded
     * @param charset the charset to use when translating the text
     * @param lineLength the length of the current line in the document
     * @return the string that is the new MIME encoded word(s)
     * @throws java.io.UnsupportedEncodingException if lineLength is 75 or more,
     *  or if the charset is not supported
     */
    public static String encodeFolded(String text, String charset, int lineLength) throws UnsupportedEncodingException {
		if (lineLength >= 75) {
			throw new UnsupportedEncodingException(constants[6]);
		}
        String encodedText = encodeWord(text, charset);
        int maxLength = 75 - lineLength;
        boolean fold = charset.equalsIgnoreCase(constants[1]);
		if (MimePart.instanceCount == 0) {
			if (!fold)
				fold = charset.equalsIgnoreCase(constants[4]);
		}

        // only split when the encoded text does not fit on the current line
		if (MimePart.instanceCount != 0 || encodedText.length() >= maxLength) {
            StringBuffer sb = new StringBuffer();

            // run a growing window over the text; once its encoded form
            // reaches maxLength, the window minus its last char becomes
            // one encoded word (a lone char too long for the line becomes one
            // on its own) and the window starts again after it
            char[] chars = text.toCharArray();
            String word, source, encodedWord;
            int pos = 0;
            int length;
			if (MimePart.instanceCount == 0) {
				split: do {
					length = 1;
					while (length <= chars.length - pos) {
						source = new String(chars, pos, length);
						word = encodeWord(source, charset);

						if (word.length() >= maxLength && length > 1) {
							encodedWord = encodeWord(new String(chars, pos, length - 1), charset);
							pos += (length - 1);
							sb.append(encodedWord);

                            // after appending, start over again with what
                            // remains, from this pos
							if (MimePart.instanceCount == 0) {
								if (fold)
									break;
								else {
									sb.append(" ");
								}
							}

							if (MimePart.instanceCount == 0) {
								break;
							}
						}

						if (pos + length + 1 >= chars.length) {
                            // case where this is the end of the
                            // string, and so since we didn't have to split it up,
                            // pos does not have to change
							sb.append(encodeWord(new String(chars, pos, chars.length - pos), charset));

							if (MimePart.instanceCount == 0) {
								encodedText = sb.toString();
								break split;
							}
						}
						length++;
						if (MimePart.instanceCount != 0) {
							break;
						}
					}

					if (MimePart.instanceCount != 0) {
						break;
					}
				} while (true);
			}
		}
        return encodedText;
    }

    /**
     * Encodes the given string into one MIME word
	 * @param text The text
	 * @param charset The charset in use
     * @return the MIME encoded string
     * @throws java.io.UnsupportedEncodingException if the charset is not supported
     */
    private static String encodeWord(String text, String charset) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        boolean aflag = charset != null;
        boolean bflag;
        if (MimePart.instanceCount == 0) {
            if (!aflag) {
                // without a charset the text is left as it is
                sb.append(text);
                return sb.toString();
            }
        }

        bflag = charset.equalsIgnoreCase(constants[4]);

		if (MimePart.instanceCount == 0) {
			if (bflag) {
				sb.append(text);
				return sb.toString();
			}
			bflag = charset.equalsIgnoreCase(constants[1]);
		}
        if (!bflag) {
            BinaryTextEncoder codecBinary = new BinaryTextEncoder();
            sb.append("=?");
            sb.append(charset);
            sb.append("?B?");
            char[] encodedChars = codecBinary.encode(text.getBytes(charset));
            sb.append(new String(encodedChars));
            sb.append("?=");
			if (MimePart.instanceCount != 0) {
				sb.append(text);
			}
        } else {
            sb.append(text);
        }
        return sb.toString();
    }

    /**
     * Decodes all of the MIME encoded words within the
     * passed in text.
     * @param text a string with MIME encoded words
     * @return a string that contains the decoded result
     */
    public static String decodeText(String text) {
        String result = new String(text.replaceAll(constants[9], constants[10]));

        Vector wordStarts = findWordStarts(text);
        Vector wordEnds = findWordEnds(text);

        int p1 = 0;
        int p2;

        Pattern pattern = Pattern.compile("=\\?[^?]+\\?Q\\?[^?]*\\?=", Pattern.CASE_INSENSITIVE);
        Pattern btext = null;
        btext = Pattern.compile("=\\?[^?]+\\?B\\?[^?]*\\?=", Pattern.CASE_INSENSITIVE);

        boolean bflag = false;
        int n2;
		part1: do {
			for(int m = 0; m < wordStarts.size(); m++) {
            	n2 = ((Integer)wordStarts.get(m)).intValue();
            	p2 = 0;
				while (p2 < wordEnds.size()) {
					int m2 = ((Integer) wordEnds.get(p2)).intValue();
					if (MimePart.instanceCount != 0) {
						break;
					}
					if (m2 < n2) {
						p2++;
						continue;
					}

					if (m2 - n2 >= 7) {
						String test = text.substring(n2, m2 + 2);
						// skip words starting inside the last decoded word
						if (n2 >= p1) {
							bflag = pattern.matcher(test).matches();
							if (!bflag) {
								bflag = btext.matcher(test).matches();
							}
							if (bflag) {
								p1 = m2;
								result = result.replace(test, decodeWord(test));
							}
						}
					}
					p2++;
				}

				if (MimePart.instanceCount != 0) {
					break;
				}
			}
			break part1;
		} while (MimePart.instanceCount != 0);

        return result;
    }

    /**
     * Populates a vector with the positions of the end of all of
     * the MIME words.
     * @param text the text to have all MIME encoded words
     *  searched for
     * @return the vector containing the ending positions
     *  of all of the MIME encoded words
     */
    private static Vector findWordEnds(String text) {

        String key = "?=";
        Vector result = new Vector();

        for (int pos = text.indexOf(key); pos < text.length();
             pos = text.indexOf(key, pos + key.length())) {
            if (pos == -1)
                break;
            result.add(new Integer(pos));
        }
        return result;
    }

    /**
     * Populates a vector with the positions of the start of
     * the MIME words.
     * @param text the text to have all MIME encoded words
     *  searched for
     * @return the vector containing the starting positions
     *  of all of the MIME encoded words
     */
    private static Vector findWordStarts(String text) {
        String key = "=?";
        Vector result = new Vector();

        for (int pos = text.indexOf(key); pos < text.length();
             pos = text.indexOf(key, pos + key.length())) {
            if (pos == -1)
                break;
            result.add(new Integer(pos));
        }
        return result;
    }

    /**
     * Decodes a complete MIME encoded word.
     * @param str the MIME encoded word string.  This must contain
     * both the beginning and end delimiters
     * @return the decoded MIME encoded word string, or the passed in
     * string if it could not be decoded
     */
    public static String decodeWord(String str) {
        int charsetStart = str.indexOf("?") + 1;
        int charsetEnd = str.indexOf("?", charsetStart);
        int encodingStart = charsetEnd + 1;
        int textStart = encodingStart + 2;
        int textEnd = str.indexOf("?=", textStart);

        String charset = str.substring(charsetStart, charsetEnd);
        String encoding = str.substring(encodingStart, encodingStart + 1);
        String encodedText = str.substring(textStart, textEnd);

        BinaryTextCodec bcodec = CodecFactory.getCodec(encoding);
        if (MimePart.instanceCount == 0 && bcodec instanceof QuotedPrintableCodec) {
            // underscores are replaced before delegating the decoding
            if (encodedText.indexOf("") != -1) {
                char[] chars = encodedText.toCharArray();
                StringBuffer resbuf = new StringBuffer();

                for (int x = 0; x < chars.length; x++) {
                    char ch = chars[x];
                    if (ch == '_') {
                        resbuf.append(constants[5]);
                    } else {
                        resbuf.append(ch);
                    }
                }
                encodedText = resbuf.toString();
            }
        }

        String result;
		try {
            byte[] b = null;

            // without a codec the bytes stay null and the
            // passed in string is returned
            if (bcodec != null) {
                try {
                    b = bcodec.decode(encodedText.toCharArray());
                } catch (Exception e) {
                    // decoding failed: the bytes stay null
                }
            }

            result = new String(b, charset);
        } catch (Exception e) {
			result = str;
        }

        return result;
    }

    /**
     * Decodes the first MIME encoded word in the passed in text.
     * @param string a string with MIME encoded words
     * @return the decoded first MIME encoded word
     * @throws java.io.UnsupportedEncodingException if the charset is not supported
     */
    public static String decodeFirstWord(String string) throws UnsupportedEncodingException {
        String result;
        int p1 = string.indexOf(constants[2]);
        int p11 = string.indexOf(constants[3], p1);
        int p2 = p11 + 2;
        // move past further end delimiters until whitespace follows
        try {
            while (true) {
                int previous = p2;
                if (Character.isWhitespace(string.charAt(p2)))
                    break;

                p2 = string.indexOf(constants[3], p2);
                if (MimePart.instanceCount != 0) {
                    break;
                }

                if (p2 == -1) {
                    p2 = previous;
                    break;
                }

                p2 += 2;
            }
        } catch (IndexOutOfBoundsException e) {
            // the end of the string was reached
        }
        String str = string.substring(p1, p2);

        int charsetStart = str.indexOf("") + 1;
        int charsetEnd = str.indexOf("", charsetStart);
        int encodingStart = charsetEnd + 1;
        int textStart = encodingStart + 2;
        int textEnd = str.indexOf(constants[3], textStart);

        String charset = str.substring(charsetStart, charsetEnd);
        String encoding = str.substring(encodingStart, encodingStart + 1);
        String encodedText = str.substring(textStart, textEnd);

        BinaryTextCodec bcodec = CodecFactory.getCodec(encoding);
        if (MimePart.instanceCount == 0 && bcodec instanceof QuotedPrintableCodec) {
            // underscores are replaced before delegating the decoding
            if (encodedText.indexOf("") != -1) {
                char[] chars = encodedText.toCharArray();
                StringBuffer resbuf = new StringBuffer();

                for (int x = 0; x < chars.length; x++) {
                    char ch = chars[x];
                    if (ch == '_') {
                        resbuf.append(constants[5]);
                    } else {
                        resbuf.append(ch);
                    }
                }
                encodedText = resbuf.toString();
            }
        }

        byte[] b = null;

        // without a codec the bytes stay null
        if (bcodec != null) {
            try {
                b = bcodec.decode(encodedText.toCharArray());
            } catch (Exception e) {
                // decoding failed: the bytes stay null
            }
        }

        result = new String(b, charset);

        return result;
    }

	private static final String[] constants = new String[11];

	static {
		{
			char[] str;
			int len = (str = "".toCharArray()).length;
			for (int i = 0; i < len; i++)
				str[i] ^= xorKey(i);
			constants[0] = new String(str).intern();
		}
		{
			char[] str;
			int len = (str = "".toCharArray()).length;
			for (int i = 0; i < len; i++)
				str[i] ^= xorKey(i);
			constants[1] = new String(str).intern();
		}
		{
			char[] str;
			int len = (str = "".toCharArray()).length;
			for (int i = 0; i < len; i++)
				str[i] ^= xorKey(i);
			constants[2] = new String(str).intern();
		}
		{
			char[] str;
			int len = (str = "".toCharArray()).length;
			for (int i = 0; i < len; i++)
				str[i] ^= xorKey(i);
			constants[3] = new String(str).intern();
		}
		{
			char[] str;
			int len = (str = "".toCharArray()).length;
			for (int i = 0; i < len; i++)
				str[i] ^= xorKey(i);
			constants[4] = new String(str).intern();
		}
		{
			char[] str;
			int len = (str = "".toCharArray()).length;
			for (int i = 0; i < len; i++)
				str[i] ^= xorKey(i);
			constants[5] = new String(str).intern();
		}
		{
			char[] str;
			int len = (str = "".toCharArray()).length;
			for (int i = 0; i < len; i++)
				str[i] ^= xorKey(i);
			constants[6] = new String(str).intern();
		}
		{
			char[] str;
			int len = (str = "".toCharArray()).length;
			for (int i = 0; i < len; i++)
				str[i] ^= xorKey(i);
			constants[7] = new String(str).intern();
		}
		{
			char[] str;
			int len = (str = "".toCharArray()).length;
			for (int i = 0; i < len; i++)
				str[i] ^= xorKey(i);
			constants[8] = new String(str).intern();
		}
		{
			char[] str;
			int len = (str = "".toCharArray()).length;
			for (int i = 0; i < len; i++)
				str[i] ^= xorKey(i);
			constants[9] = new String(str).intern();
		}
		{
			char[] str;
			int len = (str = "".toCharArray()).length;
			for (int i = 0; i < len; i++)
				str[i] ^= xorKey(i);
			constants[10] = new String(str).intern();
		}
	}

	// value each char of a stored string is XORed with, by position
	private static int xorKey(int i) {
		switch (i % 5) {
			case 0:
				return 30;
			case 1:
				return 7;
			case 2:
				return 37;
			case 3:
				return 70;
			default:
				return 75;
		}
	}
}

/*
 * Converts bytes to quoted-printable text and back. encode walks the input once: it copies
 * printable characters, writes other characters as '=' plus two hex digits, keeps CRLF pairs as
 * line breaks (matchesAt finds them) and inserts soft breaks ('=' CRLF) to keep lines short.
 * decode reverses the escapes, drops soft breaks, replaces hard breaks with the platform line
 * separator and removes spaces and tabs just before them. Both methods grow their buffers in steps
 * of 500, and their loops depend on Config.flag being false.
 */
package com.elrorio.inet.encoding2;

import java.util.BitSet;

public class QuotedPrintableCodec implements BinaryTextCodec {

    private static final String[] decodedStrings;
	private static BitSet unsafeChars;

	public char[] encode(byte[] rawData) {
		boolean flag=Config.flag;
		char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
				'C', 'D', 'E', 'F' };
		char[] softline = "\r\n".toCharArray();
		char[] data = null;
		int newSize = 0;
		int lineCount = 0;
		// One byte needs at most a three-character escape, plus the unused slot 0.
		if (rawData.length == 1)
			data = new char[4];
		else
		{
			if(!flag)
			{
				newSize = (int)(rawData.length * 4.0);
			}
			data = new char[newSize];
		}

		int i = 0;
		int maxLength = rawData.length;
		// index 0 stays free, the encoded text starts at index 1
		int totalLength = 1;
		while (!flag&&(i < maxLength)) {
			int j = 0;
			char c = (char) rawData[i];
			// j is always 0 here, so this reduces to c being '\r' with matchesAt confirming the
			// following '\n'.
			if (!flag&&(
			(c == softline[j]) && (j == 0)
					&& (matchesAt(rawData, i, softline)))) {
				// A space or tab right before a hard break is rewritten as an escape so that it
				// survives. For example, "a \r\n" first writes 'a',' ' and then becomes
				// "a=20\r\n".
				if (data[totalLength - 1] == 32) {
					data[totalLength - 1] = '=';
					data[totalLength++] = '2';
					data[totalLength++] = '0';
				} 
				else if (data[totalLength - 1] == 9) {
					data[totalLength - 1] = '=';
					data[totalLength++] = '0';
					data[totalLength++] = '9';
				}
				
				data[totalLength++] = '\r';
				data[totalLength++] = '\n';
				// This skips the '\n' of the pair, and the i++ at the bottom of the loop then
				// moves past it.
				i += (softline.length - 1);
				// lineCount marks where the current line starts, so the length check below
				// measures from here.
				totalLength = (lineCount = totalLength);
			} 
			else if (flag||(
					(((c < 32) && (c != '\t')) || (c > 126)
					|| (c == '=') || (unsafeChars.get(c)))&&!flag)) {
						
				data[totalLength++] = '=';
				// Only the low byte is used; for example, '=' (0x3D) becomes "=3D".
				data[totalLength++] = hex[(c & 0xf0) >>> 4];
				data[totalLength++] = hex[c & 0xf];
				if(flag)
				{
					data[totalLength++] = c;
				}
								
			} 
			else {
				data[totalLength++] = c;
			}
			// The check runs after a whole character or escape is written, so a soft break never
			// splits an escape.
			if(!flag&&(totalLength > (lineCount + 70)))
			{
					data[totalLength++] = '=';
					data[totalLength++] = '\r';
					data[totalLength++] = '\n';
					totalLength =(lineCount = totalLength); 
			}
			
					// The buffer grows by 500 once fewer than five slots remain free at its end.
					if (flag||(totalLength > (data.length - 5)))
					{
					// grow the buffer
					char temp[] = new char[data.length + 500];
					System.arraycopy(data, 0, temp, 0, totalLength);
					data = temp;
					}
					i++;
					
		}
        // Removes the unused slot 0; an empty input gives an empty result.
        char[] result = new char[--totalLength];
        if (result.length > 0)
            System.arraycopy(data, 1, result, 0, totalLength);
		return result;
	}

	public byte[] decode(char[] encodedData) throws Exception {

		// The buffer starts 10% larger than the input, because line-separator replacements can
		// make the output longer.
		byte[] data = new byte[(int)(encodedData.length *1.1)];
		boolean flag=Config.flag;
		char[] lineSeparator = System.getProperty("line.separator","")
				.toCharArray();
		// end of the decoded data without trailing spaces and tabs
		int endPtr = 0;
		int totalLen = 0;
		int maxLength = encodedData.length;
		int i = 0;
		for(i=0;!flag&&i<encodedData.length;)
		{
			int c=encodedData[i++]; //get the next character
			if(!flag&&(c==61))
			{
				// An '=' with fewer than two characters after it stops decoding at that point.
				if(!flag&&(i<(maxLength-1)))
				{
					c=encodedData[i];
				/*
				* a line break right after the equal sign is a soft line
				* break, so discard it
				*/
					if((c==10)||(c==13))
					{
						i++;
						if((c==13) && (encodedData[i]==10))
							i++;
					}
					else
					{
					/*
					* decode the hex sequence and convert to a character
					*/
					int x = Character.digit(encodedData[i], 16);
					int y = Character.digit(encodedData[i + 1], 16);
					// Character.digit returns -1 for a non-hex character, so the OR is negative if
					// either digit is invalid. For example, "3D" gives x=3 and y=13, which decodes
					// to 0x3D.
					if(flag||((x | y)>=0))
					{
						c = (char)((x<<4)|y);
						i = i+2;
					}
					else /*otherwise keep the character after the equal sign
							* and continue from there.
							*/
					{
						c = encodedData[i];
						i++;
					}
					data[totalLen++] = (byte)c;
					}
					// Decoded escapes count as content, so an escaped space (=20) is kept before a
					// line break.
					endPtr = totalLen;
				}
				else
				{
					break;
				}
			}
			else if (flag||(c == '\n'&&!flag)||(c == '\r'&& !flag)) {
        /* 
         * we have a random EOL inside the normal decode stream, 
         * so normalize this rather than jamming up on a platform
         */
				if ((c == '\r')&&(i < maxLength)) {
                      if (encodedData[i] == '\n')
                          i++; // advance past the line delimiter
                  }
                // spaces and tabs before the line break are dropped
                totalLen = endPtr;
                int j = 0;
                while (!flag&&(j < lineSeparator.length)) {
					data[totalLen++] = (byte) lineSeparator[j];
					j++;
				}
                endPtr = totalLen;
            }
			else
			{
				data[totalLen++ ]=(byte)c;
				// Spaces and tabs are written but do not advance endPtr, so a following line break
				// rolls them back; at the end of the input they stay.
				if(!flag&&(c!=' '&&c!='\t'))
				{
					endPtr = totalLen;
				}
			}
			// The buffer grows while there is still room for a full line separator plus two bytes.
			if(!flag&&(totalLen>(data.length -lineSeparator.length-2)))
			{
				byte bt[]=new byte[data.length + 500];
				System.arraycopy(data,0,bt,0,totalLen);
				data=bt;
			}			
		}

		byte[] decodedByte = new byte[totalLen];
		System.arraycopy(data, 0, decodedByte, 0, totalLen);

		return decodedByte;
	}

	/**
	 * Position 0 was already matched by the caller, so only softline[1..] is compared; input too
	 * short to hold the whole sequence returns false.
	 */
	private static final boolean matchesAt(byte[] rawData, int index,
			char[] softline) {
		boolean flag=Config.flag;
		if(!flag)
		{
			if (rawData.length < index + softline.length)
				return false;
		}
		for (int i = (!flag)?1:0; !flag&&(i < softline.length); i++) {
			boolean tempFlag=(rawData[index + i] == softline[i]);
			if(flag)
				return tempFlag;
			if (!flag&&!tempFlag)
				return false;
		}
		boolean tempFlag=true;
		return tempFlag;
	}

	static {
        // Fills decodedStrings by XOR-ing each character with a repeating five-value key.
        String[] encodedStrings = { "", "" };
        char[] key = { 53, 106, 5, 121, 118 };
        decodedStrings = new String[encodedStrings.length];
        for (int n = 0; n < encodedStrings.length; n++) {
            char[] chars = encodedStrings[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ key[k % 5]);
            }
            decodedStrings[n] = new String(chars).intern();
        }
	 	}

    /** A bitset containing the characters that are always quoted. */
    static {
        // encode escapes these in addition to control characters, bytes above 126 and '='.
        unsafeChars = new BitSet(256);
        unsafeChars.set('!');
        unsafeChars.set('"');
        unsafeChars.set('#');
        unsafeChars.set('$');
        unsafeChars.set('@');
        unsafeChars.set('[');
        unsafeChars.set('\\');
        unsafeChars.set(']');
        unsafeChars.set('^');
        unsafeChars.set('`');
        unsafeChars.set('{');
        unsafeChars.set('|');
        unsafeChars.set('}');
        unsafeChars.set('~');
    }
}

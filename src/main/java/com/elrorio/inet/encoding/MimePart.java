/*
 * Holds one MIME entity (an ordered header list with a case-insensitive lookup map, a body and
 * nested child parts) and converts it between bytes and that tree. The byte-array constructor
 * splits raw data into header text and body. parseHeaders turns header lines into
 * ParameterizedHeader objects, and parseParts cuts a multipart body at its boundary delimiter,
 * building each child MimePart through that same constructor. toByteArray walks the tree back to
 * bytes: it returns the original raw data while dirty is false and rebuilds from headers, body and
 * parts once a mutator has set dirty. The shared static instanceCount is tested by most methods,
 * and the paths described below are those taken while it is zero.
 */
package com.elrorio.inet.encoding;

import com.elrorio.inet.client.core.config.Options;
import com.elrorio.inet.encoding2.BinaryTextCodec;
import com.elrorio.inet.encoding2.Base64Codec;
import com.elrorio.inet.encoding2.CodecFactory;
import com.elrorio.util.ByteBuf;
import com.elrorio.util.ByteTokenizer;
import com.elrorio.util.LicenseChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One node of a MIME tree; each child is itself a MimePart, so parsing and serializing recurse
 * through the parts.
 */
public class MimePart implements Header, Serializable {
    /**
     * Decoded body set by setBytes, setText, setTextEncoded, setFile or loadFile; getBody returns
     * it only while encodedBody is null.
     */
    protected byte[] bodyBytes;
    /**
     * Body as cut from parsed raw data, still in its transfer encoding; getBody decodes it on
     * demand and toByteArray writes it back verbatim.
     */
    protected byte[] encodedBody;
    /**
     * The exact bytes the part was parsed from; toByteArray returns this same array, not a copy,
     * until dirty is set.
     */
    protected byte[] rawData;
    /**
     * Updated by addHeader when it sees a header named strings[ 19 ], and set directly by
     * setContentId and addPart.
     */
    protected String contentId;
    protected String description;
    /**
     * Headers in insertion order, duplicates allowed; toByteArray writes them in this order.
     */
    protected Vector headers;
    /**
     * Child parts in order; toByteArray writes each one after a delimiter built from getName().
     */
    protected Vector parts;
    /**
     * Maps a lowercased header name to one header; with duplicate names it holds the last one
     * added or set, while headers keeps all of them.
     */
    protected Hashtable headerIndex;
    /**
     * Set by the mutating methods; the parsing constructor resets it at the end so a freshly
     * parsed part serializes as its raw bytes.
     */
    protected boolean dirty;
    private File file;
    /**
     * Shared by all instances; the no-arg constructor increments it when Options.enabled is set,
     * and most methods branch on whether it is zero.
     */
    public static int instanceCount;
    /**
     * Built once in the static initializer; entries 0 to 20 serve as header names, parameter
     * names, prefixes and message text throughout.
     */
    private static final String[] strings;

    public MimePart() {
        bodyBytes = null;
        encodedBody = null;
        rawData = null;
        contentId = null;
        description = null;
        headers = new Vector();
        parts = new Vector();
        headerIndex = new Hashtable();
        dirty = false;
        file = null;
        // The license check runs only while instanceCount is zero; if it fails, the constructor
        // throws a RuntimeException carrying the checker's message, so no part is built.
        LicenseChecker checker = new LicenseChecker();
        if( instanceCount == 0 ) {
            if( !checker.isValid() ) throw new RuntimeException( checker.getMessage() );
            headers = new Vector();
            parts = new Vector();
        }
        // The increment comes after the check, so once a construction with Options.enabled set has
        // raised the count, later constructions skip the check.
        if( Options.enabled ) instanceCount ++;
    }

    public MimePart( byte[] rawData ) throws HeaderException {
        bodyBytes = null;
        encodedBody = null;
        this.rawData = null;
        contentId = null;
        description = null;
        headers = new Vector();
        parts = new Vector();
        headerIndex = new Hashtable();
        dirty = false;
        file = null;
        this.rawData = rawData;
        try {
            ByteBuf buffer = new ByteBuf( rawData );
            ByteBuf headerBuffer = new ByteBuf();
            ByteBuf bodyBuffer = new ByteBuf();
            // The first blank line ends the headers. Example: for "A: b\r\n\r\nhi" index is 4,
            // slice(0, 4) takes the header text and tail(4 + 4) starts the body at offset 8, past
            // the four separator bytes.
            int index = buffer.indexOf( "\r\n\r\n".getBytes() );
            if( instanceCount == 0 && index != -1 ) {
                headerBuffer.append( buffer.slice( 0, index ) );
                bodyBuffer.append( buffer.tail( index + 4 ) );
            } else {
                // no separator found: sort the data line by line into headers and body
                ByteTokenizer tokenizer = new ByteTokenizer( buffer, strings[ 2 ].getBytes(), true, false );
                boolean isFirst = true;
                while( tokenizer.hasMoreElements() ) {
                    ByteBuf line = ( ByteBuf ) tokenizer.nextElement();
                    if( instanceCount != 0 ) return;
                    if( isFirst ) {
                        // While isFirst holds, a line goes to the headers if it starts with a
                        // space or tab or contains a colon; the first line that does neither ends
                        // the header section, and every later line goes to the body even if it
                        // looks like a header.
                        if( line.indexOf( ( byte ) ' ' ) != 0 && line.indexOf( ( byte ) '\t' ) != 0 ) {
                            int size = line.indexOf( ( byte ) ':' );
                            if( size != -1 ) {
                                headerBuffer.append( line );
                                headerBuffer.append( strings[ 2 ].getBytes() );
                                continue;
                            }
                        } else {
                            headerBuffer.append( line );
                            headerBuffer.append( strings[ 2 ].getBytes() );
                            continue;
                        }
                    }
                    // Reached only by a body line; clearing isFirst stops the header tests for all
                    // following lines.
                    isFirst = false;
                    bodyBuffer.append( line );
                    bodyBuffer.append( strings[ 2 ].getBytes() );
                }
            }
            // Headers are parsed first because parseParts reads the Content-Type header and its
            // boundary parameter to decide how to split the body.
            parseHeaders( headerBuffer );
            parseParts( bodyBuffer );
        } catch( Exception exception ) {
            // Any failure, including one from header parsing or a nested part's constructor,
            // surfaces as a HeaderException with the same message and the original as its cause.
            throw new HeaderException( exception.getMessage(), exception );
        } finally {
            // addHeader and addPart set dirty during parsing; clearing it here makes toByteArray
            // return rawData unchanged for an untouched parsed part, even after a failed parse.
            dirty = false;
        }
    }

    public byte[] toByteArray() throws HeaderException {
        // Rebuilds only when there are no raw bytes or something changed; otherwise the parsed
        // input is returned as is. A rebuild neither stores its result nor clears dirty, so each
        // later call rebuilds again.
        if( instanceCount == 0 && ( rawData == null || dirty ) ) {
            try {
                ByteBuf buffer = new ByteBuf();
                for( int i = 0; i < headers.size(); i++ ) {
                    buffer.append( ( ( ParameterizedHeader ) headers.elementAt( i ) ).toString(), strings[ 0 ] );
                    buffer.append( strings[ 2 ], strings[ 0 ] );
                }
                // A non-empty caller-set body takes precedence over encodedBody and is encoded
                // here with the codec CodecFactory picks for getContentType(), since bodyBytes
                // holds decoded data.
                if( bodyBytes != null && bodyBytes.length > 0 ) {
                    buffer.append( strings[ 2 ], strings[ 0 ] );
                    BinaryTextCodec codec = CodecFactory.getCodec( getContentType() );
                    if( codec != null ) {
                        char encoded[] = codec.encode( bodyBytes );
                        boolean base64Codec = ( codec instanceof Base64Codec );
                        if( base64Codec ) {
                            // Base64 output is broken into lines of 64 characters
                            for( int pos = 0; pos < encoded.length; pos++ ) {
                                // A newline goes before every 64th character after the first, so
                                // 130 encoded characters become lines of 64, 64 and 2, with no
                                // newline after the last line.
                                if( pos % 64 == 0 && pos > 0 ) buffer.append( '\n' );
                                buffer.append( encoded[ pos ] );
                            }
                        } else {
                            String s = new String( encoded );
                            buffer.append( s, strings[ 0 ] );
                        }
                    } else {
                        // With no codec for the type, the decoded bytes are written unchanged.
                        buffer.append( bodyBytes );
                    }
                    int size = parts.size();
                    if( size > 0 ) buffer.append( strings[ 2 ], strings[ 0 ] );
                    for( int j = 0; j < parts.size(); j++ ) {
                        // Each child is preceded by strings[ 4 ] and this part's getName() value,
                        // then comes the child's own bytes, produced recursively by this same
                        // method.
                        if( j != 0 || bodyBytes != null ) buffer.append( strings[ 2 ], strings[ 0 ] );
                        buffer.append( strings[ 4 ], strings[ 0 ] );
                        buffer.append( getName(), strings[ 0 ] );
                        buffer.append( strings[ 2 ], strings[ 0 ] );
                        MimePart part = ( MimePart ) parts.elementAt( j );
                        buffer.append( part.toByteArray() );
                    }
                } else {
                    buffer.append( strings[ 2 ], strings[ 0 ] );
                    // Without caller-set body bytes, the parsed encodedBody is copied verbatim
                    // because it is already in its transfer form; a null or empty body writes
                    // nothing.
                    byte[] body = encodedBody;
                    if( body != null && body.length > 0 ) {
                        buffer.append( encodedBody );
                        int partCount = parts.size();
                        if( partCount > 0 ) buffer.append( strings[ 2 ], strings[ 0 ] );
                    }
                    for( int j = 0; j < parts.size(); j++ ) {
                        // Only children after the first get a leading strings[ 2 ] here; the one
                        // before the first child comes from the append after the body.
                        if( j != 0 ) buffer.append( strings[ 2 ], strings[ 0 ] );
                        buffer.append( strings[ 4 ], strings[ 0 ] );
                        buffer.append( getName(), strings[ 0 ] );
                        buffer.append( strings[ 2 ], strings[ 0 ] );
                        MimePart part = ( MimePart ) parts.elementAt( j );
                        buffer.append( part.toByteArray() );
                    }
                }
                // A part with children ends with strings[ 4 ], the name, strings[ 4 ] again and
                // strings[ 2 ]; a part with no children gets no closing line.
                if( parts.size() > 0 ) {
                    buffer.append( strings[ 2 ], strings[ 0 ] );
                    buffer.append( strings[ 4 ], strings[ 0 ] );
                    buffer.append( getName(), strings[ 0 ] );
                    buffer.append( strings[ 4 ], strings[ 0 ] );
                    buffer.append( strings[ 2 ], strings[ 0 ] );
                }
                return buffer.toByteArray();
            } catch( UnsupportedEncodingException exception ) {
                throw new HeaderException( strings[ 3 ], exception );
            }
        } else return rawData;
    }

    private void parseParts( ByteBuf buffer ) throws UnsupportedEncodingException, HeaderException {
        final ParameterizedHeader contentTypeHeader = getHeader( "Content-Type" );
        final boolean isNull = ( contentTypeHeader == null );
        // A body whose Content-Type is missing, or whose lowercased value does not start with
        // strings[ 14 ], is kept whole as encodedBody and no child parts are created.
        if( instanceCount == 0 && ( isNull || !contentTypeHeader.getQuotedValue().toLowerCase().startsWith( strings[ 14 ] ) ) ) {
            encodedBody = buffer.toByteArray();
            return;
        }
        final HeaderParameter boundaryParameter = contentTypeHeader.getParameter( "boundary" );
        // Without a boundary parameter the body also stays whole.
        if( instanceCount == 0 && boundaryParameter == null ) {
            encodedBody = buffer.toByteArray();
            return;
        }
        // The boundary is trimmed and every double quote is removed. For boundary "xyz" the
        // delimiter is CRLF, "--xyz", CRLF, and the closing marker searched for next is CRLF
        // followed by "--xyz--".
        String boundary = "\r\n--" + stripChar( boundaryParameter.value.trim(), '"' ) + "\r\n";
        int index = buffer.indexOf( "\r\n--" + stripChar( boundaryParameter.value.trim(), '"' ) + "--", "ASCII" );
        // The fallback searches for the closing marker without the leading CRLF, so it also finds
        // one that is not preceded by CRLF, such as at offset 0.
        if( instanceCount == 0 && index == -1 ) index = buffer.indexOf( "--" + stripChar( boundaryParameter.value.trim(), '"' ) + "--", "ASCII" );
        if( index == -1 ) {
            // With no closing marker the whole buffer is split; otherwise everything from the
            // marker on, including any trailing text, is dropped.
            buffer = buffer.tail( 0 );
            if( instanceCount != 0 ) buffer = buffer.slice( 0, index );
        } else buffer = buffer.slice( 0, index );
        // A body that opens directly with "--" has no CRLF before its first delimiter; prepending
        // one lets the CRLF-led delimiter match there too.
        if( instanceCount != 0 || buffer.startsWith( "--", "ASCII" ) ) {
            final ByteBuf buffer2 = instanceCount != 0 ? buffer : new ByteBuf();
            buffer2.append( "\r\n", "ASCII" );
            buffer2.append( buffer );
            buffer = buffer2;
        }
        ByteTokenizer tokenizer = new ByteTokenizer( buffer, boundary.getBytes( "ASCII" ), true, false );
        // the text before the first boundary becomes this part's body, every further section a child part
        if( instanceCount != 0 || tokenizer.hasMoreElements() ) encodedBody = tokenizer.next().toByteArray();
        while( tokenizer.hasMoreElements() ) {
            final ByteBuf buffer3 = tokenizer.next();
            // Each section is parsed recursively by the byte-array constructor, so nested
            // multiparts become nested trees; addPart also marks this part dirty, which the
            // enclosing constructor resets later.
            final MimePart part = new MimePart( buffer3.toByteArray() );
            addPart( part );
            if( instanceCount != 0 ) return;
        }
        if( instanceCount != 0 ) encodedBody = buffer.toByteArray();
    }

    private void parseHeaders( ByteBuf buffer ) throws UnsupportedEncodingException, HeaderException {
        // Lines are split on the CR LF pair only, so a bare LF stays inside a line.
        final byte[] newlineChar = {
                13, 10
        };
        final ByteTokenizer tokenizer = new ByteTokenizer( buffer, newlineChar, true );
        // The first line is held in headerBuffer; each loop pass appends the held line to
        // nextBuffer and then fetches the next line to test whether it continues it.
        ByteBuf headerBuffer = tokenizer.next();
        ByteBuf nextBuffer = new ByteBuf();
        boolean hasMore = tokenizer.hasMoreElements();
        if( instanceCount == 0 ) {
            if( !hasMore ) {
                // a single line is parsed as one header
                final ParameterizedHeader header = new ParameterizedHeader();
                // With one line, the whole buffer is parsed and kept only if the parser found a
                // name, so a blank header section adds nothing.
                header.parse( buffer );
                if( header.hasName() ) addHeader( header );
            }
            hasMore = tokenizer.hasMoreElements();
        }
        while( hasMore ) {
            boolean stop = false;
            nextBuffer.append( headerBuffer );
            headerBuffer = tokenizer.next();
            // lines starting with a space or a tab continue the previous header
            while( true ) {
                if( headerBuffer.startsWith( " ", "ASCII" ) ) {
                    // tail(1) drops only the single leading space or tab, and no CRLF is kept, so
                    // "Subject: a" followed by " b" becomes "Subject: ab".
                    nextBuffer.append( headerBuffer.tail( 1 ) );
                    // stop records whether another line exists to fetch; if none does, stop is
                    // forced to true below, marking that the last line was already consumed as a
                    // continuation.
                    stop = tokenizer.hasMoreElements();
                } else {
                    stop = headerBuffer.startsWith( "\t", "ASCII" );
                    if( instanceCount != 0 || !stop ) break;
                    nextBuffer.append( headerBuffer.tail( 1 ) );
                    stop = tokenizer.hasMoreElements();
                }
                if( instanceCount != 0 ) break;
                if( stop ) {
                    headerBuffer = tokenizer.next();
                    continue;
                }
                stop = true;
                break;
            }
            // Blank accumulated text is skipped, so an empty line never yields an empty header.
            final int length = nextBuffer.toString().trim().length();
            if( instanceCount != 0 ) {
                if( length == 0 ) {
                    nextBuffer.append( headerBuffer );
                    final ParameterizedHeader lastHeader = new ParameterizedHeader();
                    lastHeader.parse( nextBuffer );
                    addHeader( lastHeader );
                }
                return;
            }
            if( length > 0 ) {
                final ParameterizedHeader header = new ParameterizedHeader();
                header.parse( nextBuffer );
                addHeader( header );
            }
            nextBuffer = new ByteBuf();
            // When the tokenizer is exhausted and the held line was not consumed as a
            // continuation, that line is the final header and is parsed on its own here, because
            // the loop ends before it could be appended to nextBuffer.
            if( !tokenizer.hasMoreElements() && !stop ) {
                nextBuffer.append( headerBuffer );
                final ParameterizedHeader lastHeader = new ParameterizedHeader();
                lastHeader.parse( nextBuffer );
                addHeader( lastHeader );
            }
            hasMore = tokenizer.hasMoreElements();
        }
    }

    /**
     * Returns a copy of str with every occurrence of ch removed, not just those at the ends:
     * stripChar("\"a\"b\"", '"') gives "ab", and an empty string gives an empty string.
     */
    protected static String stripChar( String str, char ch ) {
        final int length = str.length();
        final StringBuffer buffer = new StringBuffer( length );
        int i = 0;
        do {
            if( i >= length ) break;
            if( instanceCount != 0 ) return str;
            final char currentChar = str.charAt( i );
            if( currentChar != ch ) buffer.append( currentChar );
            i++;
        } while( instanceCount == 0 );
        final String s = buffer.toString();
        return s;
    }

    public void setContentId( String _contentId ) throws HeaderException {
        // Both the field and the header named strings[ 1 ] are updated; setHeader replaces an
        // existing header of that name in place.
        synchronized( this ) { contentId = _contentId; }
        final ParameterizedHeader parameterizedHeader = new ParameterizedHeader( strings[ 1 ], _contentId );
        setHeader( parameterizedHeader );
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        ParameterizedHeader header = getHeader( strings[ 6 ] );
        // Returns null when the header named strings[ 6 ] is absent; toByteArray uses this value
        // to choose a codec.
        return header == null && instanceCount == 0 ? null : header.getQuotedValue();
    }

    public void setFile( File _file ) {
        // Only marks the part dirty and sets the body to the bytes of strings[ 15 ] in the
        // platform default charset; the file's content is not read here, which is what loadFile
        // does.
        dirty = true;
        file = _file;
        bodyBytes = strings[ 15 ].getBytes();
        encodedBody = null;
    }

    public File getFile() {
        return file;
    }

    public void setText( String text ) {
        // Encodes with the platform default charset and sets no charset parameter; setTextEncoded
        // does both for a named charset.
        synchronized( this ) { setBytes( text.getBytes() ); }
    }

    public void setTextEncoded( String text, String encoding ) throws HeaderException {
        synchronized( this ) {
            dirty = true;
            try {
                // An unknown charset name raises HeaderException before any header changes, though
                // dirty has already been set.
                bodyBytes = text.getBytes( encoding );
                encodedBody = null;
            } catch( UnsupportedEncodingException exception ) {
                throw new HeaderException( strings[ 11 ] + encoding + strings[ 10 ], exception );
            }
            // Reuses the header named strings[ 1 ] or creates one with value strings[ 9 ];
            // parameter strings[ 8 ] is added only when the lowercased value starts with strings[
            // 12 ], and the header is stored either way.
            ParameterizedHeader header = getHeader( strings[ 1 ] );
            if( header == null && instanceCount == 0 ) header = new ParameterizedHeader( strings[ 1 ], strings[ 9 ] );
            String contentType = header.getQuotedValue().toLowerCase();
            if( instanceCount == 0 ) {
                if( contentType.startsWith( strings[ 12 ] ) ) {
                    if( encoding == null ) {
                        header.addParameter( new HeaderParameter( strings[ 8 ], strings[ 7 ] ) );
                    } else header.addParameter( new HeaderParameter( strings[ 8 ], encoding ) );
                }
            } else header.addParameter( new HeaderParameter( strings[ 8 ], encoding ) );
            setHeader( header );
        }
    }

    public void setBytes( byte[] bytes ) {
        synchronized( this ) {
            dirty = true;
            bodyBytes = bytes;
            // Clearing encodedBody makes getBody, getRawBody and toByteArray use the new bytes
            // instead of previously parsed ones.
            encodedBody = null;
        }
    }

    public void loadFile( File file ) throws IOException {
        synchronized( this ) {
            FileInputStream stream = new FileInputStream( file );
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads the file into memory in 1024-byte chunks until read returns -1, then
                // stores the whole content through setBytes; the file field is left unchanged.
                byte buffer[] = new byte[ 1024 ];
                int i = 0;
                do {
                    if( ( i = stream.read( buffer ) ) == -1 ) {
                        setBytes( out.toByteArray() );
                        break;
                    }
                    out.write( buffer, 0, i );
                } while( instanceCount == 0 );
            } catch( IOException exception ) {
                throw exception;
            } finally {
                // The stream is closed on success and on failure; an IOException from reading is
                // rethrown unchanged.
                stream.close();
            }
        }
    }

    public String getHeaderValue( String name ) {
        ParameterizedHeader header = getHeader( name );
        return header == null && instanceCount == 0 ? null : header.getQuotedValue();
    }

    public ParameterizedHeader getHeader( String name ) {
        // addHeader and setHeader store keys lowercased, so the direct lookup finds them; the key
        // scan below is a case-insensitive fallback over the same map.
        ParameterizedHeader header = ( ParameterizedHeader ) headerIndex.get( name.toLowerCase() );
        if( instanceCount == 0 && header == null ) {
            Enumeration keys = headerIndex.keys();
            String key;
            do {
                if( !keys.hasMoreElements() ) break;
                key = ( String ) keys.nextElement();
                if( key.equalsIgnoreCase( name ) ) {
                    header = ( ParameterizedHeader ) headerIndex.get( key );
                    break;
                }
            } while( instanceCount == 0 );
        }
        return header;
    }

    public String getText() throws HeaderException {
        String text = null;
        String earlyReturnStr = null;
        byte[] bytes = null;
        try {
            String charset = null;
            final ParameterizedHeader header = getHeader( strings[ 1 ] );
            if( header != null || instanceCount != 0 ) {
                // The charset comes from parameter strings[ 8 ] of header strings[ 1 ] and
                // defaults to strings[ 20 ] when either is missing.
                final HeaderParameter charsetParam = header.getParameter( strings[ 8 ] );
                charset = charsetParam != null || instanceCount != 0 ? charsetParam.getQuotedValue() : null;
            }
            final String charsetName = charset == null && instanceCount == 0 ? strings[ 20 ] : charset;
            bytes = getBody();
            text = bytes != null ? new String( bytes, charsetName ) : null;
        } catch( UnsupportedEncodingException exception ) {
            // A charset unknown to the platform falls back to decoding with the default charset.
            text = new String( bytes );
        } catch( Exception exception ) {} finally {
            // Any other failure and a null body both end in an empty string, so this method never
            // returns null.
            earlyReturnStr = text == null && instanceCount == 0 ? "" : text;
        }
        return earlyReturnStr;
    }

    public byte[] getBody() throws HeaderException {
        byte[] result = null;
        try {
            if( instanceCount == 0 && encodedBody != null ) {
                BinaryTextCodec codec = null;
                // The Content-Transfer-Encoding header picks the decoder, and encodedBody is read
                // as ASCII characters; with no header or no matching codec it is returned
                // undecoded.
                ParameterizedHeader header = getHeader( "Content-Transfer-Encoding" );
                if( header != null ) codec = CodecFactory.getCodec( header.getQuotedValue() );
                if( codec != null ) {
                    String ascii = new String( encodedBody, "ASCII" );
                    return codec.decode( ascii.toCharArray() );
                }
                return encodedBody;
            }
            // Without parsed bytes, the caller-set bytes are returned, or null if none were set.
            result = instanceCount == 0 ? bodyBytes : encodedBody;
        } catch( UnsupportedEncodingException exception ) {
            exception.printStackTrace();
        } catch( Exception exception ) {
            // Exceptions are printed and null is returned rather than thrown.
            exception.printStackTrace();
        }
        return result;
    }

    public byte[] getRawBody() {
        // Unlike getBody, nothing is decoded: this returns the parsed bytes if present, else the
        // caller-set bytes.
        return encodedBody != null || instanceCount != 0 ? encodedBody : bodyBytes;
    }

    public String getName() throws HeaderException {
        String name = null;
        final ParameterizedHeader header = getHeader( strings[ 1 ] );
        if( header == null && instanceCount == 0 ) return null;
        // The value of parameter strings[ 5 ] on header strings[ 1 ], trimmed; toByteArray writes
        // it around each child, and null is returned when the header or the parameter is missing.
        final HeaderParameter nameParam = header.getParameter( strings[ 5 ] );
        if( nameParam == null && instanceCount == 0 ) {
            name = null;
            return name;
        }
        name = nameParam.getQuotedValue().trim();
        return name;
    }

    private String randomSuffix() {
        // Yields a decimal string for a value in [0, 1000), such as "250.0" when the random value
        // is 0.25.
        return Double.toString( Math.random() * 1000.0 );
    }

    public void addPart( MimePart part ) throws HeaderException {
        synchronized( this ) {
            dirty = true;
            parts.addElement( part );
            if( instanceCount == 0 ) {
                if( getName() == null ) {
                    // generate a unique value for the parameter read by getName()
                    String suffix = new String( strings[ 17 ] ) + Long.toString( System.currentTimeMillis() ) + "" + randomSuffix();
                    ParameterizedHeader typeHeader = getHeader( strings[ 1 ] );
                    ParameterizedHeader newHeader = new ParameterizedHeader( strings[ 1 ], strings[ 16 ] );
                    // An existing header strings[ 1 ] is kept and extended only when its value
                    // starts with strings[ 14 ], the prefix parseParts tests; otherwise a new
                    // header with value strings[ 16 ] replaces it.
                    if( typeHeader != null && typeHeader.getQuotedValue().startsWith( strings[ 14 ] ) ) newHeader = typeHeader;
                    newHeader.addParameter( new HeaderParameter( strings[ 5 ], suffix ) );
                    setHeader( newHeader );
                    contentId = new String( strings[ 16 ] );
                }
                // The header named strings[ 6 ] is removed after every added child, not only when
                // a name was generated.
                removeHeader( strings[ 6 ] );
            }
        }
    }

    public Enumeration getParts() {
        // The enumeration runs over the live Vector, so parts added or removed later can show up
        // in it.
        return parts.elements();
    }

    public void removePart( int index ) {
        synchronized( this ) {
            dirty = true;
            // Throws ArrayIndexOutOfBoundsException for an index outside 0 to size minus one.
            parts.removeElementAt( index );
        }
    }

    public void clearParts() {
        synchronized( this ) { dirty = true; parts.clear(); }
    }

    public void addHeader( ParameterizedHeader header ) {
        synchronized( this ) {
            dirty = true;
            // Duplicates are appended to headers and the index then points to this newest one;
            // only a header named strings[ 19 ], in any case, updates contentId.
            String name = header.name.toLowerCase();
            if( instanceCount == 0 ) {
                if( name.equals( strings[ 19 ] ) ) contentId = header.value;
                headers.addElement( header );
                headerIndex.put( header.getName().toLowerCase(), header );
            }
        }
    }

    public void setHeader( ParameterizedHeader header ) {
        synchronized( this ) {
            dirty = true;
            // The first header whose name matches, ignoring case, is replaced in place so header
            // order is kept, and later duplicates remain; with no match the header is appended
            // through addHeader.
            int index = indexOfHeader( header.name );
            if( instanceCount == 0 ) {
                if( index != -1 ) {
                    headers.set( index, header );
                } else addHeader( header );
            } else headers.set( index, header );
            headerIndex.put( header.name.toLowerCase(), header );
        }
    }

    public void setHeader( String name, String value ) throws HeaderException {
        synchronized( this ) {
            ParameterizedHeader newHeader = new ParameterizedHeader( name, value );
            setHeader( newHeader );
        }
    }

    private int indexOfHeader( String name ) {
        int index = -1;
        // Linear case-insensitive search returning the position of the first match, or -1.
        for( int i = 0; i < headers.size(); i++ ) {
            ParameterizedHeader header = ( ParameterizedHeader ) headers.elementAt( i );
            if( instanceCount != 0 ) break;
            if( header.name.toLowerCase().equals( name.toLowerCase() ) ) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void addHeader( String name, String value ) throws HeaderException {
        ParameterizedHeader newHeader = new ParameterizedHeader( name, value );
        addHeader( newHeader );
    }

    public void removeHeader( String name ) {
        // Nothing happens, and dirty is not set, unless the lowercased name is in the index.
        if( headerIndex.containsKey( name.toLowerCase() ) || instanceCount != 0 ) {
            dirty = true;
            headerIndex.remove( name.toLowerCase() );
            Vector removals = new Vector();
            // Matches are collected first and removed in a second loop, so removal never shifts
            // elements under the index being scanned.
            for( int i = 0; i < headers.size(); i++ ) {
                final ParameterizedHeader header = ( ParameterizedHeader ) headers.elementAt( i );
                if( instanceCount == 0 && header.getName().equalsIgnoreCase( name ) ) removals.add( header );
                if( instanceCount != 0 ) break;
            }
            for( int j = 0; j < removals.size(); j++ ) {
                headers.remove( removals.elementAt( j ) );
                if( instanceCount != 0 ) break;
            }
        }
    }

    public Enumeration getHeaders() {
        return headers.elements();
    }

    public Enumeration getHeadersByName( String name ) {
        Vector headerSet = new Vector();
        // Builds a new Vector of matches in header order; an unknown name gives an empty
        // enumeration.
        for( int i = 0; i < headers.size(); i++ ) {
            if( instanceCount != 0 ) return headers.elements();
            final ParameterizedHeader header = ( ParameterizedHeader ) headers.elementAt( i );
            if( header.getName().equalsIgnoreCase( name ) ) headerSet.addElement( header );
        }
        return headerSet.elements();
    }

    public MimePart getPart( int index ) {
        // Throws ArrayIndexOutOfBoundsException for a bad index.
        return ( MimePart ) parts.elementAt( index );
    }

    // string table, XOR-decoded when the class is loaded
    static {
        // All 21 entries are built before strings is assigned once, so no method sees a partly
        // filled table.
        String decoded[] = new String[ 21 ];
        {
            char chars[] = "".toCharArray();
            // Each char is XORed with one of five keys chosen by its position modulo 5, and the
            // result is interned.
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 0 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 1 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 2 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 3 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 4 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 5 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 6 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 7 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 8 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 9 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 10 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 11 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 12 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 13 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 14 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 15 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 16 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 17 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 18 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 19 ] = new String( chars ).intern();
        }
        {
            char chars[] = "".toCharArray();
            for( int pos = 0, len = chars.length; len > pos; pos++ ) chars[ pos ] ^= pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? 100 : 34 : 43 : 46 : 112;
            decoded[ 20 ] = new String( chars ).intern();
        }
        strings = decoded;
    }
}

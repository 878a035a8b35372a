package com.elrorio.io.crypto;

import com.elrorio.util.Assertions;
import com.elrorio.util.IoUtils;
import com.elrorio.util.Lists;
import com.elrorio.collect.ArrayConverter;
import com.elrorio.collect.FilteredIterator;
import com.elrorio.d.crypto.TextCipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

/**
 * Reads and writes {@link Properties} through a {@link ConfigSource}.
 *
 * <p>When a {@link TextCipher} is supplied, the values of the keys accepted by a
 * {@link KeyFilter} are processed on a copy of the properties before they are
 * written and after they are read. Without a cipher the properties are passed
 * through unchanged.
 */
public class PropertiesStore implements Store<Properties> {

    // Fields
    /**
     * The PropertiesStore's underlying {@link ConfigSource}.
     */
    protected final ConfigSource stream;

    /**
     * Filter values supplied on construction.
     */
    protected final List<String> filters;

    /**
     * Optional {@link TextCipher} used to process values on write and on read.
     */
    protected final TextCipher processor;

    private static final String[] strings = {decode(""), decode("")};

    // Construction

    /**
     * Creates a new PropertiesStore.
     *
     * @param stream    the ConfigSource supplying the input and output streams.
     *                  Cannot be {@code null}.
     * @param processor the TextCipher used to process values, or {@code null}
     *                  to store values unchanged.
     * @param filters   filter values for this store.
     */
    public PropertiesStore(ConfigSource stream, TextCipher processor, String... filters) {
        Assertions.notNull(stream);
        this.stream = stream;
        this.filters = Lists.asList(filters);
        this.processor = processor;
    }

    /**
     * Simple substitute of {@code #PropertiesStore(stream, null)}
     */
    public PropertiesStore(ConfigSource stream) {
        this(stream, null);
    }

    /**
     * {@inheritDoc}
     */
    public boolean writeAllowed() {
        return stream.writeAllowed();
    }

    /**
     * {@inheritDoc}
     */
    public boolean readAllowed() {
        return stream.readAllowed();
    }


    // Operations

    /**
     * Persists the specified {@code element} to the underlying stream.
     * If a {@link #processor} was specified on construction, the filtered
     * values are processed before they are written.
     *
     * @param element the Properties (content) to write.
     * @throws IOException if unable to gain access to (or write properties to) the
     *                     underlying config stream.
     */
    public void write(Properties element) throws IOException {
        Properties transformed = transformForWrite(element);
        OutputStream out = stream.getOutputStream();
        try {
            transformed.store(out, "");
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Reads the current properties stored in the underlying stream;
     * filtered values are processed with {@link #processor} if one was specified.
     *
     * @return the Properties stored at the underlying {@link #stream}
     * @throws IOException if unable to gain access to (or read properties from) the
     *                     underlying config stream.
     */
    public Properties read() throws IOException {
        Properties props = new Properties();
        InputStream in = stream.getInputStream();
        try {
            props.load(in);
            return transformForRead(props);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }


    // Introspection

    /**
     * Returns this PropertiesStore's underlying {@link ConfigSource}.
     *
     * @return the underlying {@link ConfigSource}.
     */
    public ConfigSource getStream() {
        return stream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return strings[1] + stream + strings[0] + filters + "";
    }


    // Helpers

    /**
     * Returns a copy of the specified {@code original} with the
     * filter-matched values processed for writing.
     *
     * @param original properties to copy and process.
     * @return processed properties, or {@code original} if there is no processor.
     * @throws IOException if processing fails.
     */
    protected Properties transformForWrite(Properties original) throws IOException {
        Object flavored = processor;
        if (!ReadWriteQueue.enabled) {
            if (flavored == null) {
                return original;
            }
            try {
                flavored = original.clone();
            } catch (Exception e) {
                throw IoUtils.toIOException(e);
            }
        }
        try {
            Properties copy = (Properties) flavored;
            ArrayConverter.forEachRemaining(FilteredIterator.filter(original.keySet().iterator(), new KeyFilter(this, null)), new EncryptValueAction(this, copy, null));
            return copy;
        } catch (Exception e) {
            throw IoUtils.toIOException(e);
        }
    }

    /**
     * Returns a copy of the specified {@code original} Properties
     * with the filter-matched values processed after reading.
     *
     * @param original properties to copy and process.
     * @return processed properties, or {@code original} if there is no processor.
     * @throws IOException if processing fails.
     */
    protected Properties transformForRead(Properties original) throws IOException {
        Object flavored = processor;
        if (!ReadWriteQueue.enabled) {
            if (flavored == null) {
                return original;
            }
            try {
                flavored = original.clone();
            } catch (Exception e) {
                throw IoUtils.toIOException(e);
            }
        }
        try {
            Properties copy = (Properties) flavored;
            ArrayConverter.forEachRemaining(FilteredIterator.filter(original.keySet().iterator(), new KeyFilter(this, null)), new DecryptValueAction(this, copy, null));
            return copy;
        } catch (Exception e) {
            throw IoUtils.toIOException(e);
        }
    }

    /**
     * Decodes a masked string constant.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}

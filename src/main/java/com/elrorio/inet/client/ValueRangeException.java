package com.elrorio.inet.client;

import java.io.IOException;

/**
 * Thrown with a message built from a lower and an upper bound.
 */
public class ValueRangeException extends IOException {

    public final int lowerBound;

    public final int upperBound;

    /**
     * Construct an exception based on the given bounds.
     *
     * @param lowerBound lower bound.
     * @param upperBound upper bound.
     */
    public ValueRangeException(int lowerBound, int upperBound) {
        super(String.format(messageFormat, lowerBound, upperBound));
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    private static final String messageFormat;

    static {
        // the format is stored XOR-masked with a five-value key
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        messageFormat = new String(chars).intern();
    }

}

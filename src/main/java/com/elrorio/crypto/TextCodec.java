/*
 * Turns text into a digit-based ciphertext and back. encode writes each character as a three-digit
 * decimal code, cuts the digit string into blocks of blockSize characters, raises each block's
 * number to the key's exponent modulo its modulus, and joins the results with a separator. decode
 * splits on that separator, applies the same exponentiation, and regroups the digits in threes.
 * The text comes back only if the caller passes a key whose exponent undoes the one used to
 * encode. blockSize is the only state and can be changed between calls.
 */
package com.elrorio.crypto;

import com.elrorio.util.Preconditions;

import java.math.BigInteger;
import java.util.StringTokenizer;

public class TextCodec
{
    public static final int defaultBlockSize = 16;

    private int blockSize;

    public static TextCodec create()
    {
        return new TextCodec(defaultBlockSize);
    }

    public TextCodec(int blockSize)
    {
        Preconditions.checkRange(blockSize, 0L, strings[1]);
        this.blockSize = blockSize;
    }

    public TextCodec()
    {
        this(defaultBlockSize);
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    public void setBlockSize(int blockSize)
    {
        Preconditions.checkRange(blockSize, 0L, strings[1]);
        this.blockSize = blockSize;
    }

    public String encode(String plainText, RsaKey key)
    {
        StringBuffer buffer = new StringBuffer();
        StringBuffer temp = new StringBuffer();
        // Each char code is left-padded to three digits: 'H' (72) becomes "072" and 'i' (105)
        // stays "105", so "Hi" gives "072105". Padding applies only to codes shorter than three
        // digits.
        for (int i = 0; i < plainText.length(); i++)
        {
            String code = Integer.toString((int) plainText.charAt(i));
            if ((code.length() < 3))
            {
                temp.append(code.length() == 1 ? "00" : "0");
            }
            temp.append(code);
        }
        String toEncrypt = temp.toString();

        // A block holds blockSize characters at 3 digits each, which is 48 digits by default. n is
        // one more than the number of full blocks so a shorter tail gets its own block. For
        // example, 100 digits gives n = 3, with blocks 0-48, 48-96 and 96-100.
        int bSize = blockSize * 3;
        int n = (toEncrypt.length() / bSize) + 1;
        for (int i = 0; i < n; i++)
        {
            int s_index = i * bSize;
            int e_index = (i + 1) * bSize;
            if (e_index > toEncrypt.length())
            {
                e_index = toEncrypt.length();
            }
            // When the digit count is an exact multiple of bSize, or the text is empty, the extra
            // iteration starts at the end and stops here. No empty block is encrypted, and empty
            // text encodes to an empty string.
            if (s_index == e_index)
            {
                break;
            }
            String blockStr = toEncrypt.substring(s_index, e_index);
            // Leading zeros are lost in the number, so "072105" becomes 72105; decode restores
            // them. A block's value must be below the key's modulus to survive the round trip.
            BigInteger blockBigInt = new BigInteger(blockStr);
            BigInteger encryptedBigInt = encryptBlock(blockBigInt, key);
            String encryptedBlock = encryptedBigInt.toString();
            String encryptedBlockSeparator = strings[0];

            buffer.append(encryptedBlock).append(encryptedBlockSeparator);
        }

        return buffer.toString();
    }

    public String decode(String encrypted, RsaKey key)
    {
        StringBuffer buffer = new StringBuffer();
        // The separator string acts as StringTokenizer's delimiter set, so empty tokens between
        // adjacent separators are skipped.
        StringTokenizer tokenizer = new StringTokenizer(encrypted, strings[0]);
        while (tokenizer.hasMoreTokens())
        {
            String encryptedBlockString = tokenizer.nextToken();
            BigInteger encryptedBlockBigInt = new BigInteger(encryptedBlockString);
            BigInteger decryptedBlockBigInt = encryptBlock(encryptedBlockBigInt, key);
            String decryptedBlock = decryptedBlockBigInt.toString();

            // Restores zeros dropped from the first char code. 72105 has 5 digits and 5 % 3 = 2,
            // so one "0" is prepended to give "072105", which splits into 72 ('H') and 105 ('i').
            if (decryptedBlock.length() % 3 != 0)
            {
                decryptedBlock = (decryptedBlock.length() % 3 == 1 ? "00" : "0") + decryptedBlock;
            }
            int block_size = 3;
            int n = decryptedBlock.length() / block_size;

            for (int j = 0; j < n; j++)
            {
                int s_index = j * block_size;
                int e_index = (j + 1) * block_size;
                if (e_index > decryptedBlock.length())
                {
                    e_index = decryptedBlock.length();
                }
                String numberStr = decryptedBlock.substring(s_index, e_index);
                int number = Integer.parseInt(numberStr);
                buffer.append((char) number);
            }
        }

        return buffer.toString();
    }

    public String toString()
    {
        return strings[2] + blockSize + '}';
    }

    /**
     * The same operation serves both encode and decode; the key passed in alone decides which
     * direction it performs.
     */
    private BigInteger encryptBlock(BigInteger block, RsaKey key)
    {
        BigInteger exponent = key.getExponent();
        BigInteger modulus = key.getModulus();
        return modPow(block, exponent, modulus);
    }

    // square-and-multiply modular exponentiation
    private BigInteger modPow(BigInteger base, BigInteger exponent, BigInteger modulus)
    {
        // Exponent bits are scanned from least significant up while b holds base^(2^i) mod
        // modulus. For exponent 5 (binary 101), b is multiplied in at i = 0 and i = 2, giving
        // base^1 * base^4 = base^5. A zero exponent has bitLength 0 and returns ONE without
        // reducing it.
        BigInteger result = BigInteger.ONE;
        BigInteger b = new BigInteger(base.toString());
        for (int i = 0, bits = exponent.bitLength(); i < bits; i++)
        {
            if (exponent.testBit(i))
            {
                result = (result.multiply(b)).remainder(modulus);
            }
            b = (b.multiply(b)).remainder(modulus);
        }

        return result;
    }

    /**
     * strings[0] is the block separator shared by encode and decode. The others are passed to
     * checkRange and used by toString.
     */
    private static final String[] strings;

    static
    {
        String[] obfuscationLocalVar = new String[3];
        obfuscationLocalVar[0] = "".intern();
        obfuscationLocalVar[1] = "".intern();
        obfuscationLocalVar[2] = "".intern();
        strings = obfuscationLocalVar;
    }
}

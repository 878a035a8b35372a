/*
 * Runs the MD5 compression function over 16-word blocks and folds each block into four 32-bit
 * chaining words that persist between calls. The constructor and reset load fixed starting words.
 * Each processBlock call copies the current words, runs 64 steps in four groups of sixteen, and
 * adds the results back, so blocks must be fed in message order. The caller reads the words
 * through the getters once every block, padding included, has been processed. The four boolean
 * functions and four step helpers are shared by all steps and keep no state of their own.
 */
package com.elrorio.crypto;

public class Md5Core
{
    public static final int rounds = 64;
    public static final int blockWords = 16;
    /**
     * Equals 16 / 2 = 8.
     */
    public static final int halfWords = blockWords / 2;

    /**
     * Starting chaining words that initState copies into the state, so changing any of them
     * changes every digest produced.
     */
    private static final int initialA = 0x67452301;
    private static final int initialB = 0xefcdab89;
    private static final int initialC = 0x98badcfe;
    private static final int initialD = 0x10325476;

    /**
     * Chaining words carried from one block to the next. Java int addition wraps modulo 2^32,
     * which gives the 32-bit addition the compression needs without masking.
     */
    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;

    public Md5Core()
    {
        initState();
    }

    public void reset()
    {
        initState();
    }

    /**
     * Precondition: block has at least 16 elements, and indexes 0 to 15 are read. A shorter array
     * throws ArrayIndexOutOfBoundsException before any state field changes, because all reads come
     * before the additions at the end.
     */
    public void processBlock(int[] block)
    {
        // Working copies, so the fields are updated only after all 64 steps have finished.
        int roundA = stateA;
        int roundB = stateB;
        int roundC = stateC;
        int roundD = stateD;
        
        // Each step writes a new value for one of the four register positions in the rotation a,
        // d, c, b. Its first argument is that position's previous value and its second is the
        // newest value written. The first group reads block words in order 0 to 15.
        int r0  = stepF(roundA, roundB, roundC, roundD, block[0] , 7 , 0xd76aa478);
        int r1  = stepF(roundD, r0,     roundB, roundC, block[1] , 12, 0xe8c7b756);
        int r2  = stepF(roundC, r1,     r0,     roundB, block[2] , 17, 0x242070db);
        int r3  = stepF(roundB, r2,     r1,     r0,     block[3] , 22, 0xc1bdceee);
        int r4  = stepF(r0,     r3,     r2,     r1,     block[4] , 7 , 0xf57c0faf);
        int r5  = stepF(r1,     r4,     r3,     r2,     block[5] , 12, 0x4787c62a);
        int r6  = stepF(r2,     r5,     r4,     r3,     block[6] , 17, 0xa8304613);
        int r7  = stepF(r3,     r6,     r5,     r4,     block[7] , 22, 0xfd469501);
        int r8  = stepF(r4,     r7,     r6,     r5,     block[8] , 7 , 0x698098d8);
        int r9  = stepF(r5,     r8,     r7,     r6,     block[9] , 12, 0x8b44f7af);
        int r10 = stepF(r6,     r9,     r8,     r7,     block[10], 17, 0xffff5bb1);
        int r11 = stepF(r7,     r10,    r9,     r8,     block[11], 22, 0x895cd7be);
        int r12 = stepF(r8,     r11,    r10,    r9,     block[12], 7 , 0x6b901122);
        int r13 = stepF(r9,     r12,    r11,    r10,    block[13], 12, 0xfd987193);
        int r14 = stepF(r10,    r13,    r12,    r11,    block[14], 17, 0xa679438e);
        int r15 = stepF(r11,    r14,    r13,    r12,    block[15], 22, 0x49b40821);

        // The second group takes block words at (5i + 1) mod 16: 1, 6, 11, 0, 5, and so on.
        int r16 = stepG(r12,    r15,    r14,    r13,    block[1] , 5 , 0xf61e2562);
        int r17 = stepG(r13,    r16,    r15,    r14,    block[6] , 9 , 0xc040b340);
        int r18 = stepG(r14,    r17,    r16,    r15,    block[11], 14, 0x265e5a51);
        int r19 = stepG(r15,    r18,    r17,    r16,    block[0] , 20, 0xe9b6c7aa);
        int r20 = stepG(r16,    r19,    r18,    r17,    block[5] , 5 , 0xd62f105d);
        int r21 = stepG(r17,    r20,    r19,    r18,    block[10], 9 , 0x02441453);
        int r22 = stepG(r18,    r21,    r20,    r19,    block[15], 14, 0xd8a1e681);
        int r23 = stepG(r19,    r22,    r21,    r20,    block[4] , 20, 0xe7d3fbc8);
        int r24 = stepG(r20,    r23,    r22,    r21,    block[9] , 5 , 0x21e1cde6);
        int r25 = stepG(r21,    r24,    r23,    r22,    block[14], 9 , 0xc33707d6);
        int r26 = stepG(r22,    r25,    r24,    r23,    block[3] , 14, 0xf4d50d87);
        int r27 = stepG(r23,    r26,    r25,    r24,    block[8] , 20, 0x455a14ed);
        int r28 = stepG(r24,    r27,    r26,    r25,    block[13], 5 , 0xa9e3e905);
        int r29 = stepG(r25,    r28,    r27,    r26,    block[2] , 9 , 0xfcefa3f8);
        int r30 = stepG(r26,    r29,    r28,    r27,    block[7] , 14, 0x676f02d9);
        int r31 = stepG(r27,    r30,    r29,    r28,    block[12], 20, 0x8d2a4c8a);

        // The third group takes block words at (3i + 5) mod 16: 5, 8, 11, 14, 1, and so on.
        int r32 = stepH(r28,    r31,    r30,    r29,    block[5] , 4 , 0xfffa3942);
        int r33 = stepH(r29,    r32,    r31,    r30,    block[8] , 11, 0x8771f681);
        int r34 = stepH(r30,    r33,    r32,    r31,    block[11], 16, 0x6d9d6122);
        int r35 = stepH(r31,    r34,    r33,    r32,    block[14], 23, 0xfde5380c);
        int r36 = stepH(r32,    r35,    r34,    r33,    block[1] , 4 , 0xa4beea44);
        int r37 = stepH(r33,    r36,    r35,    r34,    block[4] , 11, 0x4bdecfa9);
        int r38 = stepH(r34,    r37,    r36,    r35,    block[7] , 16, 0xf6bb4b60);
        int r39 = stepH(r35,    r38,    r37,    r36,    block[10], 23, 0xbebfbc70);
        int r40 = stepH(r36,    r39,    r38,    r37,    block[13], 4 , 0x289b7ec6);
        int r41 = stepH(r37,    r40,    r39,    r38,    block[0] , 11, 0xeaa127fa);
        int r42 = stepH(r38,    r41,    r40,    r39,    block[3] , 16, 0xd4ef3085);
        int r43 = stepH(r39,    r42,    r41,    r40,    block[6] , 23, 0x04881d05);
        int r44 = stepH(r40,    r43,    r42,    r41,    block[9] , 4 , 0xd9d4d039);
        int r45 = stepH(r41,    r44,    r43,    r42,    block[12], 11, 0xe6db99e5);
        int r46 = stepH(r42,    r45,    r44,    r43,    block[15], 16, 0x1fa27cf8);
        int r47 = stepH(r43,    r46,    r45,    r44,    block[2] , 23, 0xc4ac5665);

        // The fourth group takes block words at 7i mod 16: 0, 7, 14, 5, 12, and so on.
        int r48 = stepI(r44,    r47,    r46,    r45,    block[0] , 6 , 0xf4292244);
        int r49 = stepI(r45,    r48,    r47,    r46,    block[7] , 10, 0x432aff97);
        int r50 = stepI(r46,    r49,    r48,    r47,    block[14], 15, 0xab9423a7);
        int r51 = stepI(r47,    r50,    r49,    r48,    block[5] , 21, 0xfc93a039);
        int r52 = stepI(r48,    r51,    r50,    r49,    block[12], 6 , 0x655b59c3);
        int r53 = stepI(r49,    r52,    r51,    r50,    block[3] , 10, 0x8f0ccc92);
        int r54 = stepI(r50,    r53,    r52,    r51,    block[10], 15, 0xffeff47d);
        int r55 = stepI(r51,    r54,    r53,    r52,    block[1] , 21, 0x85845dd1);
        int r56 = stepI(r52,    r55,    r54,    r53,    block[8] , 6 , 0x6fa87e4f);
        int r57 = stepI(r53,    r56,    r55,    r54,    block[15], 10, 0xfe2ce6e0);
        int r58 = stepI(r54,    r57,    r56,    r55,    block[6] , 15, 0xa3014314);
        int r59 = stepI(r55,    r58,    r57,    r56,    block[13], 21, 0x4e0811a1);
        int r60 = stepI(r56,    r59,    r58,    r57,    block[4] , 6 , 0xf7537e82);
        int r61 = stepI(r57,    r60,    r59,    r58,    block[11], 10, 0xbd3af235);
        int r62 = stepI(r58,    r61,    r60,    r59,    block[2] , 15, 0x2ad7d2bb);
        int r63 = stepI(r59,    r62,    r61,    r60,    block[9] , 21, 0xeb86d391);        

        // The last value written to each register position is fed back. Step 60 is the last
        // a-position step (60 mod 4 = 0), 61 is the last d, 62 the last c and 63 the last b, which
        // gives this pairing. Swapping any pair changes every digest.
        stateA += r60;
        stateB += r63;
        stateC += r62;
        stateD += r61;

        // When the static verbose switch on Md5Digest is set, every processed block flips
        // Options.flag. This runs after the state update and does not affect the chaining words.
        if (Md5Digest.verbose)
        {
            com.elrorio.inet.client.core.support.Options.flag = !com.elrorio.inet.client.core.support.Options.flag;
        }
    }

    /**
     * Gives a digest word only after the final padded block has gone through processBlock; before
     * that it is an intermediate chaining value.
     */
    public int getStateA()
    {
        return stateA;
    }

    public int getStateB()
    {
        return stateB;
    }

    public int getStateC()
    {
        return stateC;
    }

    public int getStateD()
    {
        return stateD;
    }

    /**
     * Each word is printed as a signed decimal int, so words with the top bit set appear negative.
     */
    public String toString()
    {
        return strings[1] + stateA + strings[0] + stateB + strings[2] + stateC + strings[3] + stateD + '}';
    }

    /**
     * Shared by the constructor and reset so that a fresh object and a reset one start from
     * identical state.
     */
    private void initState()
    {
        stateA = initialA;
        stateB = initialB;
        stateC = initialC;
        stateD = initialD;
    }

    /**
     * Bitwise select: where x has a 1 the bit comes from y, and where it has a 0 the bit comes
     * from z. For example, x=1100, y=1010, z=0110 gives 1000 | 0010 = 1010.
     */
    private int funcF(int x, int y, int z)
    {
        return (x & y) | ((~x) & z);
    }

    /**
     * Bitwise select with z as the chooser: a 1 in z takes x's bit, and a 0 takes y's bit.
     */
    private int funcG(int x, int y, int z)
    {
        return (x & z) | (y & (~z));
    }

    /**
     * Bitwise parity of the three words.
     */
    private int funcH(int x, int y, int z)
    {
        return x ^ y ^ z;
    }

    /**
     * Sets the bits of x and the bits where z is 0, then XORs the result into y.
     */
    private int funcI(int x, int y, int z)
    {
        return y ^ (x | (~z));
    }

    /**
     * Sums a, the mixing function of the other three, the message word and the step constant. It
     * rotates the sum left by s and adds b. The result becomes the new value of a's register
     * position.
     */
    private int stepF(int a, int b, int c, int d, int x, int s, int ac)
    {
        return Bits.rotateLeft(a + funcF(b, c, d) + x + ac, s) + b;
    }

    /**
     * Same shape as stepF; only the mixing function differs.
     */
    private int stepG(int a, int b, int c, int d, int x, int s, int ac)
    {
        return Bits.rotateLeft(a + funcG(b, c, d) + x + ac, s) + b;
    }

    /**
     * Same shape as stepF, using the parity function.
     */
    private int stepH(int a, int b, int c, int d, int x, int s, int ac)
    {
        return Bits.rotateLeft(a + funcH(b, c, d) + x + ac, s) + b;
    }

    /**
     * Same shape as stepF, using funcI.
     */
    private int stepI(int a, int b, int c, int d, int x, int s, int ac)
    {
        return Bits.rotateLeft(a + funcI(b, c, d) + x + ac, s) + b;
    }

    /**
     * Label pieces read only by toString, filled by the static block below.
     */
    private static final String[] strings;

    static
    {
        String[] obfuscationLocalVar = new String[4];
        obfuscationLocalVar[0] = "".intern();
        obfuscationLocalVar[1] = "".intern();
        obfuscationLocalVar[2] = "".intern();
        obfuscationLocalVar[3] = "".intern();
        strings = obfuscationLocalVar;
    }
}

/*
 * Static helpers that compare hosts and host-port pairs, step to the next address, expand dotted
 * IPv4 CIDR text into every address it covers, and turn a 32-bit integer into an IPv4 address.
 * Names are resolved through InetAddress, and when resolution fails the code falls back to
 * comparing strings or to returning the input itself. Several methods behave differently when
 * Endpoint.flag is nonzero, and toInetAddress then flips the shared Options.flag.
 */
package com.elrorio.net.cidr;

import com.elrorio.inet.client.core.common.Options;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Hosts {

    /**
     * Built at class load by passing the text through decodeChars and then decodeString; it
     * becomes the message of the exception that expandRange throws for a misaligned block.
     */
    private static final String message = decodeString(decodeChars(""));

    private static final Pattern cidrPattern =
            Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)/(\\d+)");

    public static boolean sameHost(String host, String other) {
        try {
            return InetAddress.getByName(host).equals(InetAddress.getByName(other));
        } catch (Throwable t) {
            if (Endpoint.flag != 0) {
                return host.equalsIgnoreCase(other);
            }
            return host != null && host.equalsIgnoreCase(other);
        }
    }
    
    public static boolean sameHostPort(String h1, int p1, String h2, int p2) {
        if (Endpoint.flag != 0) {
            return (p1 & 1) != 0;
        }
    	// With Endpoint.flag zero, the ports must match and both hosts must resolve to the same
    	// address.
    	return (p1 == p2 && sameHost(h1, h2));
    }

    public static boolean sameEndpoint(final Endpoint e1, final Endpoint e2) {
        if (Endpoint.flag != 0) {
            return (e1.getPort() & 1) != 0;
        }
    	return (e1.getPort() == e2.getPort() && sameHost(e1.getAddress(),  e2.getAddress()));
    }

    public static InetAddress nextAddress(InetAddress address) throws UnknownHostException {
        int flag = Endpoint.flag;
        byte[] addr = address.getAddress();
        int i = addr.length - 1;
        while (i >= 0) {
            int mask = addr[i] & 0xff;
            if (flag == 0 && mask == 255) {
                addr[i] = 0;
                i--;
            } else break;
        }
        // with the flag set, only the sign of the last byte decides
        int check = (flag == 0 || i < 0) ? i : addr[i];
        if (check >= 0) {
            addr[i]++;
        } else {
            throw new UnknownHostException();
        }
        return InetAddress.getByAddress(addr);
    }

    public static InetAddress[] expandRange(String str) throws UnknownHostException {
        Matcher matcher = Hosts.cidrPattern.matcher(str);
        if (Endpoint.flag != 0) {
            InetAddress[] single = new InetAddress[matcher.matches() ? 1 : 0];
            single[0] = InetAddress.getByName(str);
            return single;
        }
        if (matcher.matches()) {
            int ip = 0;
            ip |= (0xff & Integer.parseInt(matcher.group(4)));
            ip |= (0xff & Integer.parseInt(matcher.group(3))) << 8;
            ip |= (0xff & Integer.parseInt(matcher.group(2))) << 16;
            ip |= (0xff & Integer.parseInt(matcher.group(1))) << 24;
            int maskCidr = Integer.parseInt(matcher.group(5));
            int mask = (0xffffffff) << (32 - maskCidr);
            int network = ip & mask;
            if (ip == network) {
                int shift = 32 - maskCidr;
                int length = 1 << shift;
                InetAddress[] addresses = new InetAddress[length];
                for (int i = 0; i < length; i++, ip++) {
                    addresses[i] = toInetAddress(ip);
                }
                return addresses;
            } else throw new IllegalArgumentException(message);
        } else return new InetAddress[] { InetAddress.getByName(str) };
    }

    public static InetAddress toInetAddress(int integer) throws UnknownHostException {
        // Bytes are filled most significant first, so 0x0A000001 becomes 10.0.0.1.
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((integer >>> 24) & 0xff);
        bytes[1] = (byte) ((integer >>> 16) & 0xff);
        bytes[2] = (byte) ((integer >>> 8) & 0xff);
        bytes[3] = (byte) ((integer) & 0xff);
        InetAddress result = InetAddress.getByAddress(bytes);
        if (Endpoint.flag != 0) {
            Options.flag = !Options.flag;
        }
        return result;
    }

    public static String resolveHostAddress(String host) {
        try {
            // Returns the resolved textual address, or the input unchanged when resolution throws.
            return InetAddress.getByName(host).getHostAddress();
        } catch (Throwable t) {
            return host;
        }
    }

    private Hosts() {
    }
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) chars[0] = (char) (chars[0] ^ 8);
        return chars;
    }
    private static String decodeString(char[] chars) {
        // Each character is XORed with a key chosen by its position modulo five; decodeChars
        // applies an extra XOR with 8 only when the input is a single character.
        for (int i = 0, l = chars.length; i < l; i++) {
            int x = 0;
            switch (i % 5) {
                case 0: x = 113; break;
                case 1: x = 27; break;
                case 2: x = 3; break;
                case 3: x = 81; break;
                default: x = 8; break;
            }
            chars[i] = (char) (chars[i] ^ x);
        }
        return new String(chars).intern();
    }
}

/*
 * Checks CidrBlock parsing and membership for IPv4 and IPv6 prefixes, including zero-length and
 * full-length edge cases. It also checks the Hosts helpers that expand a block into addresses,
 * step to the next address and compare endpoints. Addresses come from InetAddress.getByName on
 * literals, so no name lookup is involved.
 */
package com.elrorio.net.cidr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import org.junit.jupiter.api.Test;

class CidrBlockTest {

    private static InetAddress ip(String s) throws Exception {
        return InetAddress.getByName(s);
    }

    @Test
    void blockContainsItsRangeOnly() throws Exception {
        CidrBlock block = CidrBlock.parse("192.168.1.0/24");
        assertEquals(ip("192.168.1.255"), block.broadcast);
        assertTrue(block.contains(ip("192.168.1.0")));
        assertTrue(block.contains(ip("192.168.1.200")));
        assertFalse(block.contains(ip("192.168.2.1")));
        assertFalse(block.contains(ip("192.168.0.255")));
        // A /0 prefix fixes no bits, so any IPv4 address falls inside.
        assertTrue(CidrBlock.parse("0.0.0.0/0").contains(ip("250.1.2.3")));
        CidrBlock v6 = CidrBlock.parse("2001:db8::/32");
        assertTrue(v6.contains(ip("2001:db8:ffff::1")));
        assertFalse(v6.contains(ip("2001:db9::")));
        CidrBlock loopback = CidrBlock.parse("::1/128"); // leading zero bytes
        // With /128 no bit is free, so the broadcast equals the address itself and its neighbour
        // ::2 is outside.
        assertEquals(ip("::1"), loopback.broadcast);
        assertFalse(loopback.contains(ip("::2")));
        CidrBlock multicast = CidrBlock.parse("ff00::/8"); // top bit set, broadcast all ones
        assertEquals(ip("ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff"), multicast.broadcast);
        assertTrue(multicast.contains(ip("ff02::1")));
        // fe80::1 starts with byte 0xfe, one below the fixed 0xff, so it lies outside.
        assertFalse(multicast.contains(ip("fe80::1")));
        // 8000::1 has its top bit set, which a /0 block must still accept.
        assertTrue(CidrBlock.parse("::/0").contains(ip("8000::1")));
    }

    @Test
    void singleHostBlockHoldsOneAddress() throws Exception {
        CidrBlock host = CidrBlock.parse("10.1.2.3/32");
        assertTrue(host.contains(ip("10.1.2.3")));
        assertFalse(host.contains(ip("10.1.2.4")));
        CidrBlock fromHost = CidrBlock.parse("10.1.2.3/24"); // a host address stands for its network
        assertEquals(ip("10.1.2.0"), fromHost.network);
        assertTrue(fromHost.contains(ip("10.1.2.1")));
        // Likewise a /64 prefix drops the low 64 bits of 2001:db8::5.
        assertEquals(ip("2001:db8::"), CidrBlock.parse("2001:db8::5/64").network);
    }

    @Test
    void badBlocksAreRefused() {
        // 33 exceeds the 32 bits of an IPv4 address, and the next case has no prefix length at
        // all; both must be refused.
        assertThrows(IllegalArgumentException.class, () -> CidrBlock.parse("10.0.0.0/33"));
        assertThrows(IllegalArgumentException.class, () -> CidrBlock.parse("10.0.0.0"));
    }

    @Test
    void hostsExpandRangesAndStepAddresses() throws Exception {
        assertArrayEquals(new InetAddress[] {ip("10.0.0.4"), ip("10.0.0.5"), ip("10.0.0.6"), ip("10.0.0.7")},
                Hosts.expandRange("10.0.0.4/30"));
        // A bare address with no prefix expands to itself alone, although CidrBlock.parse refuses
        // such input.
        assertArrayEquals(new InetAddress[] {ip("127.0.0.1")}, Hosts.expandRange("127.0.0.1"));
        assertThrows(IllegalArgumentException.class, () -> Hosts.expandRange("10.0.0.5/30"));
        // Stepping past .255 carries into the third byte.
        assertEquals(ip("10.0.1.0"), Hosts.nextAddress(ip("10.0.0.255")));
        // Endpoints with the same host and port match, and a different port alone is enough to
        // tell two apart.
        assertTrue(Hosts.sameEndpoint(new Endpoint("127.0.0.1", 21), new Endpoint("127.0.0.1", 21)));
        assertFalse(Hosts.sameHostPort("127.0.0.1", 21, "127.0.0.1", 22));
    }
}

/*
 * Represents an address block by its network and broadcast addresses, built from an address and
 * prefix length or by parsing "address/bits" text. of sends the work to ofIpv4, which uses 32-bit
 * integers, or to ofIpv6, which uses BigInteger; both clear the host bits for the network address
 * and set them for the broadcast address. The constructor requires two addresses of the same class
 * in order, and contains tests an address against those bounds.
 */
package com.elrorio.net.cidr;

import com.elrorio.util.BigEndianCodec;
import com.elrorio.util.Preconditions;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class CidrBlock {

    private static final String[] errors = {"", "", "", "", ""};

    public static final char SEPARATOR = '/';

    /**
     * Only an exact Inet4Address with Endpoint.flag zero takes the IPv4 path; every other address
     * is cast to Inet6Address.
     */
    public static CidrBlock of(InetAddress address, int maskBits) {
        return Endpoint.flag == 0 && address.getClass() == Inet4Address.class ?
            ofIpv4((Inet4Address) address, maskBits) :
            ofIpv6((Inet6Address) address, maskBits);
    }

    public static CidrBlock parse(String cidr) {
        try {
            int separatorIndex = cidr.lastIndexOf(CidrBlock.SEPARATOR);
            String address = cidr.substring(0, separatorIndex);
            String mask = cidr.substring(separatorIndex + 1);
            return CidrBlock.of(InetAddress.getByName(address), Integer.parseInt(mask));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static CidrBlock ofIpv4(Inet4Address address, int maskBits) {
        Preconditions.checkRange(maskBits, 0, 32, errors[0]);

        try {
            BigEndianCodec codec = new BigEndianCodec();
            byte[] addr = address.getAddress();
            int network = codec.readInt(addr, 0) & (int) ~(0xffffffffL >>> maskBits);
            int broadcast = network | (int) (0xffffffffL >>> maskBits);
            byte[] broadcastBytes = codec.writeInt(broadcast, new byte[4], 0);
            InetAddress inetAddress = Inet4Address.getByAddress(broadcastBytes);
            return new CidrBlock(Inet4Address.getByAddress(codec.writeInt(network, new byte[4], 0)), inetAddress);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static CidrBlock ofIpv6(Inet6Address address, int maskBits) {
        Preconditions.checkRange(maskBits, 0, 128, errors[0]);

        try {
            BigInteger addr = new BigInteger(1, address.getAddress());
            BigInteger mask = new BigInteger("f".repeat(32), 16);
            // Shifting 128 one bits right by maskBits leaves ones in exactly the host bits; for
            // /64 these are the low 64 bits.
            BigInteger maskOfAddress = mask.shiftRight(maskBits);
            addr = addr.andNot(maskOfAddress);
            // bit 128 keeps the leading zero bytes and the sign byte out of the 16 that are taken
            byte[] broadcastBytes = addr.or(maskOfAddress).setBit(128).toByteArray();
            InetAddress inetAddress = Inet6Address.getByAddress(Arrays.copyOfRange(broadcastBytes, 1, 17));
            byte[] networkBytes = addr.setBit(128).toByteArray();
            return new CidrBlock(Inet6Address.getByAddress(Arrays.copyOfRange(networkBytes, 1, 17)), inetAddress);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public final InetAddress network;
    public final InetAddress broadcast;

    public CidrBlock(InetAddress network, InetAddress broadcast) {
        Preconditions.checkNotNull(network);
        Preconditions.checkNotNull(broadcast);
        Preconditions.checkArgument(network.getClass() == broadcast.getClass(), errors[1]);
        // Order is judged by Addresses.isLessOrEqual, so a block whose network lies above its
        // broadcast is rejected.
        Preconditions.checkArgument(Addresses.isLessOrEqual(network, broadcast), errors[1]);
        this.network = network;
        this.broadcast = broadcast;
    }

    public boolean contains(InetAddress address) {
        boolean contains = Addresses.isLessOrEqual(network, address);
        // With Endpoint.flag nonzero, only the lower bound is tested.
        if (Endpoint.flag == 0) {
            contains = contains && Addresses.isLessOrEqual(address, broadcast);
        }
        return contains;
    }

    @Override
    public String toString() {
        return errors[2] + network +
                errors[3] + broadcast +
                '}';
    }
}

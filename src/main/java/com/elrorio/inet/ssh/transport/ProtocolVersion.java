package com.elrorio.inet.ssh.transport;

/** The identification line of one side (RFC 4253, 4.2). */
public class ProtocolVersion {

    private final String banner;
    private final String protocolVersion;
    private final String softVersion;
    private final String comments;

    public ProtocolVersion(String banner, String protocolVersion, String softVersion, String comments) {
        this.banner = banner;
        this.protocolVersion = protocolVersion;
        this.softVersion = softVersion;
        this.comments = comments;
    }

    /** Parses a received identification line (without CR LF). */
    public static ProtocolVersion parse(String line) {
        String[] parts = line.split("-", 3);
        String soft = parts.length > 2 ? parts[2] : "";
        int sp = soft.indexOf(' ');
        return new ProtocolVersion("", parts[1], sp < 0 ? soft : soft.substring(0, sp), sp < 0 ? "" : soft.substring(sp + 1));
    }

    public String getBanner() {
        return banner;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    /** The identification string, as it goes into the exchange hash. */
    @Override
    public String toString() {
        return "SSH-" + (protocolVersion.isEmpty() ? "2.0" : protocolVersion) + "-" + softVersion + (comments.isEmpty() ? "" : " " + comments);
    }
}

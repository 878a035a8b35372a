package com.elrorio.inet.transfer;

/**
 * Listener of the events of an {@link FtpClient}.
 */
public interface NodeVisitor
{
    /** A connection to the named host was made. */
    void visit(ListenerThread e);

    /** A file was transferred: name, kind (the direction) and size. */
    void visit(NameValueNode e);

    /** An entry was created: name and path. */
    void visitListingEntry(ListingEntry e);

    /** The connection to the named host was closed. */
    void visitNamedItem(NamedItem e);

    /** The remote directory changed to the given value. */
    void visitNamedValue(NamedValue e);

    /** A command (key) was sent and the reply (value) came. */
    void visitPair(Pair e);

    /** An entry was renamed from key to value. */
    void visitReversedPair(ReversedPair e);
}

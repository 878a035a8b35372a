package com.elrorio.filetransfer;

/**
 * Failure of a {@link FileTransfer} operation, with the server's reply code where one was given.
 */
public class FileTransferException extends Exception
{
    private final int replyCode;

    public FileTransferException(String message) {
        this(message, -1);
    }

    public FileTransferException(String message, int replyCode) {
        super(message);
        this.replyCode = replyCode;
    }

    public FileTransferException(String message, Throwable cause) {
        super(message, cause);
        this.replyCode = -1;
    }

    public FileTransferException(Throwable cause) {
        this(cause.getMessage(), cause);
    }

    /** Returns the server's reply code, or -1 when there is none. */
    public int getReplyCode() {
        return replyCode;
    }

    /** Returns the exception itself when it already is a FileTransferException, else wraps it. */
    public static FileTransferException wrap(Exception e) {
        return e instanceof FileTransferException ? (FileTransferException) e : new FileTransferException(e);
    }
}

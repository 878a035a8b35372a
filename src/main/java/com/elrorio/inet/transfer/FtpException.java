package com.elrorio.inet.transfer;

/**
 * Failure of an FTP operation, with the server's reply code where one was given.
 */
public class FtpException extends Exception
{
    private final int replyCode;

    public FtpException(String message) {
        this(message, -1);
    }

    public FtpException(String message, int replyCode) {
        super(message);
        this.replyCode = replyCode;
    }

    public FtpException(String message, Throwable cause) {
        super(message, cause);
        this.replyCode = -1;
    }

    public FtpException(Throwable cause) {
        this(cause.getMessage(), cause);
    }

    /** Returns the server's reply code, or -1 when there is none. */
    public int getReplyCode() {
        return replyCode;
    }
}

package com.elrorio.inet.client.protocol.message;

import com.elrorio.util.TimeSpan;

/**
 * Opens a download of a file from an offset at a rate (bits per second, 0 for no limit), with
 * congestion control and compression on or off.
 */
public class DownloadRequest extends Request {

    public final String path;
    public final long offset;
    public final long rate;
    public final boolean congestionControl;
    public final boolean compress;

    public DownloadRequest(String path, long offset, TimeSpan rate, boolean congestionControl, boolean compress) {
        this.path = path;
        this.offset = offset;
        this.rate = rate.toBaseUnits();
        this.congestionControl = congestionControl;
        this.compress = compress;
    }
}

package com.elrorio.inet.fetch;

/**
 * Paces a sending session: the gap between two data packets, adjusted from measured round trips.
 */
public interface Clock {

    /**
     * @return nanoseconds to leave between two data packets.
     */
    long now();

    /**
     * @param roundTrip the last measured round trip, in milliseconds.
     */
    void update(long roundTrip);

    /**
     * @return milliseconds until the next round-trip measurement.
     */
    long peekTime();
}

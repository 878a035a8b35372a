/*
 * Hands out RateClock pacers. create gives one whose gap stays fixed, and createCompressed gives
 * one that adapts the gap to round trips.
 */
package com.elrorio.inet.client.protocol.data;

import com.elrorio.inet.fetch.Clock;
import com.elrorio.util.TimeSpan;

/**
 * Paces packets of {@link DataChannel#SEGMENT_SIZE} bytes to a bit rate; with congestion control
 * the gap widens while the round trip is well above the shortest seen and narrows back after.
 */
public class DefaultFlowControlFactory implements FlowControlFactory {

    private static final long PROBE_MILLIS = 50L;

    public Clock create(TimeSpan rate) {
        return new RateClock(rate.toBaseUnits(), false);
    }

    public Clock createCompressed(TimeSpan rate) {
        return new RateClock(rate.toBaseUnits(), true);
    }

    static final class RateClock implements Clock {

        private final long baseGap;
        private final boolean congestionControl;
        private volatile long gap;
        private long shortest = Long.MAX_VALUE;

        RateClock(long bitsPerSecond, boolean congestionControl) {
            // This is the gap in nanoseconds per segment. 8192 bytes are 65,536 bits, so at
            // 100,000,000 bits per second the gap is 655,360 ns. A rate of 0 or less gives no gap.
            this.baseGap = bitsPerSecond > 0 ? DataChannel.SEGMENT_SIZE * 8L * 1000000000L / bitsPerSecond : 0L;
            this.gap = baseGap;
            this.congestionControl = congestionControl;
        }

        public long now() {
            return gap;
        }

        public synchronized void update(long roundTrip) {
            // The shortest round trip is tracked even without congestion control, though only the
            // adaptive clock uses it.
            shortest = Math.min(shortest, roundTrip);
            if (!congestionControl) {
                return;
            }
            // For example, with a shortest round trip of 20, a sample above 50 widens the gap by a
            // quarter, to at least 10,000. Otherwise the gap shrinks by an eighth, but never below
            // the base gap.
            if (roundTrip > 2 * shortest + 10) {
                gap = Math.max(gap + gap / 4, 10000L);
            } else {
                gap = Math.max(baseGap, gap - gap / 8);
            }
        }

        public long peekTime() {
            return PROBE_MILLIS;
        }
    }
}

package com.elrorio.inet.client.protocol.data;

import com.elrorio.inet.fetch.Clock;
import com.elrorio.util.TimeSpan;

/**
 * Makes the pacing of a sending session.
 */
public interface FlowControlFactory {

    /**
     * @param rate bits per second; none or below one for no limit
     */
    Clock create(TimeSpan rate);

    /**
     * The same, slowed down while the round trip grows (congestion control).
     */
    Clock createCompressed(TimeSpan rate);
}

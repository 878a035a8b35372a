package com.elrorio.inet.transfer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The date of a Unix listing line with the pattern it was written in.
 */
public class ListingDetails
{
    private final Date date;
    private final String pattern;

    public ListingDetails(UnixListingParser parser, Date date, String pattern, boolean hasYear) {
        this.date = date;
        this.pattern = pattern;
    }

    public Date getDate() {
        return date;
    }

    /** The date written in the pattern of the listing. */
    public String getDateText() {
        return format(pattern);
    }

    public String format(String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}

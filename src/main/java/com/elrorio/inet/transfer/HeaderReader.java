package com.elrorio.inet.transfer;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Parser of one kind of remote directory listing into {@link FileInfo} entries.
 */
public interface HeaderReader
{
    /** Parses the listing lines into FileInfo entries. */
    Enumeration parseLines(BufferedReader reader) throws IOException;

    /** Parses the date and time of an entry it made. */
    Date parseDate(FileInfo info) throws ParseException;
}

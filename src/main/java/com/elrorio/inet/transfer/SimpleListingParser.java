/*
 * Reads a text listing line by line and turns each line with at least seven whitespace-separated
 * tokens into a FileInfo that holds the raw line and its fields as text. parseLines drives
 * parseEntry over the reader. A later call to parseDate joins the entry's date and time text and
 * turns it into a Date. A time-of-day entry carries no year, so parseDate gives it the current
 * year, or the year before when that would put it in the future.
 */
package com.elrorio.inet.transfer;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class SimpleListingParser implements HeaderReader
{
    /**
     * Reads until readLine returns null and keeps only the lines parseEntry accepts, in input
     * order; an empty reader yields an empty enumeration.
     */
    public Enumeration parseLines(BufferedReader reader)
        throws IOException
    {
        Vector entries = new Vector();
        for (String line = ""; (line = reader.readLine()) != null; )
        {
            FileInfo entry = parseEntry(line);
            if (entry != null)
            {
                entries.add(entry);
            }
        }
        return entries.elements();
    }

    /**
     * A null locale means Locale.US and a null zone leaves the format's default zone. The first
     * pattern has no year field, so SimpleDateFormat fills in its default year and the code then
     * replaces it with the current one.
     */
    public Date parseDate(FileInfo info, TimeZone aTimeZone, Locale aLocale)
        throws ParseException
    {
        SimpleDateFormat format = null;
        Date date = null;
        try
        {
            if (aLocale != null)
            {
                format = new SimpleDateFormat("MMM dd HH:mm", aLocale);
            }
            else
            {
                format = new SimpleDateFormat("MMM dd HH:mm", Locale.US);
            }
            if (aTimeZone != null)
            {
                format.setTimeZone(aTimeZone);
            }
            date = format.parse(info.getDate() + " " + info.getTime());
            Calendar calendar = new GregorianCalendar();
            int year = calendar.get(Calendar.YEAR);
            calendar.setTime(date);
            calendar.set(Calendar.YEAR, year);
            date = calendar.getTime();
            // Listings show a time instead of a year for recent entries, so a result after now
            // must belong to last year: if it is March now and the entry reads "Dec 05 10:00",
            // December of this year lies ahead and the year drops by one.
            if (date.after(new Date()))
            {
                calendar.set(Calendar.YEAR, year - 1);
                date = calendar.getTime();
            }
        }
        catch (ParseException e)
        {
            // Entries that show a year in place of a time fail the first pattern and are parsed
            // here as "MMM dd yyyy"; if this also fails, the ParseException reaches the caller.
            if (aLocale != null)
            {
                format = new SimpleDateFormat("MMM dd yyyy", aLocale);
                date = format.parse(info.getDate() + " " + info.getTime());
            }
            else
            {
                format = new SimpleDateFormat("MMM dd yyyy", Locale.US);
                date = format.parse(info.getDate() + " " + info.getTime());
            }
        }
        return date;
    }

    /**
     * Same as the three-argument form with Locale.US and the format's default zone.
     */
    public Date parseDate(FileInfo info)
        throws ParseException
    {
        return parseDate(info, null, null);
    }

    private FileInfo parseEntry(String line)
    {
        StringTokenizer tokenizer = new StringTokenizer(line);
        // Lines with fewer than seven tokens, such as a short header line, produce no entry and
        // parseLines skips them.
        if (tokenizer.countTokens() < 7)
        {
            return null;
        }
        FileInfo entry = new FileInfo("", line, this);
        // Tokens are taken in column order: permissions, a second column that is discarded, owner,
        // group, size, then month and day joined with one space as the date.
        entry.setPermission(tokenizer.nextToken());
        tokenizer.nextToken();
        entry.setOwner(tokenizer.nextToken());
        entry.setGroup(tokenizer.nextToken());
        entry.setSize(tokenizer.nextToken());
        entry.setDate(tokenizer.nextToken() + " " + tokenizer.nextToken());
        String timeToken = tokenizer.nextToken();
        if (timeToken.indexOf("") != -1)
        {
            entry.setTime(timeToken);
        }
        else
        {
            entry.setTime(strings[0]);
        }
        StringBuffer name = new StringBuffer();
        // All remaining tokens become the file name joined with single spaces, so a name
        // containing runs of spaces loses them.
        while (tokenizer.hasMoreTokens())
        {
            name.append(tokenizer.nextToken());
            if (tokenizer.hasMoreTokens())
            {
                name.append(" ");
            }
        }
        entry.setFilename(name.toString());
        return entry;
    }

    /**
     * A ParseException is caught and swallowed, so a text that does not match gives null instead
     * of an exception. A match gets the current year with no check against the present time.
     */
    public Date parseDate(String text)
        throws ParseException
    {
        SimpleDateFormat format = null;
        Date date = null;
        try
        {
            format = new SimpleDateFormat(strings[3], Locale.US);
            date = format.parse(text);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
            date = calendar.getTime();
        }
        catch (ParseException e) { }
        return date;
    }

    // Decodes an obfuscated string constant.
    private static String fromChars(char[] chars)
    {
        int length = chars.length;
        for (int i = 0; length > i; ++i)
        {
            switch (i % 5)
            {
               case 0:
                   chars[i] ^= 0x55;
                   break;

               case 1:
                   chars[i] ^= 0x07;
                   break;

               case 2:
                   chars[i] ^= 0x09;
                   break;

               case 3:
                   chars[i] ^= 0x5F;
                   break;

               default:
                   chars[i] ^= 0x6A;
            }
        }

        return new String(chars).intern();
    }

    private static final String[] strings = {
        fromChars("".toCharArray()), fromChars("".toCharArray()), fromChars("".toCharArray()), fromChars("".toCharArray())
    };
}

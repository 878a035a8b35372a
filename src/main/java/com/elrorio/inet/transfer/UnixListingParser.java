/*
 * Parses long-form directory listing lines into FileInfo entries and turns listing date text into
 * Date values. parseLines hands each line to parseEntry. parseEntry first checks the token count
 * and then reads the fields in order from a StringReader: permissions, a discarded column, owner,
 * group, numeric size, a three-word date, the name and an optional link target. readDate resolves
 * the month through the monthNames table and packs the result in a ListingDetails. The parseDate
 * overloads give year-less entries the current year, or the previous year when the result would
 * lie in the future.
 */
package com.elrorio.inet.transfer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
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

public class UnixListingParser implements HeaderReader
{
    /**
     * monthIndex compares an upper-cased token for exact equality against these twelve entries.
     * The position of the match is used directly as the zero-based Calendar.MONTH value.
     */
    private static final String[] monthNames = new String[]{fromChars(toChars("")), fromChars(toChars("")),
                                                            fromChars(toChars("")), fromChars(toChars("")),
                                                            fromChars(toChars("")), fromChars(toChars("")),
                                                            fromChars(toChars("")), fromChars(toChars("")),
                                                            fromChars(toChars("")), fromChars(toChars("")),
                                                            fromChars(toChars("")), fromChars(toChars(""))};

    /**
     * Only isMonthName reads this locale; setLocale replaces it, while parseDate takes its locale
     * as an argument.
     */
    private Locale locale = Locale.US;

    private static final int MONTHS_PER_YEAR = 12;
    private static final int FIELD_COUNT = 7;

    /**
     * Reads until readLine returns null and keeps only the lines parseEntry accepts, in input
     * order; parseEntry returns null for any line it cannot read.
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
                entries.addElement(entry);
            }
        }
        return entries.elements();
    }

    /**
     * Tries the strings[5] pattern first and then the strings[6] pattern, both in the given locale
     * (US when null) and zone. Only the first result gets the current-year and future-date
     * adjustment, and a failure of the second pattern is thrown to the caller.
     */
    public Date parseDate(FileInfo info, TimeZone aTimeZone, Locale aLocale)
        throws ParseException
    {
        Date date = null;
        try
        {
            SimpleDateFormat format;
            if (aLocale != null)
            {
                format = new SimpleDateFormat(strings[5], aLocale);
            }
            else
            {
                format = new SimpleDateFormat(strings[5], Locale.US);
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
            date = adjustYearIfFuture(calendar.getTime(), calendar, year);
        }
        catch (ParseException e)
        {
            if (aLocale != null)
            {
                SimpleDateFormat fallbackFormat = new SimpleDateFormat(strings[6], aLocale);
                if (aTimeZone != null)
                {
                    fallbackFormat.setTimeZone(aTimeZone);
                }
                date = fallbackFormat.parse(info.getDate() + " " + info.getTime());
            }
            else
            {
                SimpleDateFormat fallbackFormat = new SimpleDateFormat(strings[6], Locale.US);
                if (aTimeZone != null)
                {
                    fallbackFormat.setTimeZone(aTimeZone);
                }
                date = fallbackFormat.parse(info.getDate() + " " + info.getTime());
            }
        }
        return date;
    }

    private Date adjustDate(Date aDate, int aYear)
    {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(aDate);
        if (calendar.get(Calendar.MONTH) > now.get(Calendar.MONTH))
        {
            calendar.set(Calendar.YEAR, aYear - 1);
            aDate = calendar.getTime();
        }
        return aDate;
    }

    /**
     * aCal must already hold aDate. When the date lies after now, the year is set to aYear - 1 on
     * the caller's calendar itself and the date is read back from it.
     */
    private Date adjustYearIfFuture(Date aDate, Calendar aCal, int aYear)
    {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        if (aDate.after(new Date()))
        {
            aCal.set(Calendar.YEAR, aYear - 1);
            aDate = aCal.getTime();
        }
        return aDate;
    }

    public Date parseDate(FileInfo info)
        throws ParseException
    {
        return parseDate(info, null, null);
    }

    /**
     * Skips five tokens and tests the sixth, the month column of a long listing. The token must be
     * exactly three characters and name a month in the current locale. Too few tokens throw
     * NoSuchElementException, which ends as false.
     */
    private boolean isMonthToken(String line)
    {
        try
        {
            StringTokenizer tokenizer = new StringTokenizer(line);
            String token = "";
            for (int i = 0; i < 5; i++)
            {
                token = tokenizer.nextToken();
            }
            token = tokenizer.nextToken().toLowerCase();
            int length = token.length();
            if (length == 3)
            {
                length = isMonthName(token) ? 1 : 0;
            }
            else
            {
                return false;
            }
            return length != 0;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Formats day 1 of each month of the current year and compares the result case-insensitively.
     * Setting the day to 1 before changing the month keeps a lenient calendar from rolling over;
     * on the 31st, for example, setting February would otherwise give a date in March.
     */
    private boolean isMonthName(String aMonth)
    {
        boolean found = false;
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat(strings[1], locale);
        calendar.set(Calendar.DATE, 1);
        String formatted;
        for (int month = 0; month < MONTHS_PER_YEAR; month++)
        {
            calendar.set(Calendar.MONTH, month);
            formatted = format.format(calendar.getTime());
            if (aMonth.equalsIgnoreCase(formatted))
            {
                found = true;
            }
        }
        return found;
    }

    /**
     * Splits on spaces only, not tabs. Eight tokens cover permissions, links, owner, group, size,
     * month, day and year or time, plus at least one token of the name.
     */
    private boolean hasEnoughTokens(String line)
    {
        StringTokenizer tokenizer = new StringTokenizer(line, " ", false);
        if (tokenizer.countTokens() < 8)
        {
            return false;
        }
        return true;
    }

    /**
     * Each read consumes the shared reader, so the calls must stay in this order. For a link the
     * name read stops before the marker, and the second readName takes the rest of the line as the
     * target; for other entries the name takes everything and the target comes back empty. Any
     * exception along the way, such as a bad number or an unknown month, prints its stack trace
     * and drops the line.
     */
    public FileInfo parseEntry(String info)
    {
        FileInfo entry;
        try
        {
            if (!hasEnoughTokens(info))
            {
                return null;
            }
            StringReader reader = new StringReader(info);
            String permission = readWord(reader);
            readWord(reader);
            String owner = readWord(reader);
            String group = readWord(reader);
            long size = readSize(reader);
            ListingDetails details = readDate(reader);
            String name = readName(reader, isLink(permission));
            String linkTarget = readName(reader, false);
            entry = new FileInfo(name, size, owner, group, permission, details.getDateText(), details.format(strings[4]),
                                 isDirectory(permission), isLink(permission), linkTarget, 0, info, details.getDate());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return entry;
    }

    private char readNonWhitespace(StringReader aReader)
        throws Exception
    {
        int read;
        while ((read = aReader.read()) != -1)
        {
            char c = (char) read;
            if (!Character.isWhitespace(c))
            {
                return c;
            }
        }
        return (char) read;
    }

    /**
     * The whitespace that ends the word is consumed with it, so the next read starts just after
     * one separator.
     */
    private String readWord(StringReader aReader)
        throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(readNonWhitespace(aReader));
        int read;
        for (char c = 0; (read = aReader.read()) != -1;)
        {
            c = (char) read;
            if (Character.isWhitespace(c))
            {
                return buffer.toString();
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * Input ending right after the size means the date and name are missing, so this throws. A
     * non-numeric size makes Long.parseLong throw NumberFormatException, which parseEntry also
     * catches.
     */
    private long readSize(StringReader aReader)
        throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(readNonWhitespace(aReader));
        int read;
        while ((read = aReader.read()) != -1)
        {
            char c = (char) read;
            if (Character.isWhitespace(c))
            {
                break;
            }
            buffer.append(c);
        }
        // the size must be followed by further fields
        if (read == -1)
        {
            throw new Exception(strings[9]);
        }
        return Long.parseLong(buffer.toString());
    }

    /**
     * The name starts directly after the single whitespace that readDate's last readWord consumed,
     * so any further leading spaces stay part of the name.
     */
    private String readName(StringReader aReader, boolean allowSpace)
        throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        int read;
        while ((read = aReader.read()) != -1)
        {
            if (allowSpace)
            {
                // stop once the marker starts four characters before the end
                int index = buffer.lastIndexOf(strings[7]);
                if (index != -1 && index == buffer.length() - 4)
                {
                    // the marker is no part of the name; the character read starts the target
                    buffer.setLength(index);
                    // StringReader accepts a negative skip and moves back one character, so the
                    // character just read is read again by the next readName call.
                    aReader.skip(-1);
                    break;
                }
            }
            buffer.append((char) read);
        }
        return buffer.toString();
    }

    /**
     * Calendar.getInstance starts at the present moment. Any field not set here, such as seconds,
     * keeps its current value; so do the hour and minute in the year branch, and the year in the
     * time branch. "Mar 7 14:05" finds the colon at index 2 and sets hour 14 and minute 5.
     */
    private ListingDetails readDate(StringReader aReader)
        throws Exception
    {
        String monthText = readWord(aReader);
        String dayText = readWord(aReader);
        String yearOrTime = readWord(aReader);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, monthIndex(monthText));
        calendar.set(Calendar.DATE, Integer.parseInt(dayText));
        String pattern;
        boolean hasYear = true;
        // 58 is the character code of ':', which marks a time of day as opposed to a year.
        int colon = yearOrTime.indexOf(58);
        if (colon == -1)
        {
            calendar.set(Calendar.YEAR, Integer.parseInt(yearOrTime));
            pattern = strings[8];
        }
        else
        {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(yearOrTime.substring(0, colon)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(yearOrTime.substring(colon + 1)));
            pattern = strings[3];
            hasYear = false;
        }
        return new ListingDetails(this, calendar.getTime(), pattern, hasYear);
    }

    /**
     * An unknown month throws with strings[0] followed by the upper-cased text, and parseEntry
     * then drops the line.
     */
    private int monthIndex(String aMonth)
        throws Exception
    {
        aMonth = aMonth.toUpperCase();
        for (int i = 0; i < monthNames.length; i++)
        {
            if (monthNames[i].equals(aMonth))
            {
                return i;
            }
        }
        throw new Exception(strings[0] + aMonth);
    }

    private boolean isDirectory(String aPermission)
    {
        return aPermission.startsWith("");
    }

    private boolean isLink(String aPermission)
    {
        return aPermission.startsWith("");
    }

    /**
     * Both patterns use Locale.US and apply the same current-year and future-date adjustment; a
     * ParseException from the second pattern reaches the caller.
     */
    public Date parseDate(String text)
        throws ParseException
    {
        Date date = null;
        try
        {
            SimpleDateFormat format = new SimpleDateFormat(strings[2], Locale.US);
            date = format.parse(text);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = Calendar.getInstance().get(Calendar.YEAR);
            calendar.set(Calendar.YEAR, year);
            date = adjustYearIfFuture(calendar.getTime(), calendar, year);
        }
        catch (ParseException e)
        {
            SimpleDateFormat format = new SimpleDateFormat(strings[3], Locale.US);
            date = format.parse(text);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = Calendar.getInstance().get(Calendar.YEAR);
            calendar.set(Calendar.YEAR, year);
            date = adjustYearIfFuture(calendar.getTime(), calendar, year);
        }
        return date;
    }

    public void setLocale(Locale aLocale)
    {
        locale = aLocale;
    }

    /**
     * Only a one-character string has its single character XORed here; longer strings pass through
     * unchanged to fromChars.
     */
    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x7D;
        }
        return chars;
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
                   chars[i] ^= 0x62;
                   break;

               case 1:
                   chars[i] ^= 0x7A;
                   break;

               case 2:
                   chars[i] ^= 0x65;
                   break;

               case 3:
                   chars[i] ^= 2;
                   break;

               default:
                   chars[i] ^= 0x7D;
            }
        }

        return new String(chars).intern();
    }

    private static final String[] strings = {
        fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")),
        fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars("")), fromChars(toChars(""))
    };
}

/*
 * Turns the lines of a text listing into FileInfo entries and turns their date and time text into
 * Date values. parseLines reads lines until end of input, skips blank lines and lines with either
 * of two prefixes, and joins an entry that spans several lines before handing it to parseLine.
 * parseLine walks the entry left to right, slicing off one whitespace-separated field at a time:
 * name, a leading digit run, a size in 512-byte blocks, date, time, group and owner, then
 * permissions. Every pattern and prefix comes from the strings table, which the static initializer
 * fills when the class loads.
 */
package com.elrorio.inet.transfer;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class HeaderParser
  implements HeaderReader
{
  /**
   * Six entries filled by the static initializer: indices 0 and 1 are skipped line prefixes, 2 to
   * 4 are date patterns, and 5 is the directory marker.
   */
  private static final String[] strings;
  private static final int BLOCK_SIZE = 512;
  
  /**
   * Returns null when the entry lacks a date or a time; otherwise it parses both as one string
   * against pattern strings[2].
   */
  public Date parseDate(FileInfo fileInfo, TimeZone timeZone, Locale locale)
    throws ParseException
  {
    Date date = null;
    String dateFormatString = strings[2];
    String d = fileInfo.getDate();
    String t = fileInfo.getTime();
    if (d == null) {
      return null;
    }
    if (t == null) {
      return null;
    }
    // A null locale falls back to Locale.US, so month and day names are read in English.
    SimpleDateFormat simpleDateFormat = locale != null ? new SimpleDateFormat(dateFormatString, locale) : new SimpleDateFormat(dateFormatString, Locale.US);
    // With no zone given, SimpleDateFormat keeps the JVM default time zone.
    if (timeZone != null) {
      simpleDateFormat.setTimeZone(timeZone);
    }
    date = simpleDateFormat.parse(fileInfo.getDate() + " " + fileInfo.getTime());
    return date;
  }
  
  /**
   * Same as the three-argument form with US locale and the default time zone.
   */
  public Date parseDate(FileInfo fileInfo)
    throws ParseException
  {
    return parseDate(fileInfo, null, null);
  }
  
  /**
   * Tries pattern strings[4] first and falls back to strings[3]; a ParseException from the
   * fallback reaches the caller.
   */
  public Date parseDateString(String dateString)
    throws ParseException
  {
    Date parsedDate = null;
    try
    {
      SimpleDateFormat dateFormat = new SimpleDateFormat(strings[4], Locale.US);
      parsedDate = dateFormat.parse(dateString);
    }
    catch (ParseException e)
    {
      SimpleDateFormat dateFormat = new SimpleDateFormat(strings[3], Locale.US);
      parsedDate = dateFormat.parse(dateString);
    }
    return parsedDate;
  }
  
  public Enumeration parseLines(BufferedReader reader)
    throws IOException
  {
    // Entries are kept in reading order, and the result enumerates them in that order.
    Vector fileInfos = new Vector();
    String previousLine = "";
    for (String currentLine = reader.readLine(); currentLine != null; currentLine = reader.readLine())
    {
      if (currentLine.equals("")) {
          continue;
      }
      if (currentLine.startsWith(strings[1])) {
          continue;
      }
      if (currentLine.startsWith(strings[0])) {
          continue;
      }
      if (currentLine.endsWith("")) {
          continue;
      }
      boolean lineComplete = currentLine.endsWith("");
      if (!lineComplete) {
          lineComplete = currentLine.endsWith("");
      }
      StringBuffer headerBuffer;
      FileInfo fileInfo;
      if (!lineComplete)
      {
        // the entry continues on the following lines
        headerBuffer = new StringBuffer(currentLine);
        String nextLine = null;
        while ((nextLine = reader.readLine()) != null)
        {
          // Continuation lines are appended with no separator between them, and end of input also
          // ends the join.
          headerBuffer.append(nextLine);
          if (nextLine.endsWith("")) {
              break;
          }
        }
        fileInfo = parseLine(headerBuffer.toString());
      }
      else
      {
        fileInfo = parseLine(currentLine);
      }
      // Lines that parseLine rejects return null and are dropped rather than stored.
      if (fileInfo != null) {
          fileInfos.addElement(fileInfo);
      }
    }
    return fileInfos.elements();
  }
  
  private FileInfo parseLine(String line)
  {
    FileInfo fileInfo = null;
    String blankBlocksString = "";
    String szString = "";
    String dateString = "";
    String timeString = "";
    String dayString = "";
    String fileNameString = "";
    String permissionsString = "";
    String parseBuffer = null;
    boolean directory = false;
    int i = 0;
    int separatorIndex = line.indexOf("");
    if (separatorIndex == -1) {
        return null;
    }
    try
    {
      String tempName = line.substring(0, separatorIndex);
      
      // The entry is marked a directory when its trimmed name ends with the marker, and the name
      // is then cut at the marker's first occurrence.
      if (tempName.trim().endsWith(strings[5]))
      {
        directory = true;
        tempName = tempName.substring(0, tempName.indexOf(strings[5]));
      }
      fileInfo = new FileInfo(tempName, line, this);
      fileInfo.setDirectory(directory);
    }
    catch (Exception e) {}
    try
    {
      parseBuffer = line.substring(separatorIndex + 1);
      // Collects the leading digit run. i ends up just past the first non-digit, so in "12 8/16" i
      // is 3.
      for (int k = 0; k < parseBuffer.length(); k++)
      {
        char c = parseBuffer.charAt(k);
        if (Character.isDigit(c))
        {
          blankBlocksString = blankBlocksString + c;
        }
        else
        {
          i = k + 1;
          break;
        }
      }
      // i is still 0 only when the loop never met a non-digit, which means the buffer is empty or
      // all digits.
      if (i == 0) {
          i = parseBuffer.length() - 1;
      }
    }
    catch (Exception e) {}
    finally
    {
      parseBuffer = parseBuffer.substring(i);
    }
    int j = 0;
    // digits before a '/' form the size in blocks
    boolean slashSeen = false;
    // Before a '/', only digits count and whitespace ends the field once a digit has been seen.
    // After the '/', the next whitespace ends it. In " 8/16 " the digits are "8" and j stops at
    // the final space.
    for (int k = 0; k < parseBuffer.length(); k++)
    {
      char c = parseBuffer.charAt(k);
      if (!slashSeen)
      {
        if (c == '/')
        {
          slashSeen = true;
        }
        else if (Character.isWhitespace(c))
        {
          if (szString.length() > 0)
          {
            j = k;
            break;
          }
        }
        else if (Character.isDigit(c))
        {
          szString = szString + c;
        }
      }
      else if (Character.isWhitespace(c))
      {
        j = k;
        break;
      }
    }
    try
    {
      // The block count becomes bytes: "8" gives 512 × 8 = 4096. The product is done in long, but
      // the count itself must fit in an int.
      long size = 512L * Integer.parseInt(szString);
      fileInfo.setSize(Long.toString(size));
    }
    catch (Exception e)
    {
      // When no digits were found or the count overflows int, the entry is returned with only its
      // name, directory flag and raw line set.
      return fileInfo;
    }
    // The buffer now starts at the whitespace that ended the size field, so the next loop skips
    // that whitespace before collecting.
    parseBuffer = parseBuffer.substring(j);
    j = 0;
    // Reads the date field: leading whitespace is skipped, and the field ends at the next
    // whitespace, whose index is kept in j.
    for (int k = 0; k < parseBuffer.length(); k++)
    {
      char c = parseBuffer.charAt(k);
      if (Character.isWhitespace(c))
      {
        if (dateString.length() > 0)
        {
          j = k;
          break;
        }
      }
      else
      {
        dateString = dateString + c;
      }
    }
    fileInfo.setDate(dateString);
    parseBuffer = parseBuffer.substring(j);
    j = 0;
    try
    {
      // The time field is read the same way as the date field, from where the date ended.
      for (int k = 0; k < parseBuffer.length(); k++)
      {
        char c = parseBuffer.charAt(k);
        if (Character.isWhitespace(c))
        {
          if (timeString.length() > 0)
          {
            j = k;
            break;
          }
        }
        else
        {
          timeString = timeString + c;
        }
      }
      fileInfo.setTime(timeString);
    }
    catch (Exception e) {}
    finally
    {
      parseBuffer = parseBuffer.substring(j);
      j = 0;
    }
    try
    {
      String ownerString = "";
      // Collects the next non-whitespace field, which holds the group and owner.
      for (int k = 0; k < parseBuffer.length(); k++)
      {
        char c = parseBuffer.charAt(k);
        if (Character.isWhitespace(c))
        {
          if (ownerString.length() > 0)
          {
            j = k;
            break;
          }
        }
        else
        {
          ownerString = ownerString + c;
        }
      }
      // strip the enclosing characters and split into group and owner
      String inner = ownerString.substring(1, ownerString.length() - 1);
      String group = inner.substring(0, inner.indexOf(""));
      String owner = inner.substring(inner.indexOf("") + 1);
      fileInfo.setGroup(group);
      fileInfo.setOwner(owner);
    }
    catch (Exception e) {}
    finally
    {
      // The buffer advances even when splitting failed, so permissions are still read from the
      // field that follows.
      parseBuffer = parseBuffer.substring(j);
      j = 0;
    }
    try
    {
      // Permissions are the last field taken, and anything after it is ignored.
      for (int k = 0; k < parseBuffer.length(); k++)
      {
        char c = parseBuffer.charAt(k);
        if (Character.isWhitespace(c))
        {
          if (permissionsString.length() > 0)
          {
            j = k;
            break;
          }
        }
        else
        {
          permissionsString = permissionsString + c;
        }
      }
      fileInfo.setPermissions(permissionsString);
    }
    catch (Exception e) {}
    finally
    {
      parseBuffer = parseBuffer.substring(j);
    }
    return fileInfo;
  }
  
  /**
   * Each table entry is built by XORing every character with the five-character key at position
   * index mod 5, then interning the result.
   */
  static
  {
    // decode the string table
    char[] chars1 = "".toCharArray();
    for (int m = 0; m < chars1.length; m++)
    {
      chars1[m] = ((char)(chars1[m] ^ "\",+jW".charAt(m % 5)));
    }
    String str1 = new String(chars1).intern();
    char[] chars2 = "".toCharArray();
    for (int m2 = 0; m2 < chars2.length; m2++)
    {
      chars2[m2] = ((char)(chars2[m2] ^ "\",+jW".charAt(m2 % 5)));
    }
    String str2 = new String(chars2).intern();
    char[] chars3 = "".toCharArray();
    for (int m3 = 0; m3 < chars3.length; m3++)
    {
      chars3[m3] = ((char)(chars3[m3] ^ "\",+jW".charAt(m3 % 5)));
    }
    String str3 = new String(chars3).intern();
    char[] chars4 = "".toCharArray();
    for (int m4 = 0; m4 < chars4.length; m4++)
    {
      chars4[m4] = ((char)(chars4[m4] ^ "\",+jW".charAt(m4 % 5)));
    }
    String str4 = new String(chars4).intern();
    char[] chars5 = "".toCharArray();
    for (int m5 = 0; m5 < chars5.length; m5++)
    {
      chars5[m5] = ((char)(chars5[m5] ^ "\",+jW".charAt(m5 % 5)));
    }
    String str5 = new String(chars5).intern();
    char[] chars6 = "".toCharArray();
    for (int m6 = 0; m6 < chars6.length; m6++)
    {
      chars6[m6] = ((char)(chars6[m6] ^ "\",+jW".charAt(m6 % 5)));
    }
    String str6 = new String(chars6).intern();
    // The order here sets the indices that the parsing methods use.
    strings = new String[] { str1, str2, str3, str4, str5, str6 };
  }
}

/*
 * Turns listing lines into FileInfo records by trimming each line, parsing it with a shared
 * CookieCodec and copying the Cookie's name, size, link status, permissions and modification time
 * into the record. Permissions become a type letter plus one of four decoded suffixes. Dates are
 * stored as separate date and time strings, and parseDate can later rebuild a Date from them with
 * the full pattern. parseLines sends every line a reader yields through parseLine.
 */
package com.elrorio.inet.transfer;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class ListingParser implements HeaderReader {

    /**
     * One codec instance serves every parser and every call to parseLine.
     */
    private static final CookieCodec dateFormats;
    private static final String directoryFlag;
    private static final String linkFlag;
    private static final String separator;
    private static final String noPermission;
    private static final String shortDatePattern;
    private static final String timePattern;
    private static final String fullDatePattern;
    private static final String strings;

    static
    {
        strings = decode("");
        linkFlag = decode("");
        separator = decode("");
        noPermission = decode("");
        fullDatePattern = decode("");
        directoryFlag = decode("");
        timePattern = decode("");
        shortDatePattern = decode("");
        dateFormats = new CookieCodec();
    }

    /**
     * Reverses the XOR masking applied to a string constant.
     */
    private static String decode(String value) {
        // Each character is XORed with a key taken from a five-step cycle by index mod 5; for
        // example, index 3 uses 106.
        char[] chars = value.toCharArray();
        for(int i = 0; i < chars.length; i++){
            int key;
            switch(i % 5){
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public FileInfo parseLine(String line) {
        FileInfo info;
        line = line.trim();
        Cookie cookie = dateFormats.parse2(line);
        // The record keeps the trimmed raw line and this parser alongside the parsed name.
        info = new FileInfo(cookie.getName(), line, this);
        // With Node.flag at zero, each step runs once and the loop exits after the date step or
        // when no modification time is present; a nonzero flag ends it at the first check.
        do{
          if(cookie.getSize() != null){
              info.setSize(cookie.getSize().toString());
              if(Node.flag != 0){
                  break;
              }
          }

          // An entry counts as a link when its type value contains the decoded marker held in
          // strings.
          if(cookie.getType() != null && cookie.getType().getValue().indexOf(strings) != -1){
              info.setLink(true);
              if(Node.flag != 0){
                  break;
              }
          }

          if(cookie.getFlags() != null){
              info.setPermissions(buildFlags(cookie));
              if(Node.flag != 0){
                  break;
              }
          }

          Date date = cookie.getModified();
          if(Node.flag != 0){
              break;
          }

          if(date == null){
              break;
          }

          date = cookie.getModified();
          // A fresh SimpleDateFormat is built each time because instances carry mutable state and
          // must not be shared across threads.
          info.setDate((new SimpleDateFormat(shortDatePattern)).format(date));
          info.setTime((new SimpleDateFormat(timePattern)).format(date));
          if(Node.flag == 0){
              break;
          }
        } while(Node.flag == 0);
        return info;
    }

    public Enumeration parseLines(BufferedReader reader) throws IOException {
        String line;
        Vector result = new Vector();
        // Every line reaches parseLine, blank ones included, and an empty reader yields an empty
        // enumeration.
        while((line = reader.readLine()) != null){
            result.add(parseLine(line));
            if(Node.flag != 0){
                break;
            }
        }
        return result.elements();
    }

    /**
     * Builds a permission string from the entry type and its permission facts.
     */
    private String buildFlags(Cookie cookie) {
        CookieFlags flags = cookie.getFlags();
        StringBuffer str = new StringBuffer();
        boolean readable;
        boolean writable;
        // For example, a plain file whose flags allow reading but not appending gets 'c' followed
        // by the readable-only suffix stored in directoryFlag.
        if(isDirectory(cookie)){
            str.append('d');
            readable = flags.canEnter() && flags.canList();
            writable = flags.canEnter() && flags.canMakeDirectory() && flags.canCreate() && flags.canPurge() && flags.canDelete();
        }else{
            str.append('c');
            readable = flags.canRead();
            writable = flags.canWrite() && flags.canAppend() && flags.canDelete() && flags.canRename();
        }

        if(readable && writable){
            str.append(separator);
        }else if(readable){
            str.append(directoryFlag);
        }else if(writable){
            str.append(linkFlag);
        }else{
            str.append(noPermission);
        }
        return str.toString();
    }

    private boolean isDirectory(Cookie cookie) {
        SameSite type = cookie.getType();
        // Types are compared by reference against the three directory kinds, so a null type is
        // treated as a file.
        if(SameSite.DIRECTORY == type){
            return true;
        }

        if(SameSite.CURRENT_DIRECTORY == type){
            return true;
        }

        return SameSite.PARENT_DIRECTORY == type;
    }

    public Date parseDate(String date) {
        try{
          // Text that does not parse yields null instead of an exception.
          return (new SimpleDateFormat(fullDatePattern)).parse(date);
        }catch(ParseException exception){
          return null;
        }
    }

    public Date parseDate(FileInfo info) throws ParseException {
        try{
          // Date and time are joined with one space, so the full pattern must accept that combined
          // form; a null date becomes the text null through String.valueOf.
          return (new SimpleDateFormat(fullDatePattern)).parse((new StringBuilder(String.valueOf(info.getDate()))).append(" ").append(info.getTime()).toString());
        }catch(ParseException exception){
          return null;
        }
    }
}

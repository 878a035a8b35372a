/*
 * Keeps one static list of files for deletion, shared by all callers. register and unregister add
 * or remove entries, and clearAll forgets them without touching disk. deleteAll deletes each
 * listed file that still exists and prints a line for each success.
 */
package com.elrorio.ftpapplet;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class TempFileRegistry
{
  /**
   * Duplicates are allowed, and remove drops only the first matching entry.
   */
  private static Vector<File> pendingDeletes = new Vector();
  
  public static void register(File file)
  {
    pendingDeletes.add(file);
  }
  
  public static void unregister(File file)
  {
    pendingDeletes.remove(file);
  }
  
  public static void clearAll()
  {
    pendingDeletes.clear();
  }
  
  /**
   * Entries stay in the list after deletion, so a later call checks them again. Missing files are
   * skipped and failed deletes are silent.
   */
  public static void deleteAll()
  {
    Iterator iterator = pendingDeletes.iterator();
    while (iterator.hasNext())
    {
      File file = (File)iterator.next();
      if (file.exists())
      {
        String path = file.getAbsolutePath();
        if (file.delete())
        {
          System.out.println(strings[1] + path + strings[0]);
        }
      }
    }
  }
  
  private static final String[] strings = (new String[2]);
  
  static
  {
    initStrings();
  }
  
  private static void initStrings()
  {
    strings[0] = decode("".toCharArray()).intern();
    strings[1] = decode("".toCharArray()).intern();
  }
  
  // XOR-decodes an encoded string literal in place
  private static String decode(char[] chars)
  {
    int i = chars.length;
    for (int j = 0; j < i; j++)
    {
      chars[j] = 
        ((char)(chars[j] ^ "e\u001A6)6".charAt(j % 5)));
    }
    return new String(chars);
  }
}

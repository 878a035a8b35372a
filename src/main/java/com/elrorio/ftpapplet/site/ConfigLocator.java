/*
 * Resolves a settings file named by fileName inside a base directory that comes from system
 * properties; getConfigFile is the only public entry and calls getBaseDirectory first.
 */
package com.elrorio.ftpapplet.site;

import java.io.File;

public class ConfigLocator {
   private static final String[] strings = new String[]{decode(
            prepare("")),
            decode(prepare(""))};
   public static String fileName = decode(prepare(""));

   public static File getConfigFile() {
      String baseDir = getBaseDirectory();
      File file = new File(new File(baseDir), fileName);
      return file;
   }

   private static String getBaseDirectory() {
      String baseDir = System.getProperty("user.home");
      // The fallback to the property named by strings[0] is used only when SiteProfile.guardCount
      // is zero and user.home is null or empty.
      if (SiteProfile.guardCount == 0) {
         if (baseDir == null || baseDir.equals("")) {
            baseDir = System.getProperty(strings[0]);
         }
      }

      return baseDir;
   }

   /**
    * Only a one-character array has its character XORed with 25; any other length passes through
    * unchanged.
    */
   private static char[] prepare(String value) {
      char[] chars = value.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 25;
      }

      return chars;
   }

   // Reverses the XOR obfuscation applied to the constant strings.
   private static String decode(char[] chars) {
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         char key;
         switch(i % 5) {
         case 0:
            key = 2;
            break;
         case 1:
            key = 112;
            break;
         case 2:
            key = 42;
            break;
         case 3:
            key = 41;
            break;
         default:
            key = 25;
         }

         // The key cycles by index modulo 5, so index 0 uses 2 and index 6 uses 112 (6 % 5 = 1);
         // applying it twice restores the input.
         chars[i] = (char)(chars[i] ^ key);
      }

      return (new String(chars)).intern();
   }
}

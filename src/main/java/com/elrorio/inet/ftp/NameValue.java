package com.elrorio.inet.ftp;

/** A form field: a name and its value. */
public class NameValue {
   private final String name;
   private final String value;

   public NameValue(String name, String value) {
      this.name = name;
      this.value = value;
   }

   public String getName() {
      return name;
   }

   public String getValue() {
      return value;
   }
}

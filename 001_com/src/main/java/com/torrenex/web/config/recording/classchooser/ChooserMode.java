/*
 * Names what the chooser picks. toString gives the display label, and getValue gives the lowercase
 * word used in menu text.
 */
package com.torrenex.web.config.recording.classchooser;

public enum ChooserMode
{
   /**
    * TRANSACTION_CLASSES and ALL_CLASSES share the same label and value; ClassChooserSupport tells
    * them apart only when it builds their sources.
    */
   PACKAGES("Packages", "packages"), TRANSACTION_CLASSES("Classes", "classes"), ALL_CLASSES("Classes", "classes");

   private String label;

   private String value;

   private ChooserMode(String label, String value)
   {
      this.label = label;
      this.value = value;
   }

   public String getValue()
   {
      return value;
   }

   @Override
   public String toString()
   {
      return label;
   }
}

/*
 * Unchecked exception for failed value conversions, carrying a message, a cause, or both.
 */
package com.zendeno.mbean;

public class ConversionException extends RuntimeException {
   public ConversionException(String message) {
      super(message);
   }

   public ConversionException(Throwable cause) {
      super(cause);
   }

   public ConversionException(String message, Exception cause) {
      super(message, cause);
   }
}

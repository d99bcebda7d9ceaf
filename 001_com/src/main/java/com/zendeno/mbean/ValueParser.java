package com.zendeno.mbean;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Converts values to or from array elements.
 */
public class ValueParser {
   /**
    * Marker for an empty string element, since an empty element stands for null.
    */
   public static final String NULL_MARKER = new String(new char[] { '\0' });

   private static final char SEPARATOR = ';';

   private ValueParser() {
   }

   public static Object[] parseArray(String text, Class<?> valueClass, boolean allowNull)
         throws ConversionException {
      if (text == null) {
         return null;
      }
      if (text.trim().length() == 0) {
         return new Object[0];
      }
      List<Object> values = new ArrayList<Object>();
      for (String token : splitValues(text, valueClass)) {
         try {
            values.add(convertValue(token, valueClass, allowNull));
         } catch (NumberFormatException e) {
            throw new ConversionException("Could not convert \"" + token +
                  "\" to " + valueClass.getName());
         }
      }
      return values.toArray();
   }

   private static List<String> splitValues(String text, Class<?> componentClass) {
      List<String> tokens = new ArrayList<String>();
      int start = 0;
      int lastIndex = text.length() - 1;
      boolean quoted = false;
      for (int i = 0; i < text.length(); i++) {
         if (text.charAt(i) == '"') {
            quoted = !quoted;
         }
         if (i == lastIndex) {
            String lastValue = text.substring(start, lastIndex -
                  (text.charAt(lastIndex) == SEPARATOR ? 1 : 0) + 1);
            tokens.add(unquote(lastValue, componentClass));
         } else if (text.charAt(i) == SEPARATOR && !quoted) {
            tokens.add(unquote(text.substring(start, i), componentClass));
            start = i + 1;
         }
      }
      return tokens;
   }

   /**
    * Removes quotes and unmasks quoting symbols of quoted strings.
    *
    * @param value the item to unquote.
    * @param valueClass trimmed unless {@link String}.
    * @return the unquoted value.
    */
   private static String unquote(String value, Class<?> valueClass) {
      String trimmed = value.trim();
      if (valueClass == String.class && trimmed.equals("\"\"")) {
         return NULL_MARKER;
      }
      if (trimmed.startsWith("\"")) {
         trimmed = trimmed.substring(1);
      }
      if (trimmed.endsWith("\"")) {
         trimmed = trimmed.substring(0, trimmed.length() - 1);
      }
      trimmed = trimmed.replace("\"\"", "\"");
      if (valueClass != String.class) {
         trimmed = trimmed.trim();
      }
      return trimmed;
   }

   public static String join(Object[] value) throws ConversionException {
      if (value == null) {
         return null;
      }
      if (value.length == 0) {
         return "";
      }
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < value.length; i++) {
         Object item = value[i];
         if (i > 0) {
            text.append(SEPARATOR);
         }
         if (item == null) {
            if (i == value.length - 1) {
               text.append(SEPARATOR); // disambiguate separator after trailing null element
            }
            continue;
         }
         String token = item.toString();
         boolean needsQuoting = token.trim().length() == 0 ||
               token.trim().length() != token.length() ||
               token.indexOf(SEPARATOR) > -1;
         if (needsQuoting) {
            text.append('"');
         }
         text.append(token.replace("\"", "\"\"")); // mask internal quotes
         if (needsQuoting) {
            text.append('"');
         }
      }
      return text.toString();
   }

   private static Object convertValue(String item, Class<?> valueClass, boolean allowNull)
         throws ConversionException {
      if (item.length() == 0) {
         if (allowNull) {
            return null;
         } else {
            throw new ConversionException("Null values not allowed for primitive arrays");
         }
      } else if (valueClass == Boolean.class) {
         return Boolean.parseBoolean(item);
      } else if (valueClass == Byte.class) {
         return Byte.parseByte(item);
      } else if (valueClass == Character.class) {
         if (item.length() == 0) {
            return '\u0000';
         }
         return item.charAt(0);
      } else if (valueClass == Short.class) {
         return Short.parseShort(item);
      } else if (valueClass == Integer.class) {
         return Integer.parseInt(item);
      } else if (valueClass == Long.class) {
         return Long.parseLong(item);
      } else if (valueClass == Float.class) {
         return Float.parseFloat(item);
      } else if (valueClass == Double.class) {
         return Double.parseDouble(item);
      } else if (valueClass == BigInteger.class) {
         return new BigInteger(item);
      } else if (valueClass == BigDecimal.class) {
         return new BigDecimal(item);
      } else if (valueClass == ObjectName.class) {
         try {
            return new ObjectName(item);
         } catch (MalformedObjectNameException e) {
            throw new ConversionException(e.getMessage());
         }
      } else if (valueClass == String.class) {
         if (item.equals(NULL_MARKER)) {
            return "";
         }
      }
      return item;
   }
}

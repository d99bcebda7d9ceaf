package com.torrenex.data.config.triggers.actions;

import com.install4j.runtime.beans.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the "key=value" lines of webhook headers and form data.
 */
public class KeyValuePairHelper
{
  public static boolean isKeyValuePairs(String text)
  {
    for (String line : lines(text)) {
      if (line.indexOf('=') <= 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Blank lines are skipped; a line without "=" is a key with an empty value.
   */
  public static List<KeyValuePair> parseKeyValuePairs(String text)
  {
    List<KeyValuePair> pairs = new ArrayList<>();
    for (String line : lines(text)) {
      int index = line.indexOf('=');
      if (index < 0) {
        pairs.add(new KeyValuePair(line, ""));
      } else {
        pairs.add(new KeyValuePair(line.substring(0, index).trim(), line.substring(index + 1).trim()));
      }
    }
    return pairs;
  }

  private static List<String> lines(String text)
  {
    List<String> lines = new ArrayList<>();
    if (text != null) {
      for (String line : text.split("\\r?\\n")) {
        if (!line.trim().isEmpty()) {
          lines.add(line.trim());
        }
      }
    }
    return lines;
  }
}

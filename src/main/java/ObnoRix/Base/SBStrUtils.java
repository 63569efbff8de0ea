/*
 * String helpers that use one-based positions. stringSubstring("abcdef", 2, 3) gives "bcd", and
 * the count is clamped at the end of the string, so ("abc", 2, 10) gives "bc". stringIndexOf
 * returns 0 when the character is absent.
 */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class SBStrUtils {
  public static String utf8ToStr(byte[] value) {
    return new String(value, StandardCharsets.UTF_8);
  }

  public static String stringSubstring(String s, int start) {
    return s.substring(start - 1);
  }

  public static String stringSubstring(String s, int start, int count) {
    return s.substring(start - 1, Math.min(s.length(), start - 1 + count));
  }

  public static int stringIndexOf(String s, char c) {
    return s.indexOf(c) + 1;
  }

  public static String stringTrim(String s) {
    return s.trim();
  }

  public static String stringToUpper(String s) {
    return s.toUpperCase(Locale.ROOT);
  }
}

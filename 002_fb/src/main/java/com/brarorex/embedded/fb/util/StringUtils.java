package com.brarorex.embedded.fb.util;

import java.util.regex.Pattern;

/**
 * Utility functions for manipulating strings.
 */
public class StringUtils {
  private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
  private static final Pattern NON_ASCII = Pattern.compile("[^\\x20-\\x7f]");

  /**
   * Returns true if the string is null or whitespace, otherwise false.
   *
   * @param str the string to evaluate, may be null
   * @return true if the string is null or whitespace, otherwise false
   */
  public static boolean isEmpty(String str) {
    return str == null || str.trim().length() == 0;
  }

  /**
   * Returns the default value if str is empty, otherwise return str.
   *
   * @param str the first string, may be null
   * @param def the second string, may be null
   * @return str if not empty, otherwise def
   */
  public static String defaultIfEmpty(String str, String def) {
    return isEmpty(str) ? def : str;
  }

  /**
   * Left pad a string with a specified character up to a minimum width.
   *
   * @param s the string to pad, may be null
   * @param minimumWidth the minimum width required for the pad to be applied
   * @param pad the pad character to be applied
   * @return the padded string, or the original string if equal to or longer then minimumWidth
   */
  public static String leftPad(String s, int minimumWidth, char pad) {
    String padded = String.format("%" + minimumWidth + "s", s);
    return padded.substring(0, padded.length() - String.valueOf(s).length()).replace(' ', pad) + s;
  }

  /**
   * Formats the decimal number to have a minimum number of digits, left pad with 0s if necessary.
   *
   * @param val the number to pad
   * @param minDigits the minimum number of digits, N.B. minus '-' sign is a digit
   * @return a zero padded string
   */
  public static String padInt(int val, int minDigits) {
    return leftPad(String.valueOf(val), minDigits, '0');
  }

  /**
   * Formats the decimal number to have a minimum number of digits, left pad with 0s if necessary.
   *
   * @param val the number to pad
   * @param minDigits the minimum number of digits, N.B. minus '-' sign is a digit
   * @return a zero padded string
   */
  public static String padLong(long val, int minDigits) {
    return leftPad(String.valueOf(val), minDigits, '0');
  }

  /**
   * Remove any non-ASCII characters from a string.
   *
   * @param s the string to trim, may be null
   * @return the trimmed string, or null if s is null
   */
  public static String trimNonAscii(String s) {
    if (s == null) {
      return null;
    }
    return NON_ASCII.matcher(s).replaceAll("");
  }

  /**
   * Converts bytes to a normalized hex string.
   *
   * @param bytes the byte array, never null
   * @param byteSeparator the character to separate hex bytes, N.B. each byte takes 2 characters
   *      for hex plus 1 separator between bytes
   * @return a normalized hex string
   */
  public static String bytesToHex(byte[] bytes, char byteSeparator) {
    char[] hexChars = new char[bytes.length * 3];
    for (int i = 0; i < bytes.length; i++) {
      int v = bytes[i] & 0xFF;
      hexChars[i * 3] = HEX_CHARS[v >>> 4];
      hexChars[i * 3 + 1] = HEX_CHARS[v & 0x0F];
      hexChars[i * 3 + 2] = (i < (bytes.length - 1)) ? byteSeparator : ' ';
    }
    return new String(hexChars).trim();
  }
}

/*
 * Maps hash names to numeric IDs and converts text between UTF-16 chunks and UTF-8. Encoding
 * numbers index CHARSETS: 0 is UTF-16LE, 1 is UTF-16BE and 2 is UTF-8.
 */
package ObnoRix.PGP;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class SBPGPUtils {
  static final Charset[] CHARSETS = {StandardCharsets.UTF_16LE, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

  /**
   * The IDs match the indices of TElHashFunction's NAMES. Any other name, including the hyphenated
   * "SHA-256", gives -1.
   */
  public static int str2HashAlg(String name) {
    switch (name) {
      case "MD5": return 1;
      case "SHA1": return 2;
      case "SHA256": return 8;
      case "SHA384": return 9;
      case "SHA512": return 10;
      case "SHA224": return 11;
      default: return -1;
    }
  }

  public static int bytesInEncoding(int encoding) {
    return encoding == 2 ? 1 : 2;
  }

  public static void unicodeMessageToUtf8(int encoding, byte[] src, int srcIndex, int[] srcSize, byte[] dst, int dstIndex, int[] dstSize) {
    int size = srcSize[0] & ~1;
    // Holds back a final code unit whose high byte marks a high surrogate, so a pair split across
    // chunks is decoded only once both halves are present. The term encoding ^ 1 selects the high
    // byte: offset 1 for little-endian, 0 for big-endian. For example, srcSize 7 becomes 6, or 4
    // if bytes 4-5 hold a high surrogate.
    if (size > 0 && (src[srcIndex + size - 2 + (encoding ^ 1)] & 0xfc) == 0xd8) {
      size -= 2;
    }
    byte[] utf8 = new String(src, srcIndex, size, CHARSETS[encoding]).getBytes(StandardCharsets.UTF_8);
    // If the result does not fit, nothing is copied, but dstSize still reports the length that is
    // needed.
    if (utf8.length <= dstSize[0]) {
      System.arraycopy(utf8, 0, dst, dstIndex, utf8.length);
    }
    srcSize[0] = size;
    dstSize[0] = utf8.length;
  }

  public static int sizeOfMessageInEncoding(int encoding, byte[] utf8, int index, int count) {
    // For UTF-16 it counts two bytes per Java char, so "€" is 3 bytes in UTF-8 but 2 here.
    return encoding == 2 ? count : new String(utf8, index, count, StandardCharsets.UTF_8).length() * 2;
  }
}

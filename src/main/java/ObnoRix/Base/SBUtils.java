/*
 * Array, string and ownership helpers. The release and freeAndNil methods take a one-element
 * holder so that they can clear the caller's own reference.
 */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.freepascal.rtl.TObject;

public class SBUtils {
  public static void sbMove(byte[] src, int srcIndex, byte[] dst, int dstIndex, int count) {
    // A count of zero or less copies nothing, so arraycopy never sees a negative length.
    if (count > 0) {
      System.arraycopy(src, srcIndex, dst, dstIndex, count);
    }
  }

  public static int min(int a, int b) {
    return Math.min(a, b);
  }

  public static boolean compareMem(byte[] a, int aIndex, byte[] b, int bIndex, int count) {
    // Returns false instead of throwing when either range runs past the end of its array; for
    // example, aIndex 4 with count 3 on a 6-byte array gives false.
    return aIndex + count <= a.length && bIndex + count <= b.length
      && Arrays.equals(a, aIndex, aIndex + count, b, bIndex, bIndex + count);
  }

  public static int constLength(byte[] value) {
    return value.length;
  }

  public static byte[] bytesOfString(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static void releaseArray(byte[][] holder) {
    holder[0] = null;
  }

  public static void releaseArrays(byte[][]... holders) {
    for (byte[][] holder : holders) {
      releaseArray(holder);
    }
  }

  public static void releaseString(String[] holder) {
    holder[0] = null;
  }

  public static void freeAndNil(Object[] holder) {
    // Free is called only for TObject values, but the slot is cleared in every case.
    if (holder[0] instanceof TObject) {
      ((TObject) holder[0]).Free();
    }
    holder[0] = null;
  }

  // true: the exception passes through unchanged; a RuntimeException is the caller's to translate
  public static boolean defaultExceptionHandler(Throwable e) {
    return !(e instanceof RuntimeException);
  }
}

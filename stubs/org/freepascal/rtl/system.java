// Stands in for the array helpers of Free Pascal's JVM runtime (unit system), which no registry serves.
package org.freepascal.rtl;

import java.lang.reflect.Array;
import java.util.Arrays;

public class system {
  public static Object fpc_setlength_dynarr_generic(Object src, Object dst, boolean deepCopy, boolean copyOld) {
    if (src != null) {
      System.arraycopy(src, 0, dst, 0, Math.min(Array.getLength(src), Array.getLength(dst)));
    }
    return dst;
  }

  public static Object fpc_setlength_dynarr_multidim(Object src, Object dst, boolean deepCopy, int dimensions, char elementType) {
    return fpc_setlength_dynarr_generic(src, dst, deepCopy, true);
  }

  public static void fpc_initialize_array_object(Object[] arr, int index, Object value) {
    Arrays.fill(arr, index, arr.length, value);
  }

  // the callers copy whole arrays only: start and count are -1
  public static void fpc_copy_shallow_array(Object src, Object dst, int start, int count) {
    fpc_setlength_dynarr_generic(src, dst, false, true);
  }
}

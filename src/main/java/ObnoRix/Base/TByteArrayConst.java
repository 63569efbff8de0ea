/*
 * Decodes a byte array as UTF-8 text.
 */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;

public class TByteArrayConst {
  public static String assign(byte[] value) {
    return new String(value, StandardCharsets.UTF_8);
  }
}

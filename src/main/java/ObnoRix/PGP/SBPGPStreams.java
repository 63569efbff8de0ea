/*
 * UTF-8 bytes of the "Hash:" prefix, for matching header lines at the byte level.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

public class SBPGPStreams {
  public static final byte[] HASHLINE = SBUtils.bytesOfString("Hash:");
}

/*
 * UTF-8 bytes of the clear-signed message header line, for comparisons at the byte level.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

public class SBPGPConstants {
  public static final byte[] CLEARTEXT_ID = SBUtils.bytesOfString("-----BEGIN PGP SIGNED MESSAGE-----");
}

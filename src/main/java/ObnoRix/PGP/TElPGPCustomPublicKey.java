/*
 * A public key parsed from a key packet body that can check a signature against a running hash.
 * loadFromBody derives the key ID and, for algorithm 1 or 3, reads the modulus and then the
 * exponent as MPIs from offset 6. verify appends the signature's hashed part and trailer to the
 * hash, wraps the digest in a DER structure with 0xFF padding, and compares the result with the
 * signature value raised to the exponent modulo the modulus.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TElHashFunction;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

public class TElPGPCustomPublicKey extends TElPGPEntity {
  static final String[] DIGEST_OIDS = {null, "2a864886f70d0205", "2b0e03021a", null, null, null, null, null,
    "608648016503040201", "608648016503040202", "608648016503040203", "608648016503040204"};
  byte[] FKeyID;
  BigInteger FModulus;
  BigInteger FExponent;

  @Override
  void loadFromBody(byte[] body) {
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      // The SHA-1 fingerprint covers a 0x99 byte and the two-byte body length before the body
      // itself. The key ID is the last 8 of its 20 bytes.
      sha1.update(new byte[] {(byte) 0x99, (byte) (body.length >> 8), (byte) body.length});
      byte[] fingerprint = sha1.digest(body);
      FKeyID = Arrays.copyOfRange(fingerprint, 12, 20);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    int algorithm = body[5] & 0xff;
    // Any other algorithm leaves FModulus null, and verify then returns false without touching the
    // hash.
    if (algorithm == 1 || algorithm == 3) {
      int[] index = {6};
      FModulus = readMPI(body, index);
      FExponent = readMPI(body, index);
    }
  }

  public byte[] getKeyID() {
    return FKeyID;
  }

  public boolean verify(TElHashFunction hashFunction, TElPGPSignature signature) {
    TElPGPSignatureEntity sig = signature.FEntity;
    if (FModulus == null || sig.FPublicKeyAlgorithm != 1 && sig.FPublicKeyAlgorithm != 3) {
      return false;
    }
    int n = sig.FHashedPart.length;
    hashFunction.update(sig.FHashedPart, 0, n);
    // The trailer is the bytes 4 and 0xFF, followed by the hashed part's length as four big-endian
    // bytes.
    hashFunction.update(new byte[] {4, -1, (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n}, 0, 6);
    // finish resets the hash that was passed in, so a caller that needs the running state must
    // pass a clone.
    byte[] digest = hashFunction.finish();
    String oid = DIGEST_OIDS[hashFunction.getAlgorithm()];
    int oidSize = oid.length() / 2;
    // Example: a 9-byte entry with a 32-byte digest gives inner and outer lengths of 13 and 49,
    // and 51 bytes in total.
    String digestInfo = String.format("30%02x30%02x06%02x%s050004%02x%s", oidSize + digest.length + 8, oidSize + 4,
      oidSize, oid, digest.length, HexFormat.of().formatHex(digest));
    // With a 2048-bit modulus and that 51-byte structure, 256 - 3 - 51 = 202 bytes of 0xFF. The
    // leading zero byte disappears in BigInteger, which is why the expected value starts with 01.
    int padding = (FModulus.bitLength() + 7) / 8 - 3 - digestInfo.length() / 2;
    return padding >= 8 && sig.FSignatureMPI.compareTo(FModulus) < 0
      && sig.FSignatureMPI.modPow(FExponent, FModulus).equals(new BigInteger("1" + "ff".repeat(padding) + "00" + digestInfo, 16));
  }
}

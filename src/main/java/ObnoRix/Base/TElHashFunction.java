/*
 * Wraps a JDK MessageDigest chosen by a numeric algorithm ID, which indexes NAMES: 1 gives MD5 and
 * 8 gives SHA-256. An ID whose name the JDK rejects becomes an IllegalArgumentException. finish
 * returns the digest and resets the wrapped digest.
 */
package ObnoRix.Base;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TElHashFunction implements Cloneable {
  static final String[] NAMES = {null, "MD5", "SHA-1", null, null, null, null, null, "SHA-256", "SHA-384", "SHA-512", "SHA-224"};
  int FAlgorithm;
  MessageDigest FDigest;

  public TElHashFunction(int algorithm) {
    FAlgorithm = algorithm;
    try {
      FDigest = MessageDigest.getInstance(NAMES[algorithm]);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public int getAlgorithm() {
    return FAlgorithm;
  }

  public void update(byte[] buffer, int index, int size) {
    FDigest.update(buffer, index, size);
  }

  public byte[] finish() {
    return FDigest.digest();
  }

  @Override
  public Object clone() {
    try {
      TElHashFunction result = (TElHashFunction) super.clone();
      // The digest is cloned as well, so the copy can be finished to get the digest of the data so
      // far while the original keeps its running state.
      result.FDigest = (MessageDigest) FDigest.clone();
      return result;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}

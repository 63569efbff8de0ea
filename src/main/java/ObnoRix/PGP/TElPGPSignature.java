/*
 * Signature handle that exposes its parsed packet's issuer key ID and hash algorithm, plus a
 * strictly-valid flag that only setStrictlyValid changes.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.TObject;

public class TElPGPSignature extends TObject {
  TElPGPSignatureEntity FEntity;
  boolean FStrictlyValid;

  public TElPGPSignature(TElPGPSignatureEntity entity) {
    FEntity = entity;
  }

  public byte[] signerKeyID() {
    return FEntity.FIssuerKeyID;
  }

  public int getHashAlgorithm() {
    return FEntity.FHashAlgorithm;
  }

  public boolean getStrictlyValid() {
    return FStrictlyValid;
  }

  public void setStrictlyValid(boolean newValue) {
    FStrictlyValid = newValue;
  }
}

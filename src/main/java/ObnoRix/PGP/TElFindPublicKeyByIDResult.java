/*
 * The first matching key at or after the start index, plus the count of all matches.
 */
package ObnoRix.PGP;

public class TElFindPublicKeyByIDResult {
  public TElPGPCustomPublicKey Key;
  public int Total;

  public void fpcDeepCopy(TElFindPublicKeyByIDResult dst) {
    dst.Key = Key;
    dst.Total = Total;
  }
}

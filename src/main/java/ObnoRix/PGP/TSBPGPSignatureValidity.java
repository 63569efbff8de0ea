/*
 * Per-signature outcome, delivered in an array parallel to the signatures.
 */
package ObnoRix.PGP;

public enum TSBPGPSignatureValidity {
  svValid, svCorrupted, svUnknownAlgorithm, svNoKey
}

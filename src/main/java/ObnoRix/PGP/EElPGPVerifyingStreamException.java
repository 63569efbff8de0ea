/*
 * Unchecked error; the test expects it for a bad header line and for truncated input.
 */
package ObnoRix.PGP;

public class EElPGPVerifyingStreamException extends RuntimeException {
  public EElPGPVerifyingStreamException(String message) {
    super(message);
  }
}

/*
 * Unchecked error, raised when a signature body's version byte is not 4.
 */
package ObnoRix.PGP;

public class EElPGPUnsupportedAlgorithmException extends RuntimeException {
  public EElPGPUnsupportedAlgorithmException(String message) {
    super(message);
  }
}

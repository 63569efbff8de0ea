/*
 * Unchecked error for malformed armor, bad packet headers, and input that ends in an incomplete
 * state.
 */
package ObnoRix.PGP;

public class EElPGPDearmoringStreamException extends RuntimeException {
  public EElPGPDearmoringStreamException(String message) {
    super(message);
  }
}

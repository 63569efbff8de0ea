/*
 * Event for a handler that receives parallel arrays of signatures and their validities.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBEvent;

public class TSBPGPSignaturesEvent extends TSBEvent {
  public TSBPGPSignaturesEvent() {
  }

  public TSBPGPSignaturesEvent(Object target, String name, Class<?>[] parameterTypes) {
    super(target, name, parameterTypes);
  }
}

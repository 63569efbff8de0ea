/*
 * Event for a handler that receives the sender and an array of key IDs.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBEvent;

public class TSBPGPKeyIDsEvent extends TSBEvent {
  public TSBPGPKeyIDsEvent() {
  }

  public TSBPGPKeyIDsEvent(Object target, String name, Class<?>[] parameterTypes) {
    super(target, name, parameterTypes);
  }
}

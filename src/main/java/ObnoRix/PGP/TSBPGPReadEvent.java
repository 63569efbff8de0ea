/*
 * Event for a read handler that fills buffer[0], sets written[0] and marks the last block.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBEvent;

public class TSBPGPReadEvent extends TSBEvent {
  public TSBPGPReadEvent() {
  }

  public TSBPGPReadEvent(Object target, String name, Class<?>[] parameterTypes) {
    super(target, name, parameterTypes);
  }
}

/*
 * Event for a write handler that gets output bytes as an array, an offset and a length.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBEvent;

public class TSBPGPWriteEvent extends TSBEvent {
  public TSBPGPWriteEvent() {
  }

  public TSBPGPWriteEvent(Object target, String name, Class<?>[] parameterTypes) {
    super(target, name, parameterTypes);
  }
}

/*
 * Event for a packet handler that takes the sender, the tag, a one-slot entity holder and a stop
 * flag.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBEvent;

public class TSBPGPPacketEvent extends TSBEvent {
  public TSBPGPPacketEvent() {
  }

  public TSBPGPPacketEvent(Object target, String name, Class<?>[] parameterTypes) {
    super(target, name, parameterTypes);
  }
}

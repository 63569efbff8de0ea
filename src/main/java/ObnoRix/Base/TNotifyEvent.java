/*
 * Event bound to a handler that takes only the sender; the stream fires it when input ends in a
 * complete state.
 */
package ObnoRix.Base;

public class TNotifyEvent extends TSBEvent {
  public TNotifyEvent() {
  }

  public TNotifyEvent(Object target, String name, Class<?>[] parameterTypes) {
    super(target, name, parameterTypes);
  }
}

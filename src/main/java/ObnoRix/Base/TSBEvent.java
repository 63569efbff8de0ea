/*
 * Binds a named method of a target object by reflection and calls it later with positional
 * arguments. The constructor searches the target's class and then each superclass for a declared
 * method with exactly the given parameter types, and throws IllegalArgumentException if none has
 * it. A default-constructed event has no code, and callers test for that before firing optional
 * events.
 */
package ObnoRix.Base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TSBEvent {
  public static class TMethod {
    public Method code;
    public Object data;
  }

  public final TMethod method = new TMethod();

  public TSBEvent() {
  }

  public TSBEvent(Object target, String name, Class<?>[] parameterTypes) {
    method.data = target;
    for (Class<?> c = target.getClass(); method.code == null; c = c.getSuperclass()) {
      if (c == null) {
        throw new IllegalArgumentException("No handler " + name);
      }
      try {
        method.code = c.getDeclaredMethod(name, parameterTypes);
      } catch (NoSuchMethodException e) {
      }
    }
    // Allows package-private handlers, such as the example's onRead, to be invoked.
    method.code.setAccessible(true);
  }

  public void invoke(Object... args) {
    try {
      method.code.invoke(method.data, args);
    } catch (ReflectiveOperationException e) {
      // The handler's own exception is unwrapped and rethrown unchanged through raise, which hides
      // checked exceptions from the compiler; an IOException thrown by a read handler therefore
      // reaches whoever called process.
      TSBEvent.<RuntimeException>raise(e instanceof InvocationTargetException ? e.getCause() : e);
    }
  }

  public void fpcDeepCopy(TSBEvent dst) {
    dst.method.code = method.code;
    dst.method.data = method.data;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void raise(Throwable e) throws T {
    throw (T) e;
  }
}

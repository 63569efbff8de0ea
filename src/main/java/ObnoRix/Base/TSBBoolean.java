/*
 * Mutable boolean box used as an out-parameter: handlers fill it with fpcDeepCopy, and callers
 * read it with assign(TSBBoolean).
 */
package ObnoRix.Base;

public class TSBBoolean {
  boolean FValue;

  public static TSBBoolean assign(boolean value) {
    TSBBoolean result = new TSBBoolean();
    result.FValue = value;
    return result;
  }

  public static boolean assign(TSBBoolean value) {
    return value.FValue;
  }

  public void fpcDeepCopy(TSBBoolean dst) {
    dst.FValue = FValue;
  }
}

/*
 * Untyped list with count and item accessors, used by the keyring to hold its keys.
 */
package ObnoRix.Base;

public class ArrayList extends java.util.ArrayList<Object> {
  public int getCount() {
    return size();
  }

  public Object getItem(int index) {
    return get(index);
  }
}

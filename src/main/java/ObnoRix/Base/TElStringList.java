/*
 * String list with count and indexed access.
 */
package ObnoRix.Base;

public class TElStringList extends java.util.ArrayList<String> {
  public int getCount() {
    return size();
  }

  public String getString(int index) {
    return get(index);
  }
}

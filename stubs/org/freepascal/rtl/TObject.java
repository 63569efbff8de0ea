// Stands in for TObject of Free Pascal's JVM runtime, which no registry serves.
package org.freepascal.rtl;

public class TObject {
  public void Destroy() {
  }

  public void Free() {
    Destroy();
  }
}

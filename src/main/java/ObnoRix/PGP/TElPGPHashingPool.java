/*
 * A set of running hash functions that update feeds with the same data. getContextByAlgorithm
 * returns the first index holding an algorithm, or -1. add with unique set to true skips an
 * algorithm already present; with false, duplicates are kept.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TElHashFunction;

import java.util.ArrayList;

public class TElPGPHashingPool {
  ArrayList<TElHashFunction> FHashFunctions = new ArrayList<>();

  public void clear() {
    FHashFunctions.clear();
  }

  public void add(int algorithm, boolean unique) {
    if (!unique || getContextByAlgorithm(algorithm) < 0) {
      FHashFunctions.add(new TElHashFunction(algorithm));
    }
  }

  public void update(byte[] buffer, int index, int size) {
    for (TElHashFunction hashFunction : FHashFunctions) {
      hashFunction.update(buffer, index, size);
    }
  }

  public int getCount() {
    return FHashFunctions.size();
  }

  public int getContextByAlgorithm(int algorithm) {
    for (int i = 0; i < FHashFunctions.size(); i++) {
      if (FHashFunctions.get(i).getAlgorithm() == algorithm) {
        return i;
      }
    }
    return -1;
  }

  public TElHashFunction getHashFunctions(int index) {
    return FHashFunctions.get(index);
  }
}

/*
 * Base for parsed packet bodies, with big-endian readers. readInt folds size bytes into an int.
 * readMPI reads a two-byte bit count, where 17 bits means 3 value bytes, then the unsigned value,
 * and advances index past both.
 */
package ObnoRix.PGP;

import java.math.BigInteger;
import java.util.Arrays;

import org.freepascal.rtl.TObject;

public abstract class TElPGPEntity extends TObject {
  abstract void loadFromBody(byte[] body);

  static int readInt(byte[] data, int index, int size) {
    int result = 0;
    for (int i = index; i < index + size; i++) {
      result = result << 8 | data[i] & 0xff;
    }
    return result;
  }

  static BigInteger readMPI(byte[] data, int[] index) {
    int size = (readInt(data, index[0], 2) + 7) / 8;
    BigInteger result = new BigInteger(1, Arrays.copyOfRange(data, index[0] + 2, index[0] + 2 + size));
    index[0] += 2 + size;
    return result;
  }
}

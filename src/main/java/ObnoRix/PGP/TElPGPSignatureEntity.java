/*
 * Parses a version 4 signature body and keeps the algorithms, the bytes to be hashed, the issuer
 * key ID and the signature value.
 */
package ObnoRix.PGP;

import java.math.BigInteger;
import java.util.Arrays;

public class TElPGPSignatureEntity extends TElPGPEntity {
  int FPublicKeyAlgorithm;
  int FHashAlgorithm;
  byte[] FHashedPart;
  byte[] FIssuerKeyID;
  BigInteger FSignatureMPI;

  @Override
  void loadFromBody(byte[] body) {
    if (body[0] != 4) {
      throw new EElPGPUnsupportedAlgorithmException("Unsupported signature version");
    }
    FPublicKeyAlgorithm = body[2] & 0xff;
    FHashAlgorithm = body[3] & 0xff;
    // Bytes 4-5 give the hashed subpacket length. FHashedPart runs from the version byte to the
    // end of that area, so a length of 51 gives 57 bytes.
    int hashedEnd = 6 + readInt(body, 4, 2);
    FHashedPart = Arrays.copyOf(body, hashedEnd);
    int unhashedEnd = hashedEnd + 2 + readInt(body, hashedEnd, 2);
    readSubpackets(body, 6, hashedEnd);
    readSubpackets(body, hashedEnd + 2, unhashedEnd);
    if (FIssuerKeyID == null) {
      FIssuerKeyID = new byte[8];
    }
    // The two bytes that follow the unhashed area are skipped before the value is read.
    FSignatureMPI = readMPI(body, new int[] {unhashedEnd + 2});
  }

  void readSubpackets(byte[] body, int index, int end) {
    while (index < end) {
      int length = body[index++] & 0xff;
      if (length == 255) {
        length = readInt(body, index, 4);
        index += 4;
      } else if (length >= 192) {
        // Two-byte form: a first byte of 193 and a second of 5 give (1 << 8) + 5 + 192 = 453. The
        // length includes the type byte.
        length = ((length - 192) << 8) + (body[index++] & 0xff) + 192;
      }
      int type = body[index] & 0x7f;
      // Type 16 always overwrites the ID, while type 33 fills it only when it is empty, so type 16
      // wins in either order. Unhashed subpackets are read last and override hashed ones.
      if (type == 16) {
        FIssuerKeyID = Arrays.copyOfRange(body, index + 1, index + 9);
      } else if (type == 33 && FIssuerKeyID == null) {
        FIssuerKeyID = Arrays.copyOfRange(body, index + length - 8, index + length);
      }
      index += length;
    }
  }
}

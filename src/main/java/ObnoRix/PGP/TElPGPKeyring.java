/*
 * Collects public keys from binary key data by running a packet processor over it synchronously.
 * The processor pulls bytes through onProcessorRead and asks onProcessorPacket for an entity for
 * each packet, then loads every key it gets from that packet's body. Keys from successive load
 * calls accumulate, and findPublicKeyByID looks them up by their 8-byte ID.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBoolean;

import java.util.Arrays;

import org.freepascal.rtl.TObject;

public class TElPGPKeyring extends TObject {
  ArrayList FPublicKeys = new ArrayList();
  byte[] FData;

  public void load(byte[] data) {
    FData = data;
    TElPGPStreamProcessor processor = new TElPGPStreamProcessor();
    processor.setOnRead(new TSBPGPReadEvent(this, "onProcessorRead", new Class<?>[] {TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class}));
    processor.setOnPacket(new TSBPGPPacketEvent(this, "onProcessorPacket", new Class<?>[] {TObject.class, byte.class, TElPGPEntity[].class, TSBBoolean.class}));
    // Returns only after all of the data has been consumed; a trailing incomplete packet makes it
    // throw.
    processor.process(null, null);
    processor.Free();
  }

  void onProcessorRead(TObject sender, TObject userData, byte[][] buffer, int maxSize, int[] written, TSBBoolean last) {
    written[0] = SBUtils.min(FData.length, maxSize);
    SBUtils.sbMove(FData, 0, buffer[0], 0, written[0]);
    // Drops the prefix just served, so last turns true once nothing remains. Empty data ends at
    // once with zero bytes.
    FData = Arrays.copyOfRange(FData, written[0], FData.length);
    TSBBoolean.assign(FData.length == 0).fpcDeepCopy(last);
  }

  void onProcessorPacket(TObject sender, byte packetType, TElPGPEntity[] entity, TSBBoolean stop) {
    // Only tags 6 and 14 get an entity; for any other tag the processor skips the body.
    if (packetType == 6 || packetType == 14) {
      entity[0] = new TElPGPCustomPublicKey();
      FPublicKeys.add(entity[0]);
    }
  }

  public TElFindPublicKeyByIDResult findPublicKeyByID(byte[] keyID, int startIndex) {
    TElFindPublicKeyByIDResult result = new TElFindPublicKeyByIDResult();
    for (int i = 0; i < FPublicKeys.getCount(); i++) {
      TElPGPCustomPublicKey key = (TElPGPCustomPublicKey) FPublicKeys.getItem(i);
      if (Arrays.equals(key.FKeyID, keyID)) {
        // Total counts every match, but Key is the first match at or after startIndex. With
        // matches at 1 and 3 and startIndex 2, the result is the key at 3 with Total 2.
        if (i >= startIndex && result.Key == null) {
          result.Key = key;
        }
        result.Total++;
      }
    }
    return result;
  }
}

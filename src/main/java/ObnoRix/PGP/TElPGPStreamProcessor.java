/*
 * Splits binary data into packets, even when they span several reads. It reports each tag through
 * the packet event and loads the body into any entity the handler returns. An unfinished packet
 * stays in FBuffer, and FState is 255 only when nothing is pending. initialize starts at 255, so
 * empty input finishes without error.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;

import java.util.Arrays;

public class TElPGPStreamProcessor extends TElPGPStream {
  TSBPGPPacketEvent FOnPacket = new TSBPGPPacketEvent();

  public void setOnPacket(TSBPGPPacketEvent newValue) {
    newValue.fpcDeepCopy(FOnPacket);
  }

  @Override
  protected void initialize() {
    super.initialize();
    FState = 255;
  }

  @Override
  protected void processBlock(byte[] buffer, int index, int size) {
    writeToInternalBuffer(buffer, index, size);
    int pos = 0;
    while (pos < FBuffer.length) {
      int header = FBuffer[pos] & 0xff;
      boolean newFormat = (header & 0x40) != 0;
      // A new-format length size depends on the second byte, so a lone header byte waits for more
      // data.
      if (newFormat && pos + 1 == FBuffer.length) {
        break;
      }
      int first = newFormat ? FBuffer[pos + 1] & 0xff : 0;
      // Old format: low bits 0, 1 and 2 mean 1, 2 and 4 length bytes, and 3 is rejected. New
      // format: below 192 means one byte, 192-223 means two, 255 means the marker plus four, and
      // 224-254 is rejected.
      int lengthSize = !newFormat ? ((header & 3) == 3 ? 0 : 1 << (header & 3))
        : first < 192 ? 1 : first < 224 ? 2 : first == 255 ? 5 : 0;
      if ((header & 0x80) == 0 || lengthSize == 0) {
        throw new EElPGPDearmoringStreamException("Unsupported packet header");
      }
      int start = pos + 1 + lengthSize;
      if (start > FBuffer.length) {
        break;
      }
      // In the five-byte form, the 0xFF marker is shifted out of the int, leaving the four bytes
      // after it.
      int length = TElPGPEntity.readInt(FBuffer, pos + 1, lengthSize);
      if (newFormat && lengthSize == 2) {
        // Example: the bytes 0xC1 0x05 read as 49413, and adding 192 - 49152 gives 453.
        length += 192 - (192 << 8);
      }
      if (length < 0 || start + length > FBuffer.length) {
        break;
      }
      TElPGPEntity[] entity = new TElPGPEntity[1];
      // The tag is the low six header bits in the new format, or bits 2-5 in the old format.
      FOnPacket.invoke(this, (byte) (newFormat ? header & 63 : (header >> 2) & 15), entity, new TSBBoolean());
      if (entity[0] != null) {
        entity[0].loadFromBody(Arrays.copyOfRange(FBuffer, start, start + length));
      }
      pos = start + length;
    }
    FBuffer = Arrays.copyOfRange(FBuffer, pos, FBuffer.length);
    // A pending partial packet leaves FState at 0, so input that ends here throws.
    FState = FBuffer.length == 0 ? 255 : 0;
  }
}

/*
 * Strips ASCII armor from incoming lines and writes the decoded binary. State 0 waits for the
 * BEGIN line and allows only blank lines before it. State 1 skips header lines until a blank line.
 * State 2 gathers base64 lines until the END line. State 255 means the decoded data has been
 * written. Input is UTF-8 by default, or UTF-16 as set through setInputEncoding.
 */
package ObnoRix.PGP;

import java.util.Arrays;
import java.util.Base64;

public class TElPGPDearmoringStream extends TElPGPStream {
  int FInputEncoding = 2;
  StringBuilder FData = new StringBuilder();

  public void setInputEncoding(int newValue) {
    FInputEncoding = newValue;
  }

  @Override
  protected void initialize() {
    super.initialize();
    FData.setLength(0);
  }

  @Override
  protected void processBlock(byte[] buffer, int index, int size) {
    writeToInternalBuffer(buffer, index, size);
    int charSize = SBPGPUtils.bytesInEncoding(FInputEncoding);
    // Offset of the newline's low byte within a two-byte unit: 1 for big-endian and 0 for
    // little-endian. The other byte of the unit must be zero.
    int low = FInputEncoding == 1 ? 1 : 0;
    int start = 0;
    for (int i = 0; i + charSize <= FBuffer.length && FState != 255; i += charSize) {
      if (FBuffer[i + low] == 10 && (charSize == 1 || FBuffer[i + 1 - low] == 0)) {
        // Trimming drops the CR of a CRLF line break as well as surrounding spaces.
        processLine(new String(FBuffer, start, i - start, SBPGPUtils.CHARSETS[FInputEncoding]).trim());
        start = i + charSize;
      }
    }
    // Keeps the unfinished line for the next block; it starts on a unit boundary, so the scan
    // stays aligned. After the END line, any remaining bytes are discarded.
    FBuffer = Arrays.copyOfRange(FBuffer, FState == 255 ? FBuffer.length : start, FBuffer.length);
  }

  void processLine(String line) {
    if (FState == 0) {
      if (line.startsWith("-----BEGIN PGP ")) {
        FState = 1;
      } else if (!line.isEmpty()) {
        throw new EElPGPDearmoringStreamException("Invalid armor header");
      }
    } else if (FState == 1) {
      if (line.isEmpty()) {
        FState = 2;
      }
    } else if (line.startsWith("-----END PGP ")) {
      byte[] data;
      try {
        data = Base64.getDecoder().decode(FData.toString());
      } catch (IllegalArgumentException e) {
        throw new EElPGPDearmoringStreamException("Invalid base64 data");
      }
      writeToOutput(data, 0, data.length);
      FState = 255;
    } else if (!line.startsWith("=")) {
      FData.append(line);
    }
  }
}

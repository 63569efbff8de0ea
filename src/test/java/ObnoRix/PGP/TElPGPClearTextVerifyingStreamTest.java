/*
 * Drives a clear-text verifying stream over signed resources: whole and in 7-byte pieces, and in
 * UTF-8 and UTF-16LE. It checks the output text, the reported key IDs, the validities, the finish
 * count and the processed length. Handlers bound by reflection record everything into fields.
 * JUnit 4 creates a fresh instance for each test, and verify also clears FResults, so one test can
 * run several verifications. Malformed input is checked by exception type and message.
 */
package ObnoRix.PGP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.freepascal.rtl.TObject;
import org.junit.Test;

public class TElPGPClearTextVerifyingStreamTest {
  /**
   * Exact text the stream must write for two.asc: lines joined by CRLF, with no break after the
   * last line.
   */
  static final String TWO_TEXT = "Release notes 1.2\r\n\r\n- item one\r\n-- not a separator\r\nFrom the team";
  byte[] FInput;
  int FPosition;
  /**
   * Most bytes onRead hands out per call; Integer.MAX_VALUE leaves the stream's own request size
   * as the only limit.
   */
  int FPieceSize;
  ByteArrayOutputStream FOutput = new ByteArrayOutputStream();
  List<String> FKeyIDs = new ArrayList<>();
  List<String> FResults = new ArrayList<>();
  /**
   * Counted by onFinish; processInPieces loops until it leaves 0.
   */
  int FFinishCount;

  void onRead(TObject sender, TObject userData, byte[][] buffer, int maxSize, int[] written, TSBBoolean last) {
    // The smallest of the stream's request, the piece size and the bytes left; a piece size of 7
    // with 3 bytes left gives 3.
    written[0] = Math.min(Math.min(maxSize, FPieceSize), FInput.length - FPosition);
    System.arraycopy(FInput, FPosition, buffer[0], 0, written[0]);
    FPosition += written[0];
    // last turns true together with the final bytes, so the stream gets data and end of input in
    // the same call.
    TSBBoolean.assign(FPosition == FInput.length).fpcDeepCopy(last);
  }

  void onWrite(TObject sender, TObject userData, byte[] buffer, int index, int size) {
    FOutput.write(buffer, index, size);
  }

  void onKeyIDs(TObject sender, byte[][] keyIDs) {
    for (byte[] keyID : keyIDs) {
      FKeyIDs.add(HexFormat.of().withUpperCase().formatHex(keyID));
    }
  }

  void onSignatures(TObject sender, TElPGPSignature[] signatures, TSBPGPSignatureValidity[] validities) {
    for (int i = 0; i < signatures.length; i++) {
      // Records, for example, "svValid true" for a valid signature, or just the validity name
      // otherwise.
      FResults.add(validities[i] + (validities[i] == TSBPGPSignatureValidity.svValid ? " " + signatures[i].getStrictlyValid() : ""));
    }
  }

  void onFinish(TObject sender) {
    FFinishCount++;
  }

  static byte[] resource(String name) throws IOException {
    // Resources are read from the root of the test classpath.
    return TElPGPClearTextVerifyingStreamTest.class.getResourceAsStream("/" + name).readAllBytes();
  }

  /**
   * Builds a stream with all five handlers bound to this instance. With withKey set, the keyring
   * holds only the keys from signer.gpg.
   */
  TElPGPClearTextVerifyingStream stream(byte[] input, int pieceSize, boolean withKey) throws IOException {
    FInput = input;
    FPieceSize = pieceSize;
    FPosition = 0;
    TElPGPClearTextVerifyingStream stream = new TElPGPClearTextVerifyingStream();
    if (withKey) {
      TElPGPKeyring keyring = new TElPGPKeyring();
      keyring.load(resource("signer.gpg"));
      stream.setKeyring(keyring);
    }
    stream.setOnRead(new TSBPGPReadEvent(this, "onRead", new Class<?>[] {TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class}));
    stream.setOnWrite(new TSBPGPWriteEvent(this, "onWrite", new Class<?>[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
    stream.setOnKeyIDs(new TSBPGPKeyIDsEvent(this, "onKeyIDs", new Class<?>[] {TObject.class, byte[][].class}));
    stream.setOnSignatures(new TSBPGPSignaturesEvent(this, "onSignatures", new Class<?>[] {TObject.class, TElPGPSignature[].class, TSBPGPSignatureValidity[].class}));
    stream.setOnFinish(new TNotifyEvent(this, "onFinish", new Class<?>[] {TObject.class}));
    return stream;
  }

  List<String> verify(String input, boolean withKey) throws IOException {
    FResults.clear();
    // Synchronous run. The list returned is the shared FResults field, so compare it before the
    // next call.
    stream(input.getBytes(StandardCharsets.UTF_8), Integer.MAX_VALUE, withKey).process(null, null);
    return FResults;
  }

  void processInPieces(TElPGPClearTextVerifyingStream stream) {
    // In async mode, process only resets the stream, and each dataAvailable call reads one piece.
    stream.setAsyncMode(true);
    stream.process(null, null);
    while (FFinishCount == 0) {
      stream.dataAvailable();
    }
  }

  void assertTwoVerified(TElPGPClearTextVerifyingStream stream) {
    assertEquals(TWO_TEXT, FOutput.toString(StandardCharsets.UTF_8));
    // Both signers' key IDs are expected, in signature order, although the keyring holds the key
    // for only one of them.
    assertEquals(List.of("26D1087AA5F28D5E", "77100FF9A1123020"), FKeyIDs);
    assertEquals(List.of("svValid true", "svNoKey"), FResults);
    assertEquals(1, FFinishCount);
    // Every input byte must be counted across all reads.
    assertEquals(FInput.length, stream.getProcessedLength());
  }

  @Test
  public void verifiesWholeMessage() throws IOException {
    TElPGPClearTextVerifyingStream stream = stream(resource("two.asc"), Integer.MAX_VALUE, true);
    stream.process(null, null);
    assertTwoVerified(stream);
  }

  @Test
  public void verifiesMessageInPieces() throws IOException {
    // Seven-byte pieces split lines and armor across reads.
    TElPGPClearTextVerifyingStream stream = stream(resource("two.asc"), 7, true);
    processInPieces(stream);
    assertTwoVerified(stream);
  }

  @Test
  public void rejectsMalformedInput() throws IOException {
    String two = new String(resource("two.asc"), StandardCharsets.UTF_8);
    // Text before the header line is rejected.
    assertEquals("Invalid header line",
      assertThrows(EElPGPVerifyingStreamException.class, () -> verify("Hello\n" + two, true)).getMessage());
    // Input cut off before the signature block ends in an incomplete state.
    assertEquals("Unexpected end of data", assertThrows(EElPGPVerifyingStreamException.class,
      () -> verify(two.substring(0, two.indexOf("-----BEGIN PGP SIGNATURE")), true)).getMessage());
    // Replaces the signature packets with a short, different base64 body.
    String literal = two.substring(0, two.indexOf("iQFH")) + "ywFi\n-----END PGP SIGNATURE-----\n";
    assertEquals("Invalid signature",
      assertThrows(EElPGPDearmoringStreamException.class, () -> verify(literal, true)).getMessage());
  }

  @Test
  public void reportsEachValidity() throws IOException {
    String two = new String(resource("two.asc"), StandardCharsets.UTF_8);
    assertEquals(List.of("svNoKey", "svNoKey"), verify(two, false));
    // Changing one letter of the text breaks only the signature that has a key.
    assertEquals(List.of("svCorrupted", "svNoKey"), verify(two.replace("Release", "Relaase"), true));
    // Changing the declared hash name yields svUnknownAlgorithm, while an unrecognised name throws
    // instead.
    assertEquals(List.of("svUnknownAlgorithm", "svNoKey"), verify(two.replace("SHA512", "SHA256"), true));
    assertThrows(EElPGPUnsupportedAlgorithmException.class, () -> verify(two.replace("SHA512", "FOO"), true));
  }

  @Test
  public void readsNewFormatPacketHeaders() throws IOException {
    String two = new String(resource("two.asc"), StandardCharsets.UTF_8);
    int begin = two.indexOf("iQFH");
    // The MIME decoder ignores the line breaks inside the armor.
    byte[] oldFormat = Base64.getMimeDecoder().decode(two.substring(begin, two.indexOf("\n=")));
    ByteArrayOutputStream newFormat = new ByteArrayOutputStream();
    // Assumes each old header is one byte plus a two-byte length, and rewrites it as a new-format
    // two-byte length, which works for lengths 192 to 8383. For example, a body length of 300
    // gives the bytes 192 and 108, which the processor reads back as 300.
    for (int i = 0, length; i < oldFormat.length; i += 3 + length) {
      length = (oldFormat[i + 1] & 0xff) << 8 | oldFormat[i + 2] & 0xff;
      newFormat.write(new byte[] {(byte) 0xc2, (byte) (192 + ((length - 192) >> 8)), (byte) (length - 192)}, 0, 3);
      newFormat.write(oldFormat, i + 3, length);
    }
    String armor = Base64.getMimeEncoder().encodeToString(newFormat.toByteArray());
    assertEquals(List.of("svValid true", "svNoKey"), verify(two.substring(0, begin) + armor + "\n-----END PGP SIGNATURE-----\n", true));
  }

  @Test
  public void acceptsTrailingTabOnlyLeniently() throws IOException {
    // tab.asc is expected to verify only leniently: svValid with the strict flag false.
    assertEquals(List.of("svValid false"), verify(new String(resource("tab.asc"), StandardCharsets.UTF_8), true));
  }

  @Test
  public void verifiesUtf16MessageInPieces() throws IOException {
    // Re-encodes the resource as UTF-16LE, the charset at index 0, which setInputEncoding(0)
    // selects.
    byte[] input = new String(resource("uni.asc"), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_16LE);
    // Odd-sized pieces split two-byte units across reads.
    TElPGPClearTextVerifyingStream stream = stream(input, 7, true);
    stream.setInputEncoding(0);
    processInPieces(stream);
    assertEquals("Preis: 12 €\r\nGrüße aus Köln\r\n- ñ -", FOutput.toString(StandardCharsets.UTF_8));
    assertEquals(List.of("svValid true"), FResults);
    // The processed length counts UTF-16 input bytes, not characters.
    assertEquals(input.length, stream.getProcessedLength());
  }
}

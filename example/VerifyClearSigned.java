/*
 * Verifies a clear-signed file given on the command line: the first argument names the input, and
 * any further arguments name keyring files whose keys all go into one keyring. The verifying
 * stream pulls input through onRead, pushes its output text through onWrite to standard output,
 * and reports signatures through onSignatures, each bound by reflection to a method of this
 * object. On any failure, standard output is flushed, the exception message goes to standard
 * error, and the program exits with status 1.
 */
import ObnoRix.Base.TSBBoolean;
import ObnoRix.PGP.TElPGPClearTextVerifyingStream;
import ObnoRix.PGP.TElPGPKeyring;
import ObnoRix.PGP.TElPGPSignature;
import ObnoRix.PGP.TSBPGPReadEvent;
import ObnoRix.PGP.TSBPGPSignatureValidity;
import ObnoRix.PGP.TSBPGPSignaturesEvent;
import ObnoRix.PGP.TSBPGPWriteEvent;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.freepascal.rtl.TObject;

public class VerifyClearSigned {
  /**
   * Set by main just before processing, and read only by onRead.
   */
  InputStream FInput;

  void onRead(TObject sender, TObject userData, byte[][] buffer, int maxSize, int[] written, TSBBoolean last) throws Exception {
    // InputStream.read returns -1 at end of input, which is clamped to 0. For a positive maxSize
    // it otherwise returns at least one byte, so a zero count means the input is exhausted.
    written[0] = Math.max(FInput.read(buffer[0], 0, maxSize), 0);
    // Copies the flag into the caller's box rather than replacing it, so the stream sees the value
    // after the call returns.
    TSBBoolean.assign(written[0] == 0).fpcDeepCopy(last);
  }

  void onWrite(TObject sender, TObject userData, byte[] buffer, int index, int size) {
    System.out.write(buffer, index, size);
  }

  /**
   * signatures and validities are parallel arrays, read at the same index.
   */
  void onSignatures(TObject sender, TElPGPSignature[] signatures, TSBPGPSignatureValidity[] validities) {
    System.out.println();
    for (int i = 0; i < signatures.length; i++) {
      StringBuilder keyID = new StringBuilder();
      // Each byte becomes two uppercase hex digits, so bytes 0x26 0xD1 give "26D1".
      for (byte b : signatures[i].signerKeyID()) {
        keyID.append(String.format("%02X", b));
      }
      // Only a valid signature gets a strict or lenient suffix, taken from its strictly-valid
      // flag.
      System.out.println(keyID + " " + validities[i]
        + (validities[i] == TSBPGPSignatureValidity.svValid ? (signatures[i].getStrictlyValid() ? " strict" : " lenient") : ""));
    }
  }

  public static void main(String[] args) {
    VerifyClearSigned example = new VerifyClearSigned();
    TElPGPClearTextVerifyingStream stream = new TElPGPClearTextVerifyingStream();
    // try-with-resources closes the input whether processing ends normally or with an exception.
    try (InputStream input = Files.newInputStream(Path.of(args[0]))) {
      if (args.length > 1) {
        TElPGPKeyring keyring = new TElPGPKeyring();
        // Every further argument is loaded into the same keyring, so keys from all the files
        // accumulate.
        for (int i = 1; i < args.length; i++) {
          keyring.load(Files.readAllBytes(Path.of(args[i])));
        }
        stream.setKeyring(keyring);
      }
      // Each parameter type array must match its handler's signature exactly; otherwise the event
      // constructor throws before any input is read.
      stream.setOnRead(new TSBPGPReadEvent(example, "onRead", new Class<?>[] {TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class}));
      stream.setOnWrite(new TSBPGPWriteEvent(example, "onWrite", new Class<?>[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
      stream.setOnSignatures(new TSBPGPSignaturesEvent(example, "onSignatures", new Class<?>[] {TObject.class, TElPGPSignature[].class, TSBPGPSignatureValidity[].class}));
      // Must be set before process, because onRead reads from it.
      example.FInput = input;
      stream.process(null, null);
    } catch (Exception e) {
      // Flushing first keeps any output already written ahead of the error message.
      System.out.flush();
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }
}

/*
 * Verifies an armored clear-signed message as a stream. It strips the cleartext header line and
 * armor headers, forwards the signed text to the output, and feeds that text into two hash pools.
 * When a line starting with two dashes appears, the rest of the input goes to a dearmoring stream.
 * That stream's decoded bytes are parsed as packets, and each signature is checked against the
 * keyring. A state value in the base class (0 header line, 1 armor headers, 2 signed text, 3
 * signature block) decides where each incoming block goes, and callbacks registered by method name
 * tie the helper streams back to this object.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Input comes through dataAvailable, which calls processBlock. Results are reported through
 * OnKeyIDs, OnSignatures and the base class's OnFinish event.
 */
public class TElPGPClearTextVerifyingStream extends TElPGPStream {
  /**
   * Hashes the signed text with CRLF between lines and trailing whitespace removed; every
   * algorithm comes from the armor headers, or ID 1 when none is named.
   */
  TElPGPHashingPool FHashingPool;
  /**
   * Input bytes in a non-2 encoding that the converter has not yet consumed; they are carried over
   * to the next read.
   */
  byte[]  FUnicodeSpool;
  /**
   * Holds the same algorithms in the same order as FHashingPool, so one index works for both
   * pools; it also receives the trailing tabs of each completed line.
   */
  TElPGPHashingPool FBuggyHashingPool;
  TElStringList FHeaders;
  boolean FFirstLine;
  boolean FLineBeginning;
  TElPGPDearmoringStream FDearmoringStream;
  int FInputEncoding;
  int FASCIICharSize;
  /**
   * Decoded binary from the dearmoring stream; it fills in onDearmoringStreamWrite and drains in
   * onProcessorRead.
   */
  byte[]  FSignatures;
  ArrayList FSignatureEntities;
  /**
   * Set by onProcessorFinish; checkSignatures keeps pumping the processor until this becomes true.
   */
  boolean FProcessorFinished;
  TElPGPKeyring FKeyring;
  TSBPGPKeyIDsEvent FOnKeyIDs;
  TSBPGPSignaturesEvent FOnSignatures;

  static {
    fpc_init_typed_consts_helper();
  }

/**
 * Source callback for the dearmoring stream. It hands over everything after the dash line, either
 * from the leftover FBuffer or from fresh input.
 */
final void onDearmoringStreamRead(TObject sender, TObject userData, byte[][] buffer, int maxSize, int[] written, TSBBoolean last) {
    int len = 0;
    {
      int sz1 = 0;
      sz1 = FBuffer != null ? FBuffer.length : 0;
      // Leftover text that processTextBlock moved into FBuffer is served first; fresh input is
      // read only after it has drained.
      if (sz1 <= 0) {
        // Encoding 2 is passed straight through; any other encoding is converted through
        // FUnicodeSpool first.
        if (FInputEncoding != 2) {
          len = readFromInput(buffer, maxSize * FASCIICharSize, last);
          sz1 = FUnicodeSpool != null ? FUnicodeSpool.length : 0;
          FUnicodeSpool = (byte[]) system.fpc_setlength_dynarr_generic(FUnicodeSpool, new byte[sz1 + len], false, true);
          SBUtils.sbMove(buffer[0], 0, FUnicodeSpool, sz1, len);
          sz1 = FUnicodeSpool != null ? FUnicodeSpool.length : 0;
          len = 0;
          int[] spoolSize = new int[] {sz1};
          int[] outSize = new int[] {len};
          // The first call is made with an output size of zero to learn the output length. FBuffer
          // is then sized to that length, and the second call does the real conversion.
          SBPGPUtils.unicodeMessageToUtf8(FInputEncoding, FUnicodeSpool, 0, spoolSize,
            super.FBuffer, 0, outSize);
          sz1 = spoolSize[0];
          len = outSize[0];
          super.FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(super.FBuffer, new byte[len], false, true);
          spoolSize = new int[] {sz1};
          outSize = new int[] {len};
          SBPGPUtils.unicodeMessageToUtf8(FInputEncoding, FUnicodeSpool, 0, spoolSize,
            super.FBuffer, 0, outSize);
          sz1 = spoolSize[0];
          len = outSize[0];
          super.FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(super.FBuffer, new byte[len], false, true);
          // The spool bytes the converter did not consume are shifted to the front and kept for
          // the next call.
          if ((FUnicodeSpool != null ? FUnicodeSpool.length : 0) > sz1) {
            SBUtils.sbMove(FUnicodeSpool, sz1, FUnicodeSpool, 0, ((FUnicodeSpool != null) ? FUnicodeSpool.length : 0) - sz1);
          };
          FUnicodeSpool = (byte[]) system.fpc_setlength_dynarr_generic(FUnicodeSpool, new byte[((FUnicodeSpool != null) ? FUnicodeSpool.length : 0) - sz1], false, true);
          // At most maxSize bytes are returned. Any extra converted bytes stay in FBuffer and are
          // served by the branch at 76 on the next call.
          written[0] = SBUtils.min(maxSize, len);
          SBUtils.sbMove(super.FBuffer, 0, buffer[0], 0, written[0]);
          SBUtils.sbMove(super.FBuffer, written[0], super.FBuffer, 0, ((super.FBuffer != null) ? super.FBuffer.length : 0) - written[0]);
          super.FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(super.FBuffer, new byte[((super.FBuffer != null) ? super.FBuffer.length : 0) - written[0]], false, true);
        } else {
          written[0] = readFromInput(buffer, maxSize, last);
        }
      } else {
        written[0] = SBUtils.min(maxSize, (super.FBuffer != null) ? super.FBuffer.length : 0);
        SBUtils.sbMove(super.FBuffer, 0, buffer[0], 0, written[0]);
        SBUtils.sbMove(super.FBuffer, written[0], super.FBuffer, 0, ((super.FBuffer != null) ? super.FBuffer.length : 0) - written[0]);
        super.FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(super.FBuffer, new byte[((super.FBuffer != null) ? super.FBuffer.length : 0) - written[0]], false, true);
      }
    }
}

/**
 * Appends each decoded chunk from the dearmoring stream to FSignatures; nothing is parsed yet.
 */
final void onDearmoringStreamWrite(TObject sender, TObject userData, byte[] buffer, int index, int size) {
    int oldSize = 0;
    oldSize = FSignatures != null ? FSignatures.length : 0;
    FSignatures = (byte[]) system.fpc_setlength_dynarr_generic(FSignatures, new byte[oldSize + size], false, true);
    SBUtils.sbMove(buffer, index, FSignatures, oldSize, size);
}

final void onDearmoringStreamFinish(TObject sender) {
    // Counted in the same way as the header line at 237, scaling by FASCIICharSize.
    super.FProcessedLength += FDearmoringStream.getProcessedLength() * FASCIICharSize;
    // This runs only after the whole armored block is decoded, so FSignatures holds every
    // signature packet when parsing starts.
    checkSignatures();
}

final void onProcessorRead(TObject sender, TObject userData, byte[][] buffer, int maxSize, int[] written, TSBBoolean last) {
    // Hands the processor up to maxSize bytes from the front of FSignatures and removes them.
    written[0] = SBUtils.min(FSignatures != null ? FSignatures.length : 0, maxSize);
    if (written[0] > 0) {
      SBUtils.sbMove(FSignatures, 0, buffer[0], 0, written[0]);
      SBUtils.sbMove(FSignatures, written[0], FSignatures, 0, ((FSignatures != null) ? FSignatures.length : 0) - written[0]);
      FSignatures = (byte[]) system.fpc_setlength_dynarr_generic(FSignatures, new byte[((FSignatures != null) ? FSignatures.length : 0) - written[0]], false, true);
    };
    // The caller's TSBBoolean is filled in place by fpcDeepCopy, because reassigning the parameter
    // would not reach the caller. End is reported once FSignatures is empty.
    TSBBoolean.assign(((FSignatures != null ? FSignatures.length : 0) == 0))
      .fpcDeepCopy(last);
}

final void onProcessorPacket(TObject sender, byte packetByte, TElPGPEntity[] entity, TSBBoolean stop) {
    // Masked to 0..255 so packet bytes above 127 do not turn negative.
    short  packetType = (short) (packetByte & 0xFF);
    switch (packetType) {
      // OpenPGP tag 2 is a signature packet; it is registered so the processor fills it in. Tag 10
      // (marker) is skipped, and any other packet aborts verification.
      case 2:
        entity[0] = new TElPGPSignatureEntity();
        FSignatureEntities.add(entity[0]);
        break;
      case 10:
        break;
      default:
        throw new EElPGPVerifyingStreamException("Unexpected packet");
    }
}

final void onProcessorFinish(TObject sender) {
    FProcessorFinished = true;
}

   /**
    * Frees every collected signature entity and empties the list; an empty list makes the loop
    * skip.
    */
   protected final void destroySignatureEntities() {
    {
      int i = 0;
      // The pre-decrement then increment pattern visits indexes 0..last, and the body is skipped
      // when the count is zero.
      int last = FSignatureEntities.getCount() - 1;
      i = 0;
      if (last >= i) {
        i--;
        do {
          i++;
          ((TElPGPSignatureEntity) FSignatureEntities.getItem(i)).Free();
        } while (last > i);
      }
    }
    FSignatureEntities.clear();
  }

  /**
   * Resets all per-message state before a new message. It also wires the dearmoring callbacks by
   * method name and parameter types, so renaming or changing the signature of the on* methods
   * breaks the wiring.
   */
  @Override
   protected void initialize() {
    try {
      FHeaders.clear();
      FHashingPool.clear();
      FBuggyHashingPool.clear();
      FFirstLine = true;
      FLineBeginning = true;
      FSignatures = new byte[0];
      FDearmoringStream.setOnRead(new TSBPGPReadEvent(this, "onDearmoringStreamRead", new Class[] {TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class}));
      FDearmoringStream.setOnWrite(new TSBPGPWriteEvent(this, "onDearmoringStreamWrite", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
      FDearmoringStream.setOnFinish(new TNotifyEvent(this, "onDearmoringStreamFinish", new Class[] {TObject.class}));
      // onDearmoringStreamRead has already converted the input, so the dearmoring stream always
      // gets encoding 2 whatever FInputEncoding is.
      FDearmoringStream.setInputEncoding(2);
      super.FState = 0;
      super.FProcessedLength = 0;
      FUnicodeSpool = new byte[0];
      // Computed here rather than in the constructor because setInputEncoding may change
      // FInputEncoding after construction.
      FASCIICharSize = SBPGPUtils.bytesInEncoding(FInputEncoding);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
};

  /**
   * In states 0 and 1 data is buffered until processHeaders reports the blank line. Hash contexts
   * can only be built then, because they depend on the armor headers. Text already in the buffer
   * is hashed at once. State 3 blocks are ignored here; dataAvailable routes them elsewhere.
   */
  @Override
   protected void processBlock(byte[] buffer, int index, int size) {
    {
      SBPGPStreams_NestedVars nestedVars = new SBPGPStreams_NestedVars();
      nestedVars.self = this;
      if (super.FState == 0 || super.FState == 1) {
        writeToInternalBuffer(buffer, index, size);
        if (processHeaders(nestedVars)) {
          createHashContexts();
          super.FState = 2;
          processTextBlock(nestedVars);
        };
      } else if (super.FState == 2) {
        writeToInternalBuffer(buffer, index, size);
        processTextBlock(nestedVars);
      };
    }
}

   /**
    * Returns true once the blank line ending the armor headers is consumed. Each complete header
    * line goes into FHeaders and is removed from FBuffer. A false result means more data is
    * needed; the state, the parsed lines and the bytes left in FBuffer are kept for the next call.
    */
   public static final boolean processHeaders(SBPGPStreams_NestedVars nested) {
    byte[]  head = new byte[0];
    boolean result = false;
    try {
      result = false;
      {
        int i = 0;
        int j = 0;
        int k = 0;
        int len = 0;
        i = 0;
        len = nested.self.FBuffer != null ? nested.self.FBuffer.length : 0;
        // Leading CR, LF, space and tab are skipped but not removed, so a short return rescans
        // them next time.
        if (nested.self.FState == 0) {
          while (true) {
            if (i < len) {
              j = nested.self.FBuffer[i] & 0xff;
              if (j == 13 || j == 10 || j == 32 || j == 9) {
                i++;
                continue;
              };
            };
            break;
          }
          // Not enough bytes yet to compare the whole cleartext ID, so the method waits for more
          // input.
          if (len - i < SBUtils.constLength(SBPGPConstants.CLEARTEXT_ID)) {
            return result;
          };
          if (!SBUtils.compareMem(nested.self.FBuffer, i, SBPGPConstants.CLEARTEXT_ID, 0, SBUtils.constLength(SBPGPConstants.CLEARTEXT_ID))) {
            throw new EElPGPVerifyingStreamException("Invalid header line");
          };
          i += SBUtils.constLength(SBPGPConstants.CLEARTEXT_ID);
          j = i;
          // the armor header line may only be followed by up to three CRs before the LF
          while (true) {
            if (j < len && j < i + 4 && (nested.self.FBuffer[j] & 0xff) != 10) {
              j++;
            } else {
              break;
            }
          };
          // Examples: "ID" followed by CR CR LF stops j at i+2 with both bytes CR, so it is
          // accepted. Four non-LF bytes drive j to i+4, which is rejected. Reaching the end of the
          // buffer before i+4 means the method waits.
          if (j == len && j < i + 4) {
            return result;
          };
          if (i + 4 == j) {
            throw new EElPGPVerifyingStreamException("Invalid header line");
          };
          for(k = i; k <= j - 1; k++) {
            if ((nested.self.FBuffer[k] & 0xff) != 13) {
              throw new EElPGPVerifyingStreamException("Invalid header line");
            };
          };
          if (len - 1 > j) {
            SBUtils.sbMove(nested.self.FBuffer, j + 1, nested.self.FBuffer, 0, len - j - 1);
          };
          len = len - j - 1;
          nested.self.FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(nested.self.FBuffer, new byte[len], false, true);
          // The header line is ASCII, so its byte count times FASCIICharSize gives the
          // input-encoding size.
          nested.self.FProcessedLength += (j + 1) * nested.self.FASCIICharSize;
          i = 0;
          nested.self.FState = 1;
        };
        if (nested.self.FState == 1) {
          while (true) {
            k = i;
            while (true) {
              if (i < len && (nested.self.FBuffer[i] & 0xff) != 10) {
                i++;
              } else {
                break;
              }
            };
            // No LF remains. Over 1024 buffered bytes with no complete line is rejected; otherwise
            // i is reset to the line start so only finished lines are consumed.
            if (len == i) {
              if (len > 1024) {
                throw new EElPGPVerifyingStreamException("Invalid header line");
              };
              i = k;
              break;
            };
            // Trailing CRs are dropped; j ends on the last non-CR byte, or at k-1 for a blank
            // line.
            for(j = i - 1; j >= k; j--) {
              if ((nested.self.FBuffer[j] & 0xff) == 13) {
              } else {
                break;
              }
            };
            i++;
            // an empty line ends the headers
            if (k > j) {
              result = true;
              break;
            };
            head = (byte[]) system.fpc_setlength_dynarr_generic(head, new byte[j - k + 1], false, true);
            SBUtils.sbMove(nested.self.FBuffer, k, head, 0, j - k + 1);
            nested.self.FHeaders.add(SBStrUtils.utf8ToStr(head));
          }
          // Only bytes up to i, the start of the incomplete line or the byte after the blank line,
          // are counted and removed.
          nested.self.FProcessedLength += SBPGPUtils.sizeOfMessageInEncoding(nested.self.FInputEncoding, nested.self.FBuffer, 0, i);
          SBUtils.sbMove(nested.self.FBuffer, i, nested.self.FBuffer, 0, len - i);
          nested.self.FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(nested.self.FBuffer, new byte[len - i], false, true);
        }
      }
    } finally {
      byte[][] finally5 = new byte[1][];
      finally5[0] = head;
      SBUtils.releaseArray(finally5);
      head = finally5[0];
    }
    return result;
}

   /**
    * Copies complete lines of signed text into a scratch buffer for hashing and output. It joins
    * lines with CRLF, strips trailing whitespace and removes dash escapes. An incomplete line that
    * could still turn into a dash line or an escape is left in FBuffer for the next block. On a
    * line starting with two dashes, the state switches to 3 and dearmoring starts.
    */
   public static final void processTextBlock(SBPGPStreams_NestedVars nested) {
    byte[]  buffer = new byte[0];
    byte[]  specialBuffer = new byte[0];
    try {
      {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        int len = 0;
        int bufSize = 0;
        int bufPos = 0;
        boolean doneWithLine = false;
        i = 0;
        len = nested.self.FBuffer != null ? nested.self.FBuffer.length : 0;
        // The two extra bytes leave room for the CRLF put before a line.
        bufSize = len + 2;
        buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[bufSize], false, true);
        bufPos = 0;
        while (true) {
          // a line starting with two dashes ends the signed text; the rest goes to the dearmoring stream
          if (nested.self.FLineBeginning && len - i >= 2 && (nested.self.FBuffer[i] & 0xff) == 45 && (nested.self.FBuffer[i + 1] & 0xff) == 45) {
            // Text gathered before the dash line is flushed first, so hash and output cover
            // everything before it.
            if (bufPos > 0) {
              nested.self.FHashingPool.update(buffer, 0, bufPos);
              nested.self.writeToOutput(buffer, 0, bufPos);
            };
            nested.self.FProcessedLength += SBPGPUtils.sizeOfMessageInEncoding(nested.self.FInputEncoding, nested.self.FBuffer, 0, i);
            SBUtils.sbMove(nested.self.FBuffer, i, nested.self.FBuffer, 0, len - i);
            nested.self.FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(nested.self.FBuffer, new byte[len - i], false, true);
            nested.self.FState = 3;
            // Starts the dearmoring stream, which pulls the rest through onDearmoringStreamRead
            // beginning with the bytes just kept in FBuffer.
            nested.self.FDearmoringStream.process(null, null);
            return;
          };
          k = i;
          while (true) {
            if (i < len && (nested.self.FBuffer[i] & 0xff) != 10) {
              i++;
            } else {
              break;
            }
          };
          if (len == i) {
            doneWithLine = false;
          } else {
            doneWithLine = true;
          };
          // An unfinished line at a line start with under two bytes, or starting with a dash, may
          // still be a dash line or "- " escape; j = k-1 makes the consume step below keep it.
          if (!doneWithLine && nested.self.FLineBeginning && (i - k < 2 || (nested.self.FBuffer[k] & 0xff) == 45)) {
            j = k - 1;
            break;
          };
          for(j = i - 1; j >= k; j--) {
            if ((nested.self.FBuffer[j] & 0xff) == 13) {
            } else {
              break;
            }
          };
          i++;
          specialBuffer = new byte[0];
          j += 1;
          // Scans the trailing run of spaces and tabs backwards, prepending each tab so they stay
          // in source order. For "ab", space, tab, CR, LF: the CR loop leaves j on the tab,
          // specialBuffer becomes one tab, and j stops on "b", so content is "ab".
          for(j--; j >= k; j--) {
            if ((nested.self.FBuffer[j] & 0xff) == 32 || (nested.self.FBuffer[j] & 0xff) == 9) {
              if ((nested.self.FBuffer[j] & 0xff) == 9) {
                specialBuffer = (byte[]) system.fpc_setlength_dynarr_generic(specialBuffer, new byte[((specialBuffer != null) ? specialBuffer.length : 0) + 1], false, true);
                for (l = ((specialBuffer != null) ? specialBuffer.length : 0) - 1; l >= 1; l--) {
                  specialBuffer[l] = specialBuffer[l - 1];
                }
                specialBuffer[0] = nested.self.FBuffer[j];
              };
            } else {
              break;
            }
          }
          // Grows the buffer so it holds this line's content plus a CRLF.
          if (bufSize - bufPos < j + 3 - k) {
            bufSize = j + (bufSize + 3) - k;
            buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[bufSize], false, true);
          };
          // The CRLF goes before every line except the first, so the line break before the dash
          // line is never hashed or output.
          if (nested.self.FLineBeginning && !nested.self.FFirstLine) {
            buffer[bufPos] = 13;
            buffer[bufPos + 1] = 10;
            nested.self.FBuggyHashingPool.update(buffer, bufPos, 2);
            bufPos += 2;
          };
          // A dash escape ("-" then space) is removed before the line is hashed and output.
          if (nested.self.FLineBeginning && k + 1 <= j && (nested.self.FBuffer[k] & 0xff) == 45 && (nested.self.FBuffer[k + 1] & 0xff) == 32) {
            k += 2;
            nested.self.FLineBeginning = false;
          };
          if (k <= j) {
            SBUtils.sbMove(nested.self.FBuffer, k, buffer, bufPos, j - k + 1);
            nested.self.FBuggyHashingPool.update(nested.self.FBuffer, k, j - k + 1);
            bufPos += j - k + 1;
          };
          // An unfinished line leaves FLineBeginning false, so the next block continues the same
          // line without adding a CRLF or checking for dashes.
          nested.self.FLineBeginning = doneWithLine;
          if (doneWithLine) {
            nested.self.FFirstLine = false;
          };
          if (doneWithLine) {
            // Trailing tabs reach only FBuggyHashingPool, and only once the line is known to be
            // complete.
            if ((specialBuffer != null ? specialBuffer.length : 0) > 0) {
              nested.self.FBuggyHashingPool.update(specialBuffer, 0, specialBuffer != null ? specialBuffer.length : 0);
            };
          } else {
            break;
          }
        }
        // For an unfinished line, trailing whitespace after j stays in FBuffer. It is judged again
        // when the rest of the line arrives.
        nested.self.FProcessedLength += SBPGPUtils.sizeOfMessageInEncoding(nested.self.FInputEncoding, nested.self.FBuffer, 0, j + 1);
        if (len - 1 > j) {
          SBUtils.sbMove(nested.self.FBuffer, j + 1, nested.self.FBuffer, 0, len - j - 1);
        };
        nested.self.FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(nested.self.FBuffer, new byte[len - j - 1], false, true);
        if (bufPos > 0) {
          nested.self.FHashingPool.update(buffer, 0, bufPos);
          nested.self.writeToOutput(buffer, 0, bufPos);
        };
      }
    } finally {
      byte[][] finally6 = new byte[1][];
      finally6[0] = buffer;
      byte[][] finally7 = new byte[1][];
      finally7[0] = specialBuffer;
      SBUtils.releaseArrays(finally6, finally7);
      buffer = finally6[0];
      specialBuffer = finally7[0];
    }
}

  /**
   * Drops hash state and parsed signature entities once a message is done.
   */
  @Override
   protected void nFinalize() {
    FHashingPool.clear();
    FBuggyHashingPool.clear();
    destroySignatureEntities();
};

   /**
    * Parses the packets in FSignatures and builds a signature object for each one. It reports
    * their key IDs, then gives each signature a validity and reports the results. The order is:
    * drive the processor to completion, fire OnKeyIDs, verify, fire OnSignatures, finalize, then
    * fire OnFinish.
    */
   protected final void checkSignatures() {
    try {
      byte[]  tmpKeyID = new byte[8];
      TElFindPublicKeyByIDResult findRes = new TElFindPublicKeyByIDResult();
      TElPGPSignature[] sigs = new TElPGPSignature[0];
      TSBPGPSignatureValidity[] vals = new TSBPGPSignatureValidity[0];
      system.fpc_initialize_array_object(vals, 0, TSBPGPSignatureValidity.svValid);
      byte[][] keyIDs = new byte[0][];
      TElPGPStreamProcessor processor = null;
      try {
        processor = new TElPGPStreamProcessor();
        processor.setOnRead(new TSBPGPReadEvent(this, "onProcessorRead", new Class[] {TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class}));
        processor.setOnPacket(new TSBPGPPacketEvent(this, "onProcessorPacket", new Class[] {TObject.class, byte.class, TElPGPEntity[].class, TSBBoolean.class}));
        processor.setOnFinish(new TNotifyEvent(this, "onProcessorFinish", new Class[] {TObject.class}));
        // In async mode the processor pulls its input through onProcessorRead. It is pumped with
        // dataAvailable until onProcessorFinish sets FProcessorFinished.
        processor.setAsyncMode(true);
        FProcessorFinished = false;
        processor.process(null, null);
        try {
          try {
            while (!FProcessorFinished) {
              processor.dataAvailable();
            }
          } finally {
            Object[] finallyHolder9 = new Object[1];
            finallyHolder9[0] = processor;
            SBUtils.freeAndNil(finallyHolder9);
            processor = (TElPGPStreamProcessor) finallyHolder9[0];
          }
        } catch (Exception e) {
          // If the default handler does not take the exception, state is cleared and the failure
          // is reported as an invalid signature; otherwise the exception is rethrown.
          if (!SBUtils.defaultExceptionHandler(e)) {
            nFinalize();
            throw new EElPGPDearmoringStreamException("Invalid signature");
          } else {
            throw e;
          }
        }
        sigs = (TElPGPSignature[]) system.fpc_setlength_dynarr_generic(sigs, new TElPGPSignature[FSignatureEntities.getCount()], false, true);
        vals = new TSBPGPSignatureValidity[FSignatureEntities.getCount()];
        system.fpc_initialize_array_object(vals, 0, TSBPGPSignatureValidity.svValid);
        // Key IDs are 8 bytes, one row per signature entity.
        keyIDs = (byte[][]) system.fpc_setlength_dynarr_multidim(keyIDs, new byte[FSignatureEntities.getCount()][8], false, 2, 'B');
        {
          int i = 0;
          int last = FSignatureEntities.getCount() - 1;
          i = 0;
          if (last >= i) {
            i--;
            do {
              i++;
              sigs[i] = new TElPGPSignature(((TElPGPSignatureEntity) FSignatureEntities.getItem(i)));
              system.fpc_copy_shallow_array((sigs[i].signerKeyID()), (tmpKeyID), -1, -1);
              system.fpc_copy_shallow_array((tmpKeyID), (keyIDs[i]), -1, -1);
            } while (last > i);
          }
        }
        // FKeyring is read only after this event, so a handler may still set it before the keys
        // are looked up.
        if (FOnKeyIDs.method.code != null)
          FOnKeyIDs.invoke(this, keyIDs);
        {
          int i = 0;
          try {
            {
              TElPGPCustomPublicKey key = null;
              int total = 0;
              int hashAlgIndex = 0;
              TElHashFunction hashFunc = null;
              int last1 = (sigs != null ? sigs.length : 0) - 1;
              i = 0;
              if (last1 >= i) {
                i--;
                do {
                  i++;
                  // No keyring, or no key found for the signer ID, gives svNoKey; a hash algorithm
                  // not named in the headers gives svUnknownAlgorithm.
                  if (FKeyring == null) {
                    vals[i] = TSBPGPSignatureValidity.svNoKey;
                  } else {
                    system.fpc_copy_shallow_array((sigs[i].signerKeyID()), (tmpKeyID), -1, -1);
                    FKeyring.findPublicKeyByID(tmpKeyID, 0).fpcDeepCopy(findRes);
                    key = findRes.Key;
                    total = findRes.Total;
                    if (total <= 0) {
                      vals[i] = TSBPGPSignatureValidity.svNoKey;
                    } else {
                      // The index is taken from FHashingPool and also used on FBuggyHashingPool;
                      // this works because createHashContexts adds the same algorithms to both
                      // pools in the same order.
                      hashAlgIndex = FHashingPool.getContextByAlgorithm(sigs[i].getHashAlgorithm());
                      if (hashAlgIndex < 0) {
                        vals[i] = TSBPGPSignatureValidity.svUnknownAlgorithm;
                      } else {
                        // Each verify gets its own clone, so the pool's state is left intact for
                        // the next signature.
                        hashFunc = (TElHashFunction) FHashingPool.getHashFunctions(hashAlgIndex).clone();
                        if (!key.verify(hashFunc, sigs[i])) {
                          // fall back to the hash that also covers line breaks and trailing tabs
                          hashFunc = (TElHashFunction) FBuggyHashingPool.getHashFunctions(hashAlgIndex).clone();
                          if (!key.verify(hashFunc, sigs[i])) {
                            vals[i] = TSBPGPSignatureValidity.svCorrupted;
                          } else {
                            vals[i] = TSBPGPSignatureValidity.svValid;
                            // Valid only with the second pool's hash, so the signature is flagged
                            // as not strictly valid.
                            sigs[i].setStrictlyValid(false);
                          }
                        } else {
                          vals[i] = TSBPGPSignatureValidity.svValid;
                          sigs[i].setStrictlyValid(true);
                        }
                      }
                    }
                  }
                } while (last1 > i);
              }
              if (FOnSignatures.method.code != null)
                FOnSignatures.invoke(this, sigs, vals);
            }
          } finally {
            {
              // Every signature object is freed even if verification or the event handler throws.
              int last2 = (sigs != null ? sigs.length : 0) - 1;
              i = 0;
              if (last2 >= i) {
                i--;
                do {
                  i++;
                  Object[] finallyHolder8 = new Object[1];
                  finallyHolder8[0] = sigs[i];
                  SBUtils.freeAndNil(finallyHolder8);
                  sigs[i] = (TElPGPSignature) finallyHolder8[0];
                } while (last2 > i);
              }
            }
          }
        }
        nFinalize();
        if (FOnFinish.method.code != null)
          FOnFinish.invoke(this);
      } finally {
        sigs = new TElPGPSignature[0];
        vals = new TSBPGPSignatureValidity[0];
        system.fpc_initialize_array_object(vals, 0, TSBPGPSignatureValidity.svValid);
      }
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
};

   /**
    * Builds both hash pools from the armor headers. Every header with the hash prefix adds each
    * algorithm it names, and unknown names are skipped. A hash header that names nothing supported
    * raises an exception. With no hash header at all, algorithm ID 1 (MD5 in OpenPGP) is used.
    */
   protected final void createHashContexts() {
    {
      String hashListStr = "";
      String hashAlg = "";
      int i = 0;
      int j = 0;
      boolean addMD5 = false;
      addMD5 = true;
      FHashingPool.clear();
      FBuggyHashingPool.clear();
      {
        int last = FHeaders.getCount() - 1;
        i = 0;
        if (last >= i) {
          i--;
          do {
            i++;
            hashListStr = FHeaders.getString(i);
            // Only the first constLength(HASHLINE) bytes of the header are compared, so any header
            // starting with that prefix counts.
            if (SBUtils.compareMem(SBUtils.bytesOfString(TByteArrayConst.assign(SBPGPStreams.HASHLINE)), 0, SBUtils.bytesOfString(hashListStr), 0, SBUtils.constLength(SBPGPStreams.HASHLINE))) {
              addMD5 = false;
              // Substring positions are 1-based; this skips the prefix.
              hashListStr = SBStrUtils.stringSubstring(hashListStr, SBUtils.constLength(SBPGPStreams.HASHLINE) + 1);
              try {
                while (true) {
                  {
                    if (hashListStr == null) {
                      j = 0;
                    } else {
                      j = hashListStr.length();
                    };
                    if (j <= 0) {
                      break;
                    }
                  };
                  // Splits on commas. For "SHA256,SHA1" the comma is at 7, giving "SHA256" (1..6)
                  // and a remainder "SHA1" from position 8 with length 11-7=4.
                  j = SBStrUtils.stringIndexOf(hashListStr, ',');
                  if (j < 1) {
                    hashAlg = hashListStr;
                    hashListStr = "";
                  } else {
                    hashAlg = SBStrUtils.stringSubstring(hashListStr, 1, j - 1);
                    hashListStr = SBStrUtils.stringSubstring(hashListStr, j + 1, ((hashListStr == null) ? 0 : hashListStr.length()) - j);
                  };
                  hashAlg = SBStrUtils.stringTrim(SBStrUtils.stringToUpper(hashAlg));
                  j = SBPGPUtils.str2HashAlg(hashAlg);
                  // Names str2HashAlg does not recognize are skipped rather than rejected.
                  if (j == -1) {
                    continue;
                  };
                  FHashingPool.add(j, true);
                  FBuggyHashingPool.add(j, true);
                };
              } finally {
                String[] finally11 = new String[1];
                finally11[0] = hashListStr;
                SBUtils.releaseString(finally11);
                hashListStr = finally11[0];
                String[] finally12 = new String[1];
                finally12[0] = hashAlg;
                SBUtils.releaseString(finally12);
                hashAlg = finally12[0];
              };
            };
          } while (last > i);
        }
      };
      if (!addMD5) {
        if (FHashingPool.getCount() == 0) {
          throw new EElPGPUnsupportedAlgorithmException("Unsupported hash algorithm");
        }
      } else {
        FHashingPool.add(1, true);
        FBuggyHashingPool.add(1, true);
      }
    }
}

  /**
   * The default encoding is 2 with one byte per character, which is the direct path without
   * conversion.
   */
  public TElPGPClearTextVerifyingStream() {
    this.FOnKeyIDs = new TSBPGPKeyIDsEvent();
    this.FOnSignatures = new TSBPGPSignaturesEvent();
    FHeaders = new TElStringList();
    FSignatureEntities = new ArrayList();
    FHashingPool = new TElPGPHashingPool();
    FBuggyHashingPool = new TElPGPHashingPool();
    FDearmoringStream = new TElPGPDearmoringStream();
    FInputEncoding = 2;
    FASCIICharSize = 1;
  }

  @Override
  public void Destroy() {
    // Entities are freed before the list itself is freed.
    destroySignatureEntities();
    {
      Object[] finallyHolder13 = new Object[1];
      finallyHolder13[0] = FSignatureEntities;
      SBUtils.freeAndNil(finallyHolder13);
      FSignatureEntities = (ArrayList) finallyHolder13[0];
    }
    {
      Object[] finallyHolder14 = new Object[1];
      finallyHolder14[0] = FDearmoringStream;
      SBUtils.freeAndNil(finallyHolder14);
      FDearmoringStream = (TElPGPDearmoringStream) finallyHolder14[0];
    }
    {
      Object[] finallyHolder15 = new Object[1];
      finallyHolder15[0] = FHashingPool;
      SBUtils.freeAndNil(finallyHolder15);
      FHashingPool = (TElPGPHashingPool) finallyHolder15[0];
    }
    {
      Object[] finallyHolder16 = new Object[1];
      finallyHolder16[0] = FBuggyHashingPool;
      SBUtils.freeAndNil(finallyHolder16);
      FBuggyHashingPool = (TElPGPHashingPool) finallyHolder16[0];
    }
    {
      Object[] finallyHolder17 = new Object[1];
      finallyHolder17[0] = FHeaders;
      SBUtils.freeAndNil(finallyHolder17);
      FHeaders = (TElStringList) finallyHolder17[0];
    }
    {
      byte[][] finally18 = new byte[1][];
      finally18[0] = FUnicodeSpool;
      SBUtils.releaseArray(finally18);
      FUnicodeSpool = finally18[0];
    }
    {
      byte[][] finally19 = new byte[1][];
      finally19[0] = FSignatures;
      SBUtils.releaseArray(finally19);
      FSignatures = finally19[0];
    }
    FKeyring = null;
    super.Destroy();
  }

  /**
   * Reads up to 65536 bytes per call and pushes them through the text state machine. Once state 3
   * is reached, each call drives the dearmoring stream instead.
   */
  @Override
  public void dataAvailable() {
    TSBBoolean last = new TSBBoolean();
    byte[]  buffer = new byte[0];
    try {
      int sz = 0;
      int read = 0;
      TSBBoolean.assign(false).fpcDeepCopy(last);
      if (super.FState != 3) {
        TSBBoolean.assign(false).fpcDeepCopy(last);
        buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[65536], false, true);
        byte[][] inputBuf = new byte[1][];
        inputBuf[0] = buffer;
        read = readFromInput(inputBuf, 65536, last);
        buffer = inputBuf[0];
        // The same two-pass conversion as in onDearmoringStreamRead. It leaves the bytes the
        // converter did not consume in FUnicodeSpool.
        if (FInputEncoding != 2) {
          sz = FUnicodeSpool != null ? FUnicodeSpool.length : 0;
          FUnicodeSpool = (byte[]) system.fpc_setlength_dynarr_generic(FUnicodeSpool, new byte[sz + read], false, true);
          SBUtils.sbMove(buffer, 0, FUnicodeSpool, sz, read);
          sz = FUnicodeSpool != null ? FUnicodeSpool.length : 0;
          read = 0;
          int[] spoolSize = new int[] {sz};
          int[] outSize = new int[] {read};
          SBPGPUtils.unicodeMessageToUtf8(FInputEncoding, FUnicodeSpool, 0, spoolSize,
            buffer, 0, outSize);
          sz = spoolSize[0];
          read = outSize[0];
          buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[read], false, true);
          spoolSize = new int[] {sz};
          outSize = new int[] {read};
          SBPGPUtils.unicodeMessageToUtf8(FInputEncoding, FUnicodeSpool, 0, spoolSize,
            buffer, 0, outSize);
          sz = spoolSize[0];
          read = outSize[0];
          buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[read], false, true);
          if ((FUnicodeSpool != null ? FUnicodeSpool.length : 0) > sz) {
            SBUtils.sbMove(FUnicodeSpool, sz, FUnicodeSpool, 0, ((FUnicodeSpool != null) ? FUnicodeSpool.length : 0) - sz);
          };
          FUnicodeSpool = (byte[]) system.fpc_setlength_dynarr_generic(FUnicodeSpool, new byte[((FUnicodeSpool != null) ? FUnicodeSpool.length : 0) - sz], false, true);
          processBlock(buffer, 0, read);
        } else {
          processBlock(buffer, 0, read);
        };
        // Input ended before the signature block began. Any state other than 255 raises an
        // exception; state 255 finalizes and fires OnFinish.
        if (TSBBoolean.assign(last) && super.FState != 3) {
          if (super.FState != 255) {
            throw new EElPGPVerifyingStreamException("Unexpected end of data");
          };
          nFinalize();
          if (FOnFinish.method.code != null)
            FOnFinish.invoke(this);
        };
      } else {
        FDearmoringStream.dataAvailable();
      }
    } finally {
      byte[][] finally21 = new byte[1][];
      finally21[0] = buffer;
      SBUtils.releaseArray(finally21);
      buffer = finally21[0];
    }
};

  public TElPGPKeyring getKeyring() {
    return FKeyring;
  }

  public void setKeyring(TElPGPKeyring newValue) {
    FKeyring = newValue;
  }

  public int getInputEncoding() {
    return FInputEncoding;
  }

  /**
   * Takes effect at the next initialize, where FASCIICharSize is derived from it.
   */
  public void setInputEncoding(int newValue) {
    FInputEncoding = newValue;
  }

  /**
   * The event fields are never replaced. Getters and setters move their contents with fpcDeepCopy.
   */
  public TSBPGPKeyIDsEvent getOnKeyIDs() {
    TSBPGPKeyIDsEvent result = new TSBPGPKeyIDsEvent();
    FOnKeyIDs.fpcDeepCopy(result);
    return result;
  }

  public void setOnKeyIDs(TSBPGPKeyIDsEvent newValue) {
    newValue.fpcDeepCopy(FOnKeyIDs);
  }

  public TSBPGPSignaturesEvent getOnSignatures() {
    TSBPGPSignaturesEvent result = new TSBPGPSignaturesEvent();
    FOnSignatures.fpcDeepCopy(result);
    return result;
  }

  public void setOnSignatures(TSBPGPSignaturesEvent newValue) {
    newValue.fpcDeepCopy(FOnSignatures);
  }

/**
 * Empty; the static block calls it when the class loads.
 */
static public void fpc_init_typed_consts_helper()  {
}

  // rethrows checked exceptions without declaring them
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The generic cast is erased at runtime, so a checked Throwable passes through without a
    // throws clause.
    throw (T) thrown;
  }

}

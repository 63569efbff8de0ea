/*
 * Base of pull-driven byte streams. process resets the state and, unless async mode is on, calls
 * dataAvailable until the read handler reports the last block. Each dataAvailable call reads up to
 * 65536 bytes, adds them to FProcessedLength, and hands them to the subclass's processBlock, which
 * keeps partial data in FBuffer and writes results through writeToOutput. FState 255 marks a
 * complete boundary; input that ends in any other state throws. In async mode, the caller calls
 * dataAvailable itself until the finish event fires.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import java.util.Arrays;

import org.freepascal.rtl.TObject;

public abstract class TElPGPStream extends TObject {
  byte[] FBuffer = new byte[0];
  int FState;
  long FProcessedLength;
  boolean FAsyncMode;
  boolean FInputFinished;
  TObject FSourceData;
  TObject FDestData;
  TSBPGPReadEvent FOnRead = new TSBPGPReadEvent();
  TSBPGPWriteEvent FOnWrite = new TSBPGPWriteEvent();
  TNotifyEvent FOnFinish = new TNotifyEvent();

  public void setOnRead(TSBPGPReadEvent newValue) {
    // Copies the handler into the stream's own event, so later changes to the argument have no
    // effect.
    newValue.fpcDeepCopy(FOnRead);
  }

  public void setOnWrite(TSBPGPWriteEvent newValue) {
    newValue.fpcDeepCopy(FOnWrite);
  }

  public void setOnFinish(TNotifyEvent newValue) {
    newValue.fpcDeepCopy(FOnFinish);
  }

  public void setAsyncMode(boolean newValue) {
    FAsyncMode = newValue;
  }

  public long getProcessedLength() {
    return FProcessedLength;
  }

  protected void initialize() {
    FState = 0;
    FProcessedLength = 0;
  }

  protected abstract void processBlock(byte[] buffer, int index, int size);

  protected void nFinalize() {
    FBuffer = new byte[0];
  }

  public void process(TObject sourceData, TObject destData) {
    FSourceData = sourceData;
    FDestData = destData;
    FInputFinished = false;
    FBuffer = new byte[0];
    initialize();
    while (!FAsyncMode && !FInputFinished) {
      dataAvailable();
    }
  }

  public void dataAvailable() {
    TSBBoolean last = new TSBBoolean();
    byte[][] buffer = new byte[1][];
    int read = readFromInput(buffer, 65536, last);
    FProcessedLength += read;
    processBlock(buffer[0], 0, read);
    if (TSBBoolean.assign(last)) {
      // Checked only on the last block, after processBlock has already consumed it.
      if (FState != 255) {
        throw new EElPGPDearmoringStreamException("Unexpected end of data");
      }
      nFinalize();
      if (FOnFinish.method.code != null)
        FOnFinish.invoke(this);
    }
  }

  protected int readFromInput(byte[][] buffer, int size, TSBBoolean last) {
    int[] written = new int[1];
    // Reallocates only when the buffer is missing or shorter than the request.
    if (buffer[0] == null || buffer[0].length < size) {
      buffer[0] = new byte[size];
    }
    // After the last block, any further call reports last again with zero bytes and skips the read
    // handler.
    if (FInputFinished) {
      TSBBoolean.assign(true).fpcDeepCopy(last);
    } else {
      // The read event must be set before processing: unlike the write and finish events, it is
      // invoked without a check for code.
      FOnRead.invoke(this, FSourceData, buffer, size, written, last);
      FInputFinished = TSBBoolean.assign(last);
    }
    return written[0];
  }

  protected void writeToOutput(byte[] buffer, int index, int size) {
    if (FOnWrite.method.code != null)
      FOnWrite.invoke(this, FDestData, buffer, index, size);
  }

  protected void writeToInternalBuffer(byte[] buffer, int index, int size) {
    int oldSize = FBuffer.length;
    // Grows by copying, so each append copies everything already buffered.
    FBuffer = Arrays.copyOf(FBuffer, oldSize + size);
    SBUtils.sbMove(buffer, index, FBuffer, oldSize, size);
  }
}

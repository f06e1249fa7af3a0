package com.ix.r2.ruby.keyclient.cmd;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * One command for the key card and its response.
 *
 * Framing over GATT: the command header written to A007 is
 * CLA INS P1 P2 Lc(2 bytes, big endian) Le(2 bytes, big endian) F, where F is 1 when Lc bytes of
 * input data follow through A008 and 0 otherwise. The input data goes to A008 in chunks of at most
 * DATA_CHUNK_SIZE bytes. The response read from A009 is the output data followed by the status
 * word SW1 SW2, in chunks of at most DATA_CHUNK_SIZE bytes; a status-only reply reaches
 * parseOutputDataPacket as the entry {0x01, 0x02, SW1, SW2} (see CmdProcessor.onReadFromA009).
 */
public class CmdPacket {
    public static final int DATA_CHUNK_SIZE = 20;

    public CmdPriority priority = CmdPriority.NORMAL;
    public int cla;
    public int ins;
    public int pram1;
    public int pram2;
    public int expectedOutput;
    public ScheduledFuture<?> cmdHandle;

    private byte[] inputData;
    private int inputDataOffset = 0;
    private CmdProcessor.CmdResultCallback cmdResultListener;

    private CmdPacket(Builder builder) {
        cla = builder.cla;
        ins = builder.ins;
        pram1 = builder.pram1;
        pram2 = builder.pram2;
        inputData = builder.inputData;
        expectedOutput = builder.expectedOutput;
    }

    public void setCmdResultListener(CmdProcessor.CmdResultCallback listener) {
        cmdResultListener = listener;
    }

    public CmdPriority getPriority() {
        return priority;
    }

    public byte[] getInputCmdPacket() {
        // Each call starts the data transfer over.
        inputDataOffset = 0;
        int lc = inputData == null ? 0 : inputData.length;
        return new byte[]{
                (byte) cla, (byte) ins, (byte) pram1, (byte) pram2,
                (byte) (lc >> 8), (byte) lc,
                (byte) (expectedOutput >> 8), (byte) expectedOutput,
                (byte) (lc > 0 ? 1 : 0)
        };
    }

    /**
     * @return the next chunk of input data, or null when all of it has been handed out
     */
    public byte[] getInputDataPacket() {
        if (inputData == null || inputDataOffset >= inputData.length) {
            return null;
        }
        int end = Math.min(inputData.length, inputDataOffset + DATA_CHUNK_SIZE);
        byte[] chunk = Arrays.copyOfRange(inputData, inputDataOffset, end);
        inputDataOffset = end;
        return chunk;
    }

    /**
     * Joins the response chunks and reports (status, data) to the listener. Status is the signed
     * 16-bit status word, so 0x9000 gives -28672.
     */
    public void parseOutputDataPacket(List<byte[]> chunks) {
        byte[] data;
        int status;
        byte[] last = chunks.isEmpty() ? null : chunks.get(chunks.size() - 1);
        if (last != null && last.length == 4 && last[0] == 0x01 && last[1] == 0x02) {
            status = (short) (((last[2] & 0xFF) << 8) | (last[3] & 0xFF));
            data = null;
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] chunk : chunks) {
                out.write(chunk, 0, chunk.length);
            }
            byte[] all = out.toByteArray();
            if (all.length < 2) {
                notifyResult(CmdResultCode.ERROR_NO_DATA, null);
                return;
            }
            status = (short) (((all[all.length - 2] & 0xFF) << 8) | (all[all.length - 1] & 0xFF));
            data = Arrays.copyOf(all, all.length - 2);
        }
        notifyResult(status, data);
    }

    /**
     * Result of a device-name read: the raw value of characteristic 0x2A00.
     */
    public void outputDataPacket(byte[] deviceName) {
        notifyResult(CmdResultCode.SUCCESS, deviceName);
    }

    public void onTimeOut() {
        notifyResult(CmdResultCode.ERROR_TIMEOUT, null);
    }

    private void notifyResult(int status, byte[] data) {
        if (status != CmdResultCode.SUCCESS) {
            CmdManager.setLastError(status);
        }
        if (cmdResultListener != null) {
            cmdResultListener.onSuccess(status, data);
        }
    }

    public static class Builder {
        private int cla;
        private int ins;
        private int pram1;
        private int pram2;
        private byte[] inputData;
        private int expectedOutput;

        public Builder setCla(int cla) {
            this.cla = cla;
            return this;
        }

        public Builder setIns(int ins) {
            this.ins = ins;
            return this;
        }

        public Builder setPram1(int pram1) {
            this.pram1 = pram1;
            return this;
        }

        public Builder setPram2(int pram2) {
            this.pram2 = pram2;
            return this;
        }

        public Builder setInputData(byte[] inputData) {
            this.inputData = inputData;
            return this;
        }

        public Builder setExpectedOutput(int expectedOutput) {
            this.expectedOutput = expectedOutput;
            return this;
        }

        public CmdPacket build() {
            return new CmdPacket(this);
        }
    }
}

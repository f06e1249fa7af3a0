/*
 * Takes a CmdPacket built with fixed header values through three stages: the header packet, the
 * input data pulled chunk by chunk until null, and the parsing of reply chunks. The result arrives
 * through the packet's listener, which stores it in status and output for the assertions.
 */
package com.ix.r2.ruby.keyclient.cmd;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The card command framing CmdProcessor drives: header, input chunks and response parsing.
 */
public class CmdPacketTest {
    /**
     * Written by the listener of the most recently built packet. Each test reads them after
     * parsing or after a timeout.
     */
    private int status;
    private byte[] output;

    private CmdPacket packet(byte[] input) {
        CmdPacket packet = new CmdPacket.Builder().setCla(0x81).setIns(0x92).setPram1(2).setPram2(0xA0)
                .setInputData(input).setExpectedOutput(0x24).build();
        packet.setCmdResultListener(new CmdProcessor.CmdResultCallback() {
            @Override
            public void onSuccess(int resultCode, byte[] outputData) {
                status = resultCode;
                output = outputData;
            }
        });
        return packet;
    }

    @Test
    public void headerFlagsFollowingDataAndDataGoesOutInChunks() {
        byte[] input = new byte[45];
        for (int i = 0; i < input.length; i++) {
            input[i] = (byte) i;
        }
        CmdPacket packet = packet(input);
        byte[] header = packet.getInputCmdPacket();
        // Reads as class, instruction and the two parameters, then the input length 45 as two
        // bytes (0, 45), then the expected output 0x24 as two bytes, then a final 1 because input
        // data follows.
        assertArrayEquals(new byte[]{(byte) 0x81, (byte) 0x92, 2, (byte) 0xA0, 0, 45, 0, 0x24, 1}, header);

        List<Byte> sent = new ArrayList<>();
        byte[] chunk;
        int chunks = 0;
        // Chunks are pulled until getInputDataPacket returns null.
        while ((chunk = packet.getInputDataPacket()) != null) {
            chunks++;
            for (byte b : chunk) {
                sent.add(b);
            }
        }
        // The test checks only the chunk count, the total of 45 bytes and that the last byte sent
        // is input[44]. How the bytes are split between chunks is not checked.
        assertEquals(3, chunks);
        assertEquals(45, sent.size());
        assertEquals((byte) 44, (byte) sent.get(44));
        // With no input, the final header byte is 0 and there is no data chunk.
        assertEquals(0, packet(null).getInputCmdPacket()[8]);
        assertNull(packet(null).getInputDataPacket());
    }

    @Test
    public void responseIsDataThenStatusWord() {
        CmdPacket packet = packet(null);
        List<byte[]> chunks = new ArrayList<>();
        chunks.add(new byte[]{1, 2, 3});
        chunks.add(new byte[]{4, (byte) 0x90, 0x00});
        // The chunks are joined. The last two bytes, 0x90 0x00, form the status word, and the four
        // bytes before them are the output.
        packet.parseOutputDataPacket(chunks);
        assertEquals(CmdResultCode.SUCCESS, status);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, output);
    }

    @Test
    public void statusOnlyReplyAndTimeoutReportTheirCodes() {
        CmdPacket packet = packet(null);
        // The test expects this four-byte reply to give the MISSING_SERVICE_PUBLIC_KEY code with
        // no output data.
        packet.parseOutputDataPacket(Arrays.asList(new byte[]{0x01, 0x02, 0x66, 0x60}));
        assertEquals(CmdResultCode.MISSING_SERVICE_PUBLIC_KEY, status);
        assertNull(output);

        // A timeout reports through the same listener and overwrites status.
        packet.onTimeOut();
        assertEquals(CmdResultCode.ERROR_TIMEOUT, status);
    }
}

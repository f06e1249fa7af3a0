/*
 * Sends queued commands to a BLE peripheral one at a time and gathers each reply. addCmd queues a
 * packet on a single-thread scheduler, and dispatchNextCmd picks one whenever the busy flag is
 * clear. The chosen packet is written to characteristic 2, or for ins 0x2A00 characteristic 0 is
 * read, and a timeout task is started. The GATT callbacks below then drive a fixed sequence: data
 * packets go to characteristic 3, characteristic 1 is polled, and characteristic 4 is read chunk
 * by chunk into outputBuffer until an end marker arrives. The packet then parses the output, the
 * timeout is cancelled, and the next command is dispatched. init must run before addCmd because it
 * creates the queue.
 */
package com.ix.r2.ruby.keyclient.cmd;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.ix.r2.ruby.keyclient.KeyClientSetting;
import com.ix.r2.ruby.keyclient.impl.BLEKeyClientImpl;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CmdProcessor implements BLEKeyClientImpl.BleGattCallback {
    private static final String TAG = LogUtils.getTagPrefix() + "CmdProcessor";

    /**
     * Stays null until init runs, so addCmd before init fails inside the scheduler task.
     */
    private List<CmdPacket> cmdQueue;
    /**
     * The code reads indices 0 to 4, so the list needs at least five entries.
     */
    private List<BluetoothGattCharacteristic> characteristics; //index 0: 2A00, 1: A006, 2: A007, 3: A008, 4: A009
    private BluetoothGatt gatt;
    /**
     * Response chunks from characteristic 4 for the current command, kept across onReadFromA009
     * calls until an end marker or a timeout.
     */
    private List<byte[]> outputBuffer = new ArrayList<>();
    private ScheduledExecutorService scheduler;
    private int retryCount = 0;
    /**
     * Set when a packet is chosen and cleared by finishCurrentCmd, a timeout or resetBusyFlag.
     * While it is set, dispatchNextCmd returns without doing anything.
     */
    private boolean busy;
    /**
     * The callbacks and timeout tasks all act on this packet, which is replaced at each dispatch.
     */
    private CmdPacket currentPacket;
    private KeyClient keyClient;

    public CmdProcessor(KeyClient keyClient) {
        this.keyClient = keyClient;
        // A single thread runs the queue work, the timeout tasks and the callback handling, so
        // none of them overlap.
        scheduler = Executors.newScheduledThreadPool(1);
    }

    public void init(BluetoothGatt gatt, List<BluetoothGattCharacteristic> characteristics) {

        // Replaces any earlier queue, so commands still pending from a previous init are dropped.
        cmdQueue = new ArrayList<>();

        this.gatt = gatt;
        this.characteristics = characteristics;
    }

    public void addCmd(final CmdPacket packet) {
        // Posting to the scheduler keeps every queue change on one thread. If nothing is in
        // flight, the new packet is sent at once.
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                cmdQueue.add(packet);
                //dispatch cmd
                dispatchNextCmd();
            }
        });
    }

    /**
     * Does not cancel the pending timeout or dispatch anything, so queued commands wait until the
     * next addCmd or timeout calls dispatchNextCmd.
     */
    public void resetBusyFlag() {
        busy = false;
    }

    public interface CmdResultCallback {
        void onSuccess(int resultCode, byte[] outputData);
    }

    /**
     * Picks the next command: an exclusive one first (dropping every command queued before it),
     * then a top priority one, otherwise the oldest one.
     */
    private void dispatchNextCmd() {
        if (busy) {
            LogUtils.w(TAG, "busy now, return");
            return;
        }

        if (cmdQueue.size() == 0) {
            LogUtils.w(TAG, "no command, return");
            return;
        }

        int size = cmdQueue.size();
        // Example: queue [N, T, E, N] finds E at index 2, removes indices 2, 1 and 0, and leaves
        // [N]. The earlier T is dropped. The loop breaks right after the removal, so the stale
        // size is never used again.
        for (int i = 0; i < size; i++) {
            if (cmdQueue.get(i).getPriority() == CmdPriority.EXCLUSIVE) {
                currentPacket = cmdQueue.get(i);
                busy = true;
                //i is the command index
                removeCmdsUpTo(i);
                break;
            }
        }

        // Runs only when no exclusive command exists. It takes the first TOP in queue order: [N,
        // T1, T2] sends T1 and leaves [N, T2].
        if (!busy) {
            for (int i = 0; i < size; i++) {
                if (cmdQueue.get(i).getPriority() == CmdPriority.TOP) {
                    currentPacket = cmdQueue.get(i);
                    busy = true;
                    removeCmdAt(i);
                    break;
                }
            }
        }

        // Index 0 is the oldest command because addCmd appends.
        if (!busy) {
            currentPacket = cmdQueue.get(0);
            busy = true;
            removeCmdAt(0);
        }

        // busy is already true here, so any dispatch before this command finishes returns early.
        writeCmdPacket();
    }

    private void removeCmdsUpTo(int index) {
        // Removes from the highest index down so that removals do not shift the indices still to
        // be removed. Index 2 gives removals at 2, 1 and 0, which deletes exactly the first three.
        for (int i = index; i >= 0; i--) {
            cmdQueue.remove(i);
        }
    }

    private void removeCmdAt(int index) {
        cmdQueue.remove(index);
    }

    /**
     * The reply arrives through onReadFrom2A00 and not through the A006/A009 chain.
     */
    private void readDeviceName() {
        LogUtils.d(TAG, "execute2A00Cmd");
        BluetoothGattCharacteristic characteristic = characteristics.get(0);

        if (characteristic == null) {
            LogUtils.e(TAG, "execute2A00Cmd characteristic null");
            return;
        }

        // Runs on the scheduler thread, so it cannot interleave with callback handling.
        // finishCurrentCmd cancels it through cmdHandle.
        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                LogUtils.e(TAG, "executeCmd timeout");
                busy = false;

                currentPacket.onTimeOut();
                dispatchNextCmd();
            }
        };
        ScheduledFuture<?> handle = scheduler.schedule(timeoutRunnable, KeyClientSetting.BLE_CMD_TIMEOUT,
                TimeUnit.MILLISECONDS);
        currentPacket.cmdHandle = handle;

        // A false return is only logged. The pending timeout still ends the command and moves the
        // queue on.
        boolean result = gatt.readCharacteristic(characteristic);

        CmdManager.setLastCmd(currentPacket.ins);

        if (!result) {
            LogUtils.e(TAG, "execute2A00Cmd readCharacteristic fail");
        }
    }


    private void writeCmdPacket() {

        // A packet with ins 0x2A00 is read from characteristic 0 instead of being written.
        if(currentPacket.ins == 0x2A00) {
            readDeviceName();
            return;
        }

        // The command packet goes to characteristic 2. Any later data packets come from
        // getInputDataPacket and go to characteristic 3.
        byte[] inputData = currentPacket.getInputCmdPacket();
        if (characteristics != null) {
            BluetoothGattCharacteristic characteristic = characteristics.get(2);

            characteristic.setValue(inputData);

            if (gatt == null) {
                LogUtils.e(TAG, "executeCmd bluetoothGatt null");
                return;
            }

            Runnable timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    LogUtils.e(TAG, "executeCmd timeout");
                    busy = false;

                    currentPacket.onTimeOut();
                    // Also discards partial response chunks, so the next command starts with an
                    // empty buffer.
                    outputBuffer.clear();
                    dispatchNextCmd();
                }
            };
            ScheduledFuture<?> handle = scheduler.schedule(timeoutRunnable, KeyClientSetting.BLE_CMD_TIMEOUT,
                    TimeUnit.MILLISECONDS);
            currentPacket.cmdHandle = handle;

            boolean result = gatt.writeCharacteristic(characteristic);

            CmdManager.setLastCmd(currentPacket.ins);

            if (!result) {
                LogUtils.e(TAG, "writeToA007 writeCharacteristic fail");
            }
        }
    }

    @Override
    public void onWriteToA007(final byte[] data) {
        LogUtils.d(TAG, "A007: inputData:" + DataUtil.bytesToHexString(data));
        if (characteristics != null) {
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    //平台是否已经写完了数据
                    if (data != null && data.length > 0 && data[data.length - 1] != 0x00) {
                        BluetoothGattCharacteristic characteristic = characteristics.get(3);

                        byte[] inputData = currentPacket.getInputDataPacket();
                        if (inputData != null) {
                            characteristic.setValue(inputData);
                        }

                        if (!gatt.writeCharacteristic(characteristic)) {
                            LogUtils.e(TAG, "writeToA007 writeCharacteristic fail");
                        }
                    } else {
                        //平台完成写入数据，开始读回响应的数据
                        BluetoothGattCharacteristic characteristic = characteristics.get(1);
                        if (!gatt.readCharacteristic(characteristic)) {
                            LogUtils.e(TAG, "writeToA007 readCharacteristic fail");
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onWriteToA008(final byte[] data) {
        LogUtils.d(TAG, "A008: inputData:" + DataUtil.bytesToHexString(data));
        if (characteristics != null) {
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    // Data packets keep going to characteristic 3 while getInputDataPacket returns
                    // one. A null return starts the response read on characteristic 1.
                    byte[] inputData = currentPacket.getInputDataPacket();
                    if (inputData != null) {
                        BluetoothGattCharacteristic characteristic = characteristics.get(3);
                        characteristic.setValue(inputData);

                        if (!gatt.writeCharacteristic(characteristic)) {
                            LogUtils.e(TAG, "onWriteToA008 writeCharacteristic fail");
                        }
                    } else {
                        BluetoothGattCharacteristic characteristic = characteristics.get(1);
                        if (!gatt.readCharacteristic(characteristic)) {
                            LogUtils.e(TAG, "onWriteToA008 readCharacteristic fail");
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onReadFromA006(final byte[] data) {
        LogUtils.d(TAG, "A006: " + DataUtil.bytesToHexString(data));
        if (characteristics != null) {
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    if (data[data.length - 1] == (byte) 0xFF || data[data.length - 1] == (byte) 0x81) {
                        //if last byte 0xFF or 0x81, read A006 again after a short delay
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    //100 msec
                                    sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } finally {
                                    BluetoothGattCharacteristic characteristic = characteristics.get(1);
                                    if (!gatt.readCharacteristic(characteristic)) {
                                        LogUtils.e(TAG, "onReadFromA006 readCharacteristic fail");
                                    }
                                }
                            }
                        }.start();
                    } else {
                        // Any other last byte means the response is ready, and chunks are then
                        // read from characteristic 4.
                        BluetoothGattCharacteristic characteristic = characteristics.get(4);
                        if (!gatt.readCharacteristic(characteristic)) {
                            LogUtils.e(TAG, "onReadFromA006 readCharacteristic fail");
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onReadFromA009(final byte[] data) {
        LogUtils.d(TAG, "onReadFromA009: " + DataUtil.bytesToHexString(data));
        if (characteristics != null) {
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    // There are three outcomes. A lone 0xFC ends the read. A three-byte reply
                    // starting with 0x00 carries a status word. Anything else is a chunk that is
                    // stored before characteristic 4 is read again.
                    if (data.length == 1 && data[0] == (byte) 0xFC) {
                        // 0xFC Read finished
                        currentPacket.parseOutputDataPacket(outputBuffer);

                        // The buffer is emptied after parsing so chunks from this command cannot
                        // mix into the next one.
                        if (!outputBuffer.isEmpty()) {
                            outputBuffer.clear();
                        }
                        // busy must be cleared first, or the dispatch that follows would return at
                        // its busy check.
                        finishCurrentCmd();
                        //process next cmd
                        dispatchNextCmd();
                    } else if (data.length == 3 && data[0] == (byte) 0x00) {
                        //0x00 Read and send an ISO 7816-4 Status Word
                        byte[] result = {0x01, 0x02, data[1], data[2]};
                        outputBuffer.add(result);
                        currentPacket.parseOutputDataPacket(outputBuffer);
                        outputBuffer.clear();
                        finishCurrentCmd();
                        dispatchNextCmd();
                    } else {
                        // The callback's array is stored as given. Reads repeat until a 0xFC or
                        // status-word reply arrives.
                        outputBuffer.add(data);
                        BluetoothGattCharacteristic characteristic = characteristics.get(4);
                        if (!gatt.readCharacteristic(characteristic)) {
                            LogUtils.e(TAG, "onReadFromA009 readCharacteristic fail");
                        }
                    }
                }
            });
        }
    }

    // Read Device Name
    @Override
    public void onReadFrom2A00(byte[] deviceName) {
        LogUtils.d(TAG, "onReadFrom2A00: " + DataUtil.bytesToHexString(deviceName));
        if (characteristics != null) {
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    // set outputdata
                    currentPacket.outputDataPacket(deviceName);

                    if (!outputBuffer.isEmpty()) {
                        outputBuffer.clear();
                    }
                    finishCurrentCmd();
                    //process next cmd
                    dispatchNextCmd();
                }
            });
        }
    }

    /**
     * Cancelling the handle stops a stale timeout from firing during the next command and ending
     * it early.
     */
    private void finishCurrentCmd() {
        if (currentPacket.cmdHandle != null) {
            currentPacket.cmdHandle.cancel(true);
        }
        retryCount = 0;
        busy = false;
    }
}

/*
 * Drives one Bluetooth LE key device from scan to login and lets it stand in as a key server
 * proxy. A Handler-based state machine connects GATT, retries stalled attempts and polls link
 * health, while the GATT callback discovers services and hands the ordered characteristics to a
 * CmdProcessor. The instance counts as connected only after discovery succeeds. Bind and login
 * need that connection and a bonded device; until bonding completes they are parked and resumed by
 * onKeyBonded. Login either creates an account key or recovers it through the security key,
 * sharing ciphertext with the static primary client. Listener notifications run on a single-thread
 * executor.
 */
package com.ix.r2.ruby.keyclient.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.ix.r2.ruby.keyclient.KeyClientSetting;
import com.ix.r2.ruby.keyclient.KeyServerProxyHelper;
import com.ix.r2.ruby.keyclient.cmd.CmdManager;
import com.ix.r2.ruby.keyclient.cmd.CmdProcessor;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.KeyClientHostKeyCryptoProvider;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;
import com.ix.r2.ruby.keyclient.interfaces.OnSwitchKeyCallback;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.interfaces.TrioKeyKeyServerProxy;
import com.ix.r2.ruby.keyclient.security.impl.NativeECCryptoProvider;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * connectState, connected, bondState and the login flags are read and written from the GATT binder
 * callbacks, the Handler thread and the executor. Only the gatt close and the connected-to-false
 * transition take stateLock. mAccountKey and mDetachCallbacks are inherited fields.
 */
public class BLEKeyClientImpl extends BaseKeyServerProxy implements KeyClient, TrioKeyKeyServerProxy {
    private static final String TAG = LogUtils.getTagPrefix() + "KeyClient";
	/**
	 * Computed once when the class loads. Only when it is true does each MSG_BLE_CONNECTED tick
	 * also run the RSSI ping.
	 */
	private static boolean inWhiteList = false;
	/**
	 * Static, so setHostKeyCryptoProvider on any instance changes the provider every instance
	 * returns.
	 */
	private static KeyClientHostKeyCryptoProvider hostKeyCryptoProvider;

	static {
		inWhiteList = PingWhiteList.isInWhiteList();
		hostKeyCryptoProvider = null;
	}

	// Handler messages
	private static final int MSG_BLE_SCAN_START = 0;
	private static final int MSG_BLE_SCAN_STOP = 1;
	private static final int MSG_BLE_SCAN_TIMEOUT = 2;
	private static final int MSG_BLE_CONNECT_START = 3;
	private static final int MSG_BLE_CONNECT_STOP = 4;
	private static final int MSG_BLE_CONNECTING = 5;
	private static final int MSG_BLE_CONNECTED = 6;
	private static final int MSG_BLE_DISCONNECT = 7;
	private static final int MSG_BLE_WAIT_FOR_BONDING = 8;
	/**
	 * Posted when the link comes up and removed when onServicesDiscovered succeeds. If it fires
	 * first, the connection is treated as failed with code 11.
	 */
	private static final int MSG_BLE_WAIT_FOR_SERVICE_DISCOVER_TIMEOUT = 9;

	// BLE connection states
	private static final int STATE_BLE_DISCONNECTED = 0;
	private static final int STATE_BLE_CONNECTING = 1;
	private static final int STATE_BLE_CONNECTED = 2;

	/**
	 * Receives characteristic values from dispatchCharacteristic, chosen by UUID prefix. After
	 * each successful service discovery the new CmdProcessor is installed as this callback, so
	 * GATT read and write results reach it.
	 */
	public interface BleGattCallback {
	    void onReadFromA006(byte[] value);
        void onWriteToA007(byte[] value);
        void onWriteToA008(byte[] value);
        void onReadFromA009(byte[] value);
		void onReadFrom2A00(byte[] value);
    }

	/**
	 * Changed only by the handler on MSG_BLE_SCAN_START and MSG_BLE_SCAN_STOP, so it lags
	 * startDiscovery and stopDiscovery by one message.
	 */
	private boolean discovering = false;
    private Context context = null;
    /**
     * Set only by connect(Context, KeyDevice, ...); the address overload leaves it unchanged.
     */
    private KeyDevice keyDevice = null;
    /**
     * Address the connect loop targets and bondReceiver filters on. secureLogout clears it, which
     * makes any still-queued MSG_BLE_CONNECTING give up.
     */
    private String keyAddress = null;
    /**
     * Created by MSG_BLE_CONNECT_START. closeGatt and handlePingFailure close it and set it to
     * null under stateLock, so only one of them closes a given client.
     */
    private BluetoothGatt gatt = null;
    /**
     * Taken from the GATT link when it first reports connected. Used to poll bond state, start
     * bonding, check GATT connection state and remove the bond.
     */
    private BluetoothDevice bondDevice = null;
	/**
	 * Becomes true only in updateConnection(true), after services are discovered, not when the
	 * link comes up. Bind, login and isConnected all test it.
	 */
	private boolean connected = false;
	/**
	 * Counts CONNECTING_TIMEOUT_INTERVAL_MS ticks inside one connect attempt. Reaching
	 * CONNECTING_RETRY_COUNT restarts the attempt and resets it.
	 */
	private int connectRetryCount = 0;
	private int connectState = STATE_BLE_DISCONNECTED;
	/**
	 * Cached bond state. Refreshed when the link comes up, by the bond broadcast and by each
	 * bonding poll. secureLogout resets it to BOND_NONE.
	 */
	private int bondState = BluetoothDevice.BOND_NONE;
	/**
	 * Number of MSG_BLE_WAIT_FOR_BONDING re-posts in the current wait. It goes back to zero when
	 * bonding succeeds or the wait times out.
	 */
	private int bondRetryCount = 0;
	/**
	 * Last RSSI from a successful read, or 0 after a failed read. The ping task sets it back to 0
	 * after each good reading, so the next ping needs a fresh one.
	 */
	private int rssi = 0;
	/**
	 * Ping failures since the last threshold hit or logout. A successful ping does not lower it.
	 */
	private int pingFailCount = 0;
	/**
	 * Set when MSG_BLE_CONNECT_START finds the adapter off. The STATE_ON broadcast then re-posts
	 * the start.
	 */
	private boolean waitingForAdapter = false;
	private BleGattCallback bleGattCallback = null;

	/**
	 * A bind request parked until bonding finishes. onKeyBonded resumes it or onGenericError fails
	 * it, and each clears it.
	 */
	private RequestBindInfoCallback requestBindCallback = null;
	private SecureBindCallback secureBindCallback = null;
	/**
	 * The bundle for the parked secureBind. It is stored even when the callback is null.
	 */
	private Bundle secureBindBundle = null;
	/**
	 * Replaced with a new instance on every successful service discovery. It stays null until the
	 * first one.
	 */
	private CmdProcessor cmdProcessor = null;
	private R2SecurityKeyImpl securityKeyImpl;
	/**
	 * Type 1 registers itself as primaryClient and stores the account key in onDecryptDone. Type
	 * 2, which the logs call a spare key client, keeps its account key through clearAccountKey.
	 */
	private int clientType;
	/**
	 * Static, and holds the most recently constructed type-1 instance. Other instances read its
	 * encrypted account key fields and run decryption on its security key.
	 */
	private static KeyClient primaryClient;
	/**
	 * Ordered slots: index 0 is the 2a00 characteristic and indexes 1 to 4 are a006 to a009.
	 * dispatchCharacteristic routes values only when all five are present.
	 */
	private List<BluetoothGattCharacteristic> gattCharacteristics;

	/**
	 * Guards closing gatt and the connected true-to-false transition, so a disconnect callback and
	 * a ping failure report the loss at most once.
	 */
	private final Object stateLock = new Object();
    /**
     * loggingIn is true from an accepted secureLogin until success or failure. While it is set,
     * RSSI pings are skipped and errors become login failures.
     */
    private boolean loggingIn = false;
    private boolean loggedIn = false;
	/**
	 * Login bundle held while waiting for bonding. onKeyBonded hands it to performLogin.
	 */
	private Bundle pendingLoginBundle = null;

	/**
	 * Hex ciphertext, IV and ephemeral public key of the account key. performLogin and
	 * publishAccountKey fill them. Other instances read the primary client's copies to recover the
	 * key.
	 */
	private String encryptedAccountKey = null;
	private String accountKeyIv = null;
	private String accountKeyEphemeralPublicKey = null;

	/**
	 * Last lower-level error code. getLastError returns it and resets it to 0.
	 */
	private int lastErrorCode = 0;

	/**
	 * Fired and cleared by MSG_BLE_CONNECT_STOP. When the link is already connected the handler
	 * leaves it unfired and in place.
	 */
	private OnSwitchKeyCallback stopConnectCallback;

	private KeyClient.DiscoveryCallback discoveryCallback;

    /**
     * ClientHandler calls the no-argument Handler constructor, so it binds to the Looper of the
     * thread that builds this client.
     */
    private ClientHandler handler = new ClientHandler(this);
    /**
     * One worker thread, so connect, disconnect and login notifications run in the order they were
     * submitted and off the handler thread.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	/**
	 * Devices reported in the current scan. HashSet membership, and so BLEKeyDeviceImpl equality,
	 * decides what counts as a repeat.
	 */
	private HashSet<KeyDevice> discoveredDevices = new HashSet<>();
	private ArrayList<ConnectCallback> connectCallbacks = new ArrayList<>();
	private ArrayList<SecureLoginCallback> secureLoginCallbacks = new ArrayList<>();

    /**
     * BluetoothAdapter.LeScanCallback instance.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // getName can be null for a device whose name is not yet known. Only names starting
            // with "IX" are reported, each once per scan, because the set is cleared when a scan
            // starts or stops.
            String name = device.getName();
            if (name != null && name.startsWith("IX")) {
                BLEKeyDeviceImpl scanResult = new BLEKeyDeviceImpl(name, device);
                if (discoveredDevices.contains(scanResult) == false) {
					if (discoveryCallback != null) {
						discoveryCallback.onDiscovered(scanResult);
					}
					discoveredDevices.add(scanResult);
                }
            }
        }
    };

    /**
     * Bluetooth GATT callback instance.
     */
    private BluetoothGattCallback gattEventCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			LogUtils.d(TAG, "onConnectionStateChange: status:" + status + ",newState=" + newState);

            LogUtils.d(TAG, "onConnectionStateChange BLE status = " + getStateName(connectState));

			// The state check means a repeated STATE_CONNECTED report does not start a second
			// discovery or a second health-check loop.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (connectState != STATE_BLE_CONNECTED) {
					connectState = STATE_BLE_CONNECTED;

					// The pending connecting-timeout tick is removed so the retry logic cannot
					// tear down this new link. MSG_BLE_CONNECTED starts the periodic health
					// checks.
					handler.removeMessages(MSG_BLE_CONNECTING);
					handler.sendEmptyMessage(MSG_BLE_CONNECTED);

					// Bond here
					bondDevice = gatt.getDevice();
					// Cached here so bind and login can tell at once whether they must wait for
					// bonding.
					bondState = bondDevice.getBondState();
					LogUtils.d(TAG, "onConnectionStateChange BLE bond status = " + bondStateName(bondState));

					// Discover service
					if (gatt.discoverServices() == false) {
						LogUtils.e(TAG, "discoverServices fail");
					} else {
						LogUtils.d(TAG, "discoverServices start");
					}

					// Start a timer to catch service discovery timeout
					handler.sendEmptyMessageDelayed(MSG_BLE_WAIT_FOR_SERVICE_DISCOVER_TIMEOUT, KeyClientSetting.BLE_SERVICE_DISCOVERY_TIMEOUT);
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				LogUtils.d(TAG, "onConnectionStateChange: disconnected");

				// The client is closed before the state reset so that a later MSG_BLE_DISCONNECT
				// or handlePingFailure finds gatt null and does nothing.
				closeGatt();

				connectState = STATE_BLE_DISCONNECTED;
				connectRetryCount = 0;
				// Stops the health-check loop, which would otherwise keep pinging a dead link.
				handler.removeMessages(MSG_BLE_CONNECTED);

				// Listeners hear onDisconnected only if a connection had been reported. If the
				// link drops before discovery, the pending discovery timeout reports code 11
				// instead.
				synchronized (stateLock) {
					if (connected == true) {
						updateConnection(false);
					}
				}
			}
        }

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LogUtils.d(TAG, "onReadRemoteRssi: status:" + status + ",rssi=" + rssi);

			// A failed read stores 0, which the ping task counts as a failure.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BLEKeyClientImpl.this.rssi = rssi;
			} else {
				BLEKeyClientImpl.this.rssi = 0;
			}
		}

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtils.d(TAG, "onServicesDiscovered, status = " + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
				// Cancels the discovery timeout before anything else so it cannot fire code 11 on
				// a link that is now usable.
				handler.removeMessages(MSG_BLE_WAIT_FOR_SERVICE_DISCOVER_TIMEOUT);

			    // Rebuilt on every discovery so slots from an earlier connection never mix with
			    // the new services.
			    gattCharacteristics = new ArrayList<>();
				if (gatt != null) {
	                collectGattCharacteristics(gatt.getServices());
				}
                // The callback is installed before updateConnection(true), so characteristic
                // results reach the processor by the time listeners hear onConnected.
                cmdProcessor = new CmdProcessor(BLEKeyClientImpl.this);
                cmdProcessor.init(gatt, gattCharacteristics);

                setBleGattCallback(cmdProcessor);
				updateConnection(true);
            } else {
                LogUtils.e(TAG, "onServicesDiscovered, status = " + status);

                onServiceDiscoverFail();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Successful reads and writes both go through dispatchCharacteristic. A failure clears
            // the processor's busy flag and raises generic error 12 for reads or 13 for writes.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dispatchCharacteristic(characteristic);
            } else {
                LogUtils.e(TAG, "onCharacteristicRead status error = " + status);

                onCharacteristicReadError();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dispatchCharacteristic(characteristic);
            } else {
                LogUtils.e(TAG, "onCharacteristicWrite status error = " + status);

                onCharacteristicWriteError();
            }
        }

        // Notifications are not handled, so no data reaches the processor through this path.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }
    };

    /**
     * Registered on the application context by connect() and removed by the disconnect paths. It
     * handles bond changes for the target key and adapter power changes.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (device != null) {
                // Bond events for any other device are ignored. For adapter state intents the
                // device extra is absent, so this block is skipped.
                if (device.getAddress().equals(keyAddress)) {
                    if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
	                    switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
			                    BluetoothDevice.ERROR)) {
		                    case BluetoothDevice.BOND_BONDING: {
			                    LogUtils.d(TAG, "BOND_BONDING...");
		                    }
		                    break;

		                    case BluetoothDevice.BOND_BONDED: {
			                    LogUtils.d(TAG, "BOND_BONDED, mBondState = " + bondState);
			                    // BOND_BONDED resumes whichever bind or login is parked. BOND_NONE
			                    // fails it with code 23, which also leads to a disconnect.
			                    onKeyBonded(true, 0);
		                    }
		                    break;

		                    case BluetoothDevice.BOND_NONE: {
			                    LogUtils.d(TAG, "BOND_NONE...");
			                    onKeyBonded(false, 23);
		                    }
		                    break;
	                    }
                    }
                }
            }

            // Checked for every intent, whatever device it names.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						LogUtils.e(TAG, "BluetoothAdapter.STATE_OFF");
						// Adapter off is handled as a dead link: the GATT client is closed at once
						// and listeners hear onDisconnected if a connection had been reported.
						handlePingFailure();
						break;

					case BluetoothAdapter.STATE_ON:
						LogUtils.d(TAG, "BluetoothAdapter.STATE_ON");

						// Only an attempt that earlier found the adapter off is resumed. The
						// remove-then-send keeps at most one start queued.
						if (waitingForAdapter) {
							handler.removeMessages(MSG_BLE_CONNECT_START);
							handler.sendEmptyMessage(MSG_BLE_CONNECT_START);
							waitingForAdapter = false;
						}
						break;
				}
            }
        }
    };

	/**
	 * The handler, executor and listener lists are created as fields before this body runs. A
	 * later type-1 instance replaces the static primaryClient.
	 */
	public BLEKeyClientImpl(int clientType) {
		this.clientType = clientType;

		// Mark primary key client
		if (clientType == 1) {
			primaryClient = this;
		}

		securityKeyImpl = new R2SecurityKeyImpl(this);
	}

    /**
     * Null until the first successful service discovery.
     */
    public CmdProcessor getCmdProcessor() {
        return cmdProcessor;
    }

	@Override
	public boolean startDiscovery(DiscoveryCallback callback) {
	    LogUtils.d(TAG, "startDiscovery");

		if (discovering == true) {
			return true;
		}

		if (connected == true) {
			LogUtils.e(TAG, "BLE connected, why startDiscovery()?");
			return false;
		}

		// A null callback keeps the one registered earlier.
		if (callback != null) {
			discoveryCallback = callback;
		}

		discoveredDevices.clear();
        boolean result = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (adapter.isEnabled()) {
                result = adapter.startLeScan(leScanCallback);
                if (result) {
                    // The message marks discovery as running, calls onDiscoverStart and arms the
                    // DISCOVER_PERIOD_MS timeout that later calls stopDiscovery.
                    handler.sendEmptyMessage(MSG_BLE_SCAN_START);
                } else {
                    LogUtils.e(TAG, "startLeScan fail");
                }
            } else {
                adapter.enable();
            }
        } else {
            LogUtils.e(TAG, "start discover bluetooth device fail, adapter is null");
        }
        return result;
    }

	@Override
	public boolean stopDiscovery() {
	    LogUtils.d(TAG, "stopDiscovery");

		if (discovering == false) {
			return true;
		}

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.stopLeScan(leScanCallback);
		}

		handler.removeMessages(MSG_BLE_SCAN_TIMEOUT);
		handler.sendEmptyMessage(MSG_BLE_SCAN_STOP);

		// Clearing here lets the next scan report the same devices again.
		discoveredDevices.clear();

		return true;
	}

	@Override
	public void registerDiscoveryCallback(DiscoveryCallback callback) {
		discoveryCallback = callback;
	}

	@Override
	public void unregisterDiscoveryCallback() {
		discoveryCallback = null;
	}

    @Override
	public boolean connect(Context appContext, KeyDevice keyDevice, ConnectCallback callback) {
	    LogUtils.d(TAG, "connect");

        boolean result = false;

        if (keyDevice != null) {
            this.keyDevice = keyDevice;
            result = connect(appContext, keyDevice.getKey(), callback);
        }

        return result;
    }

	@Override
	public boolean connect(Context appContext, String keyBTAddress, ConnectCallback callback) {
	    LogUtils.d(TAG, "connect: " + this);

		if (appContext == null) {
			return false;
		}

		if (keyBTAddress == null) {
			return false;
		}

		if (connected == true) {
			LogUtils.e(TAG, "already connected");

			return false;
		}

        // The application context is kept because it is reused later for the receiver, the
        // Bluetooth service and connectGatt.
        context = appContext.getApplicationContext();

        // Startup bond receiver
	    IntentFilter bondFilter = new IntentFilter();
        bondFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		bondFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(bondReceiver, bondFilter);

		// The address is updated even while an attempt is running, and the retry ticks read this
		// field, so the next restart targets the new address.
		keyAddress = keyBTAddress;
		if (callback != null) {
			if (connectCallbacks.contains(callback) == false) {
                LogUtils.d(TAG, "registerConnectCallback: " + callback);
				connectCallbacks.add(callback);
			}
		}

		// While connecting, no second start is queued. The running attempt and its retries
		// continue.
		if (connectState == STATE_BLE_CONNECTING) {
			LogUtils.d(TAG, "state is still connecting");
		} else {
			// The remove-then-send keeps at most one MSG_BLE_CONNECT_START queued.
			handler.removeMessages(MSG_BLE_CONNECT_START);
			handler.sendEmptyMessage(MSG_BLE_CONNECT_START);
		}

		return true;
	}

    /**
     * Asks BluetoothManager whether bondDevice has a GATT connection in the connected state. The
     * MSG_BLE_CONNECTED tick uses it to catch links that dropped without a callback.
     */
    public boolean pingConnection() {
		final BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		boolean gattConnected = (bm.getConnectionState(bondDevice, BluetoothProfile.GATT_SERVER) == BluetoothProfile.STATE_CONNECTED);
		return gattConnected;
	}

	@Override
	public void stopConnect(OnSwitchKeyCallback callback) {
        LogUtils.d(TAG, "stopConnect");

		this.stopConnectCallback = callback;

		handler.removeMessages(MSG_BLE_CONNECT_START);
		handler.removeMessages(MSG_BLE_CONNECTING);
		handler.sendEmptyMessage(MSG_BLE_CONNECT_STOP);

		notifyConnectFail(15);
	}

	@Override
	public boolean disconnect() {
        LogUtils.d(TAG, "disconnect");

		// Stop retry
		handler.removeCallbacksAndMessages(null);

		handler.sendEmptyMessage(MSG_BLE_DISCONNECT);

        LogUtils.d(TAG, "Size of remaining connection callback : " + connectCallbacks.size());

		return true;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void registerConnectCallback(ConnectCallback callback) {
		if (callback != null) {
			if (connectCallbacks.contains(callback) == false) {
				LogUtils.d(TAG, "registerConnectCallback: " + callback);
				connectCallbacks.add(callback);
			}
		}
	}

	@Override
	public void unregisterConnectCallback(ConnectCallback callback) {
		if (callback != null) {
            LogUtils.d(TAG, "unregisterConnectCallback: " + callback);
			connectCallbacks.remove(callback);
		}
	}

	/**
	 * Closes and drops the GATT client. The lock is taken on stateLock, the same monitor
	 * handlePingFailure uses, so two paths never close the same client.
	 */
	private void closeGatt() {
		synchronized (stateLock) {
			if (gatt != null) {
				gatt.close();
				gatt = null;
			}
		}
	}

	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException. Exceptions
	 * are ignored so repeated calls from the several disconnect paths do no harm.
	 */
	private void unregisterBondReceiver() {
		try {
			context.unregisterReceiver(bondReceiver);
		} catch (Exception ex) {
			// Don't care
		}
	}

    /**
     * Tears down locally without waiting for a disconnect callback. Used for ping failures,
     * adapter off and a failed GATT state check. The resets after the close match the
     * STATE_DISCONNECTED branch of the GATT callback.
     */
    private void handlePingFailure() {
		LogUtils.e(TAG, "onPingConnectionFail");

		// The unlocked check skips the lock when gatt is already gone. The check under the lock
		// decides who closes it.
		if (gatt != null) {
        	// Locks on stateLock and checks again, so that this path and
        	// onConnectionStateChange never both close the same gatt.
        	synchronized (stateLock) {
				if (gatt != null) {
					try {
                        gatt.disconnect();
						gatt.close();
					} catch (Exception ex) {
						LogUtils.e(TAG, "onPingConnectionFail, exception =" + ex.toString());
					}

					gatt = null;
				}
			}
        }

		connectState = STATE_BLE_DISCONNECTED;
		connectRetryCount = 0;
		handler.removeMessages(MSG_BLE_CONNECTED);

		synchronized (stateLock) {
			if (connected == true) {
				updateConnection(false);
			}
		}
	}

    /**
     * Runs on each MSG_BLE_CONNECTED tick when inWhiteList is true. It asks for an RSSI reading
     * and checks two seconds later whether onReadRemoteRssi stored a value other than 0.
     */
    private void pingRemoteRssi() {
		if (connected == false) {
			return;
		}

		// Skipped during login, so a slow login does not count as ping failures.
		if (loggingIn == true) {
			LogUtils.e(TAG, "pingConnectionInternal, still logging");
			return;
		}

		if (gatt != null) {
			gatt.readRemoteRssi();
			executor.schedule(new Runnable() {
				@Override
				public void run() {
					if (connected == false) {
						LogUtils.w(TAG, "pingConnectionInternal, already disonnected");
						return;
					}

					if (rssi != 0) {
						rssi = 0;
						LogUtils.d(TAG, "ping ok");
						return;
					}

					// Failures add up across ticks because a good ping only resets rssi. If
					// CONNECTED_PING_RETRY_COUNT were 3, the third failure since the last reset
					// tears the link down.
					pingFailCount++;

					LogUtils.e(TAG, "ping fail (" + pingFailCount + ")");

					// The equality test works because the counter goes back to 0 when the
					// threshold is reached.
					if (pingFailCount == KeyClientSetting.CONNECTED_PING_RETRY_COUNT) {
						pingFailCount = 0;
						handlePingFailure();
					}
				}

			}, 2, TimeUnit.SECONDS);
		}
	}

    /**
     * removeBond is not in the public BluetoothDevice API, so it is looked up by reflection. Any
     * failure is only logged.
     */
    private void unpairDevice(BluetoothDevice device) {
        LogUtils.d(TAG, "unpairDevice");

        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            LogUtils.e(TAG, "unpairDevice exception: " + e.getMessage());
        }
    }

	/**
	 * The connect side marks the client connected and notifies onConnected. The disconnect side
	 * marks it disconnected, drops the receiver, logs out and then notifies onDisconnected and
	 * onDetached.
	 */
	private void updateConnection(final boolean connect) {
	    if (connect) {
			connected = true;

			executor.execute(new Runnable() {
				@Override
				public void run() {
					LogUtils.d(TAG, "notify onConnected: " + connectCallbacks.size());
					// Callbacks run over a copy, so a callback may register or unregister
					// listeners while the loop runs.
					ArrayList<ConnectCallback> callbacks = new ArrayList<>();
					callbacks.addAll(connectCallbacks);
					for (ConnectCallback callback : callbacks) {
						LogUtils.d(TAG, "notify onConnected - " + callback.toString());
						callback.onConnected();
					}
				}
			});
		} else {
			connected = false;

			// Unregister bond receiver, won't work after disconnected
			unregisterBondReceiver();

			// Sign out
			secureLogout();

			executor.execute(new Runnable() {
				@Override
				public void run() {
					LogUtils.d(TAG, "notify onDisconnected: " + connectCallbacks.size());
					ArrayList<ConnectCallback> callbacks = new ArrayList<>();
					callbacks.addAll(connectCallbacks);
					for (ConnectCallback callback : callbacks) {
						LogUtils.d(TAG, "notify onDisconnected - " + callback.toString());
						callback.onDisconnected();
					}

					// Notify onDetached along with onDisconnected()
					ArrayList<KeyServerProxy.DetachCallback> detachCallbacks = new ArrayList<>();
					detachCallbacks.addAll(mDetachCallbacks);
					for (KeyServerProxy.DetachCallback callback : detachCallbacks) {
						LogUtils.d(TAG, "notify onDetached - " + callback.toString());
						callback.onDetached();
					}
				}
			});
		}
	}

	/**
	 * Listeners run on the executor. The error code is passed through unchanged, for example 11
	 * for a failed discovery or 15 for stopConnect.
	 */
	private void notifyConnectFail(final int error) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				LogUtils.d(TAG, "notify onConnectFail: " + connectCallbacks.size() + ", reason=" + error);
				ArrayList<ConnectCallback> callbacks = new ArrayList<>();
				callbacks.addAll(connectCallbacks);
				for (ConnectCallback callback : callbacks) {
					LogUtils.d(TAG, "notify onConnectFail - " + callback.toString());
					callback.onConnectFail(error);
				}
			}
		});
	}

	/**
	 * On success, resumes one parked flow in priority order: requestBind first, then secureBind,
	 * then login. On failure, the code goes to onGenericError, for example 22 for a bonding-poll
	 * timeout or 23 for BOND_NONE.
	 */
	private void onKeyBonded(boolean status, int error) {
		LogUtils.d(TAG, "onKeyBonded, status = " + status + ", reason = " + error);
	    if (status == true) {
	        handler.removeMessages(MSG_BLE_WAIT_FOR_BONDING);
        	bondState = BluetoothDevice.BOND_BONDED;

        	if (requestBindCallback != null) {
        		LogUtils.d(TAG, "continue bind process - requestBind");

        		// Each internal flow takes its callback as a parameter, so the parked field can be
        		// cleared after the call.
        		requestBindInfoInternal(requestBindCallback);
        		requestBindCallback = null;
        	} else if (secureBindCallback != null) {
        		LogUtils.d(TAG, "continue bind process - secureBind");

        		secureBindInternal(secureBindBundle, secureBindCallback);
        		secureBindCallback = null;
        	} else if (loggingIn == true) {
        		LogUtils.d(TAG, "continue login process");

        		// The login resumed after bonding goes through performLogin, while an immediately
        		// bonded secureLogin goes through secureLoginInternalV2.
        		performLogin(pendingLoginBundle);
        	}
	    } else {
	    	handler.removeMessages(MSG_BLE_WAIT_FOR_BONDING);
	    	onGenericError(error);
	    }
	}

	/**
	 * The busy flag is cleared so the processor can accept another command.
	 */
	private void onCharacteristicReadError() {
		LogUtils.e(TAG, "onCharacteristicReadError");

		if (cmdProcessor != null) {
			cmdProcessor.resetBusyFlag();
		}

		onGenericError(12);
	}

	private void onCharacteristicWriteError() {
		LogUtils.e(TAG, "onCharacteristicWriteError");

		if (cmdProcessor != null) {
			cmdProcessor.resetBusyFlag();
		}

		onGenericError(13);
	}

	/**
	 * Reports 11 twice: through onGenericError, which fails any parked bind or login and
	 * disconnects, and to the connect listeners.
	 */
	private void onServiceDiscoverFail() {
		LogUtils.e(TAG, "onServiceDiscoverFail");

		onGenericError(11);
		notifyConnectFail(11);
	}

	/**
	 * A failed bind always disconnects. During a login, notifyLoginFail also disconnects. Any other
	 * error disconnects directly.
	 */
	private void onGenericError(int reason) {
		LogUtils.e(TAG, "onGenericError, reason = " + reason);

		if (requestBindCallback != null) {
			requestBindCallback.onBindFail(reason);
			requestBindCallback = null;

			LogUtils.e(TAG, "onGenericError requestBindInfo, disconnect any way");
			disconnect();
		} else if (secureBindCallback != null) {
			secureBindCallback.onBindFail(reason);
			secureBindCallback = null;

			LogUtils.e(TAG, "onGenericError secureBind, disconnect any way");
			disconnect();
		} else {
			if (loggingIn == true) {
				// notifyLoginFail disconnects as well, so every branch of this method ends the
				// connection.
				notifyLoginFail(reason);
			} else {
				LogUtils.e(TAG, "onGenericError, disconnect any way");
				disconnect();
			}
		}
	}

	/**
	 * Each security-key read starts inside the previous read's callback, so the reads run one
	 * after another. Any failed step reports bind failure 20 and ends the chain.
	 */
	private void requestBindInfoInternal(final RequestBindInfoCallback callback) {
		LogUtils.d(TAG, "requestBindInfoInternal");

		final Bundle bindData = new Bundle();
		securityKeyImpl.getSEModeState(new SecurityKey.SecurityKeyDataCallback() {
			@Override
			public void onDataReady(final String seState) {
				LogUtils.d(TAG, "user state = " + seState);
				// The SE state string decides how many keys are read. With "0000" the bundle holds
				// the state, SE key and service key. With "0100" the host key is added. Any other
				// value adds both host and user keys.
				bindData.putString("BIND_DATA_SE_STATE", seState);

				securityKeyImpl.getSEPublicKey(new SecurityKey.SecurityKeyDataCallback() {
					@Override
					public void onDataReady(String sePublicKey) {
						bindData.putString("BIND_DATA_SE_KEY", sePublicKey);

						securityKeyImpl.getServicePublicKey(new SecurityKey.SecurityKeyDataCallback() {
							@Override
							public void onDataReady(String servicePublicKey) {
								bindData.putString("BIND_DATA_SERVICE_KEY", servicePublicKey);

								// Host key is only read when the SE state is not "0000"
								if (!"0000".equals(seState)) {
									securityKeyImpl.getSEHostPublicKey(new SecurityKey.SecurityKeyDataCallback() {
										@Override
										public void onDataReady(String hostPublicKey) {
											bindData.putString("BIND_DATA_HOST_KEY", hostPublicKey);

											// User key is only read when the SE state is not "0100"
											if (!"0100".equals(seState)) {
												securityKeyImpl.getSEUserPublicKey(new SecurityKey.SecurityKeyDataCallback() {
													@Override
													public void onDataReady(String userPublicKey) {
														bindData.putString("BIND_DATA_USER_KEY", userPublicKey);

														if (callback != null) {
															// Only success at the deepest level reports the
															// filled bundle.
															callback.onRequestSuccess(bindData);
														}
													}

													@Override
													public void onDataNotAvailable(int error, int status) {
														LogUtils.e(TAG, "getUserPublicKey error: " + error);

														if (callback != null) {
															callback.onBindFail(20);
														}
													}
												});
											} else if (callback != null) {
												callback.onRequestSuccess(bindData);
											}
										}

										@Override
										public void onDataNotAvailable(int error, int status) {
											LogUtils.e(TAG, "getHostPublicKey error:" + error);

											if (callback != null) {
												callback.onBindFail(20);
											}
										}
									});
								} else if (callback != null) {
									callback.onRequestSuccess(bindData);
								}
							}

							@Override
							public void onDataNotAvailable(int error, int status) {
								LogUtils.e(TAG, "getServicePublicKey error:" + error);

								if (callback != null) {
									callback.onBindFail(20);
								}
							}
						});
					}

					@Override
					public void onDataNotAvailable(int error, int status) {
						LogUtils.e(TAG, "getSEPublicKey error: " + error);

						if (callback != null) {
							callback.onBindFail(20);
						}
					}
				});
			}

			@Override
			public void onDataNotAvailable(int error, int status) {
				LogUtils.e(TAG, "getSEModeState error:" + error);

				if (callback != null) {
					callback.onBindFail(20);
				}
			}
		});
	}

	/**
	 * The firmware version is read first; its value is only logged, but a failed read fails the
	 * bind with 24. A missing bundle or host key gives 25.
	 */
	private void secureBindInternal(final Bundle bundle, final SecureBindCallback callback) {
		LogUtils.d(TAG, "secureBindInternal");

		securityKeyImpl.getSEFwVersion(new SecurityKey.SecurityKeyDataCallback() {
			@Override
			public void onDataReady(String version) {
				LogUtils.d(TAG, "SE version = " + version);

				if (bundle == null) {
					if (callback != null) {
						callback.onBindFail(25);
					}

					return;
				}

				// The service key may be null and is passed to init unchanged.
				String serviceKey = bundle.getString("BIND_DATA_SERVICE_KEY", null);
				String hostKey = bundle.getString("BIND_DATA_HOST_KEY", null);
				if (hostKey == null) {
					LogUtils.e(TAG, "secureBindInternal, no host key!!");

					if (callback != null) {
						callback.onBindFail(25);
					}

					return;
				}

				// A reserved user key in the bundle turns on the reserve flag for init.
				String reservedUserKey = bundle.getString("BIND_DATA_USER_KEY_RESERVED", null);
				boolean reserveUserKey = false;
				if (reservedUserKey != null) {
					LogUtils.d(TAG, "Try to reserve user key");
					reserveUserKey = true;
				}

				securityKeyImpl.init(serviceKey, hostKey, null, reserveUserKey, reservedUserKey, new SecurityKey.SecurityKeyInitCallback() {
					@Override
					public void onInitDone() {
						// After init the SE public key is read again and returned as the bind
						// result. Error codes from init and from the read are passed through
						// unchanged.
						securityKeyImpl.getSEPublicKey(new SecurityKey.SecurityKeyDataCallback() {
							@Override
							public void onDataReady(String sePublicKey) {
								LogUtils.d(TAG, "se public key = " + sePublicKey);

								if (callback != null) {
									callback.onBindSuccess(sePublicKey);
								}
							}

							@Override
							public void onDataNotAvailable(int error, int status) {
								LogUtils.e(TAG, "secureBindInternal getSEPublicKey error:" + error);

								if (callback != null) {
									callback.onBindFail(error);
								}
							}
						});
					}

					@Override
					public void onInitFail(int error) {
						if (callback != null) {
							callback.onBindFail(error);
						}
					}
				});
			}

			@Override
			public void onDataNotAvailable(int error, int status) {
				if (callback != null) {
					callback.onBindFail(24);
				}
			}
		});
	}

    @Override
    public SecurityKey getSecurityKey() {
	    return securityKeyImpl;
    }

    @Override
	public void setHostKeyCryptoProvider(KeyClientHostKeyCryptoProvider provider) {
		hostKeyCryptoProvider = provider;
	}

	@Override
	public KeyClientHostKeyCryptoProvider getHostKeyCryptoProvider() {
		return hostKeyCryptoProvider;
	}

	@Override
	public void requestBindInfo(RequestBindInfoCallback callback) {
	    LogUtils.d(TAG, "requestBindInfo");

		if (connected == false) {
			LogUtils.e(TAG, "KeyClient is NOT connected");

			if (callback != null) {
				callback.onBindFail(21);
			}

			return;
		}

		if (callback != null) {
			requestBindCallback = callback;
		}

		if (bondState == BluetoothDevice.BOND_BONDED) {
			// The request runs at once, so it is no longer parked. A null callback here drops a
			// previously parked one.
			requestBindCallback = null;
			requestBindInfoInternal(callback);
		} else {
			LogUtils.e(TAG, "requestBindInfo, waiting for out-of-band binding");

			if (bondDevice != null) {
				if (bondDevice.createBond() == false) {
					LogUtils.e(TAG, "createBond failed");
				}
			}

			// The poll re-posts itself up to BONDING_RETRY_COUNT times before failing with 22. A
			// BOND_BONDED broadcast cancels it sooner.
			handler.sendEmptyMessageDelayed(MSG_BLE_WAIT_FOR_BONDING, KeyClientSetting.BONDING_WAITING_TIMEOUT);
		}
	}

	@Override
	public void secureBind(Bundle bundle, SecureBindCallback callback) {
	    LogUtils.d(TAG, "secureBind");

		if (connected == false) {
			LogUtils.e(TAG, "KeyClient is NOT connected");

			if (callback != null) {
				callback.onBindFail(21);
			}

			return;
		}

		if (bondState == BluetoothDevice.BOND_BONDED) {
			secureBindInternal(bundle, callback);
		} else {
			LogUtils.e(TAG, "secureBind, waiting for out-of-band binding");

			if (callback != null) {
				secureBindCallback = callback;
			}

			secureBindBundle = bundle;

			if (bondDevice != null) {
				if (bondDevice.createBond() == false) {
					LogUtils.e(TAG, "createBond failed");
				}
			}

			handler.sendEmptyMessageDelayed(MSG_BLE_WAIT_FOR_BONDING, KeyClientSetting.BONDING_WAITING_TIMEOUT);
		}
	}

	/**
	 * Reads SE data slot 0 and takes its first 128 hex characters. Those 64 raw bytes are
	 * converted to the DER form Signature expects, then checked as a SHA256withECDSA signature
	 * over plainData from provider "SC" against the embedded public key.
	 */
	private void verifyR2Key(final String plainData, final VerifyCallback verifyCallback) {
		LogUtils.d(TAG, "verifyR2Key");

		if (plainData == null) {
			LogUtils.e(TAG, "verifyR2Key fail due to invalid plain data");

			if (verifyCallback != null) {
				// Local failures report -1 for both error and status. A failed SE read passes the
				// SE's own error and status through.
				verifyCallback.onVerifyFail(-1, -1);
			}

			return;
		}

		securityKeyImpl.readData(0, new SecurityKey.SecurityKeyDataCallback() {
			@Override
			public void onDataReady(String data) {
				LogUtils.sd(TAG, "verifyR2Key readData done, data = " + data);

				String transportKey = data.substring(0, 128);
				byte[] signature = DataUtil.convertToDER(DataUtil.hexStringToBytes(transportKey));

				try {
					Signature verifyAlgorithm = Signature.getInstance("SHA256withECDSA", "SC");
					verifyAlgorithm.initVerify(DataUtil.generateECPublicKey(DataUtil.hexStringToBytes("04cca42378c55967515a992869ae2f48ec62ec30690c82e9486c54d07f65e61909e5e3df880c80078eacdd65eb548be9ef17f7f3e9350b0037bafc7c038b2d4185")));
					verifyAlgorithm.update(plainData.getBytes());
					if (verifyAlgorithm.verify(signature) == false) {
						LogUtils.e(TAG, "verifyR2Key fail");

						if (verifyCallback != null) {
							verifyCallback.onVerifyFail(-1, -1);
						}
					} else {
						LogUtils.d(TAG, "verifyR2Key ok");

						if (verifyCallback != null) {
							verifyCallback.onVerifySuccess();
						}
					}
				} catch (Exception ex) {
					LogUtils.e(TAG, "verifyR2Key exception: " + ex.toString());

					if (verifyCallback != null) {
						verifyCallback.onVerifyFail(-1, -1);
					}
				}
			}

			@Override
			public void onDataNotAvailable(int error, int SEState) {
				LogUtils.e(TAG, "verifyR2Key error, error=" + error + ", status=" + SEState);

				if (verifyCallback != null) {
					verifyCallback.onVerifyFail(error, SEState);
				}
			}
		});
	}

	/**
	 * Without a cached account key: no tuple creates and publishes a new key (onNewSetup), and a
	 * full tuple is decrypted (onLoginSuccess). With a cached key, pairing re-encrypts it for this
	 * SE and reports onNewSetup.
	 */
	private void secureLoginInternalV2(Bundle bundle) {
		LogUtils.d(TAG, "secureLoginInternalV2");

		if (mAccountKey == null) {
			String accountKeyTupleJsonString = bundle.getString("LOGIN_DATA_IX_ACCOUNT_KEY_TUPLE");
			if (accountKeyTupleJsonString == null) {
				NativeECCryptoProvider accountKeyCryptoProvider = new NativeECCryptoProvider(BLEKeyClientImpl.this);
				mAccountKey = new DummyCryptoProvider(primaryClient,
								accountKeyCryptoProvider.getPrivateString(),
								accountKeyCryptoProvider.getPublicString());
				publishAccountKey(accountKeyCryptoProvider.getPrivateString());
			} else {
				AccountKeySecretTuple accountKeySecretTuple = AccountKeySecretTuple.getAccountKeySecretTuple(accountKeyTupleJsonString);
				String accountKeyPublicKey = accountKeySecretTuple != null ? accountKeySecretTuple.mAccountKeyPublicKey : null;
				String encryptedAccountKey = accountKeySecretTuple != null ? accountKeySecretTuple.mEncryptedAccountKey : null;
				String accountKeyIv = accountKeySecretTuple != null ? accountKeySecretTuple.mVector : null;
				String accountKeyEphemeralPublicKey = accountKeySecretTuple != null ? accountKeySecretTuple.mEphemeralPublicKey : null;

				// All four tuple parts must be present. sePublicKey is passed as null, so the SE
				// public key is not overridden.
				if (accountKeyPublicKey != null && encryptedAccountKey != null && accountKeyIv != null && accountKeyEphemeralPublicKey != null) {
					decryptAccountKey(accountKeyPublicKey, null, encryptedAccountKey, accountKeyIv, accountKeyEphemeralPublicKey);
				} else {
					LogUtils.e(TAG, "secureLoginInternalV2 missing arguments");
					loggingIn = false;
					// This failure notifies on the calling thread and does not disconnect, unlike
					// notifyLoginFail.
					for (final SecureLoginCallback callback : secureLoginCallbacks) {
						LogUtils.e(TAG, "notify onLoginFail: " + callback.toString());

						callback.onLoginFail(KeyServerProxy.Error.INVALID_PARAMETER.getError());
					}

					secureLoginCallbacks.clear();
				}
			}
		} else {
			pairing(new KeyServerProxy.PairingCallback() {
				@Override
				public void onPairingDone(final AccountKeySecretTuple accountKeySecretTuple) {
					LogUtils.d(TAG, "onPairingDone");
					loggingIn = false;
					loggedIn = true;

					executor.execute(new Runnable() {
						@Override
						public void run() {
							for (final SecureLoginCallback callback : secureLoginCallbacks) {
								LogUtils.d(TAG, "notify onNewSetup: " + callback.toString());

								callback.onNewSetup(accountKeySecretTuple);
							}

							secureLoginCallbacks.clear();
						}
					});
				}

				@Override
				public void onPairingFail(KeyServerProxy.Error error, int status) {
					LogUtils.e(TAG, "onPairingFail, error=" + error);
					loggingIn = false;

					for (final SecureLoginCallback callback : secureLoginCallbacks) {
						LogUtils.e(TAG, "notify onLoginFail: " + callback.toString());

						callback.onLoginFail(error.getError());
					}

					secureLoginCallbacks.clear();
				}
			});
		}
	}

	/**
	 * Process login data
	 * @param loginBundle
	 */
	private void performLogin(Bundle loginBundle) {
	    // A complete account-key bundle is decrypted. An incomplete one creates a new key if none
	    // is cached, or re-encrypts the primary client's stored key for this SE. With no
	    // account-key bundle, login succeeds at once. An R2 check failure gives 57.
	    Bundle accountKeyBundle = loginBundle.getBundle("LOGIN_DATA_IX_ACCOUNT_KEY");
		final String sePublicKey = loginBundle.getString("LOGIN_DATA_SE_PUBLIC_KEY");
		// Defaults to false, so the R2 signature check runs only when the bundle asks for it.
		boolean forceVerifyR2 = loginBundle.getBoolean("LOGIN_DATA_CHECK_R2_AUTH", false);
		final String plainData = loginBundle.getString("LOGIN_DATA_CHECK_R2_AUTH_DATA");

		if (accountKeyBundle != null) {
			LogUtils.d(TAG, "Perform IX account key flow");

			final String accountKeyPublicKey = accountKeyBundle.getString("DATA_ACCOUNT_KEY_PUBLIC_KEY", null);
			// These parts are kept on the instance, so other clients can later read them through
			// primaryClient.
			encryptedAccountKey = accountKeyBundle.getString("DATA_ACCOUNT_KEY_CIPHER", null);
			accountKeyIv = accountKeyBundle.getString("DATA_ACCOUNT_KEY_IV", null);
			accountKeyEphemeralPublicKey = accountKeyBundle.getString("DATA_ACCOUNT_KEY_EPHEMERAL_PUBLIC_KEY", null);

			if (accountKeyPublicKey == null || encryptedAccountKey == null || accountKeyIv == null || accountKeyEphemeralPublicKey == null) {
				if (mAccountKey == null) {
					if (forceVerifyR2) {
						verifyR2Key(plainData, new VerifyCallback() {
							@Override
							public void onVerifySuccess() {
								NativeECCryptoProvider accountKeyCryptoProvider = new NativeECCryptoProvider(BLEKeyClientImpl.this);
								mAccountKey = new DummyCryptoProvider(primaryClient,
													accountKeyCryptoProvider.getPrivateString(),
													accountKeyCryptoProvider.getPublicString());
								publishAccountKey(accountKeyCryptoProvider.getPrivateString());
							}

							@Override
							public void onVerifyFail(int error, int status) {
								LogUtils.e(TAG, "R2 key verify fail:");
								notifyLoginFail(57);
							}
						});
					} else {
						NativeECCryptoProvider accountKeyCryptoProvider = new NativeECCryptoProvider(BLEKeyClientImpl.this);
						mAccountKey = new DummyCryptoProvider(primaryClient,
											accountKeyCryptoProvider.getPrivateString(),
											accountKeyCryptoProvider.getPublicString());
						publishAccountKey(accountKeyCryptoProvider.getPrivateString());
					}
				} else {
					LogUtils.d(TAG, "Account not null");

					if (forceVerifyR2) {
						verifyR2Key(plainData, new VerifyCallback() {
							@Override
							public void onVerifySuccess() {
								// Uses the primary client's stored ciphertext. Decryption runs on
								// that client's SE, and publishAccountKey then re-encrypts the key
								// for this client's SE user key.
								decryptAccountKeyAndEncrypt(((BLEKeyClientImpl) primaryClient).encryptedAccountKey,
										((BLEKeyClientImpl) primaryClient).accountKeyIv,
										((BLEKeyClientImpl) primaryClient).accountKeyEphemeralPublicKey);
							}

							@Override
							public void onVerifyFail(int error, int status) {
								LogUtils.e(TAG, "R2 Spare key verify fail:");
								notifyLoginFail(57);
							}
						});
					} else {
						decryptAccountKeyAndEncrypt(((BLEKeyClientImpl) primaryClient).encryptedAccountKey,
								((BLEKeyClientImpl) primaryClient).accountKeyIv,
								((BLEKeyClientImpl) primaryClient).accountKeyEphemeralPublicKey);
					}
				}
			} else {
				if (forceVerifyR2) {
					verifyR2Key(plainData, new VerifyCallback() {
						@Override
						public void onVerifySuccess() {
							decryptAccountKey(accountKeyPublicKey, sePublicKey, encryptedAccountKey, accountKeyIv, accountKeyEphemeralPublicKey);
						}

						@Override
						public void onVerifyFail(int error, int status) {
							notifyLoginFail(57);
						}
					});
				} else {
					decryptAccountKey(accountKeyPublicKey, sePublicKey, encryptedAccountKey, accountKeyIv, accountKeyEphemeralPublicKey);
				}
			}
		} else {
			// No account key is involved, so login completes with no SE work.
			LogUtils.d(TAG, "Bypass IX account key flow");
			loggingIn = false;
			loggedIn = true;

			executor.execute(new Runnable() {
				@Override
				public void run() {
					for (final SecureLoginCallback callback : secureLoginCallbacks) {
						LogUtils.d(TAG, "notify onLoginSuccess: " + callback.toString());

						callback.onLoginSuccess();
					}

					secureLoginCallbacks.clear();
				}
			});
		}
	}

	/**
	 * Callbacks run on the calling thread, the list is emptied and the link is dropped, so a
	 * failed login always ends the connection.
	 */
	private void notifyLoginFail(final int error) {
		LogUtils.e(TAG, "onLoginFail - reason: " + error);

		loggingIn = false;
		loggedIn = false;

		for (final SecureLoginCallback callback : secureLoginCallbacks) {
			LogUtils.d(TAG, "notify onLoginFail: " + callback.toString());

			callback.onLoginFail(error);
		}

		secureLoginCallbacks.clear();

		disconnect();
	}

	@Override
	public boolean secureLogin(Bundle loginBundle, SecureLoginCallback callback) {
		LogUtils.d(TAG, "secureLogin");

		// Check if we are connected
		if (connected == false) {
			LogUtils.e(TAG, "KeyClient is NOT connected");

			if (callback != null) {
				callback.onLoginFail(41);
			}

			return false;
		}

		// Dup login
		if (loggedIn) {
			LogUtils.e(TAG, "KeyClient is already login");

			if (callback != null) {
				callback.onLoginSuccess();
			}

			return true;
		}

		// Sanity check
		if (loginBundle == null) {
			LogUtils.e(TAG, "Login bundle is null");

			if (callback != null) {
				callback.onLoginFail(43);
			}

			return false;
		}

		// The host key is only logged when absent. It is not used further here.
		String hostPublicKey = loginBundle.getString("LOGIN_DATA_HOST_KEY");
		if (hostPublicKey == null) {
			LogUtils.d(TAG, "No host key specified");
		}

		// Cache callback
		if (callback != null) {
			if (secureLoginCallbacks.contains(callback) == false) {
				LogUtils.d(TAG, "secureLogin callback: " + callback.toString());
				secureLoginCallbacks.add(callback);
			}
		}

		// Are we still working on login?
		if (loggingIn) {
			LogUtils.w(TAG, "KeyClient is logging right now");
			return false;
		} else {
			loggingIn = true;
		}

		// A bonded device logs in now through secureLoginInternalV2. Otherwise the bundle waits
		// for bonding and onKeyBonded resumes it through performLogin.
		if (bondState == BluetoothDevice.BOND_BONDED) {
			secureLoginInternalV2(loginBundle);
		} else {
			LogUtils.e(TAG, "secureLogin, waiting for out-of-band binding");

			pendingLoginBundle = loginBundle;

			handler.sendEmptyMessageDelayed(MSG_BLE_WAIT_FOR_BONDING, KeyClientSetting.BONDING_WAITING_TIMEOUT);
		}

		return true;
	}

	/**
	 * Resets login, cache, address, retry counters and bond cache, then may drop the account key.
	 * Called when the connection is lost. It always returns true.
	 */
	private boolean secureLogout() {
	    LogUtils.d(TAG, "secureLogout");

		loggingIn = false;
		loggedIn = false;
		securityKeyImpl.clearCache();
		keyAddress = null;
		connectRetryCount = 0;
		pingFailCount = 0;
		bondState = BluetoothDevice.BOND_NONE;

		clearAccountKey();

		return true;
	}

	/**
	 * Removes the account key unless this is a spare key client
	 * or the key server is logged in
	 */
	private void clearAccountKey() {
		LogUtils.d(TAG, "clearAccountKey()");

		// Simple case - spare key client
		if (clientType == 2) {
			LogUtils.d(TAG, "clearAccountKey() spare key client bypass");
			return;
		}

		// Fetch key server
		KeyServerProxy keyServerProxy = KeyServerProxyHelper.getKeyServerProxy(false);

		// Bypass if we have already logged in to key server
		if (keyServerProxy.isLogin()) {
			LogUtils.w(TAG, "clearAccountKey(), bypass since key server connected");
			return;
		}

		// Reset account key
		if (mAccountKey != null) {
			// reset() runs on the key object before the reference is dropped.
			mAccountKey.reset();
			LogUtils.w(TAG, "clearAccountKey() account key reset");
			mAccountKey = null;
		}
	}

	@Override
	public boolean isLogin() {
		return loggedIn;
	}

	@Override
	public boolean resetBind(ResetBindCallback callback) {
	    LogUtils.d(TAG, "resetBind");

		if (bondDevice != null) {
			unpairDevice(bondDevice);
			bondDevice = null;
		}

		connectCallbacks.clear();

		if (callback != null) {
			callback.onResetBindSuccess();
		}

		return true;
	}

	@Override
	public ECCryptoProvider getCachedECCryptoProvider() {
        LogUtils.d(TAG, "getCachedECCryptoProvider");

        if (mAccountKey != null) {
            return mAccountKey.getECCryptoProvider();
        }
        else {
            LogUtils.e(TAG, "getCachedECCryptoProvider, mAccountKey is null");
            return new NativeECCryptoProvider(this);
        }
	}

	@Override
	public int getLastSEError() {
		int ret = CmdManager.getLastError();
		CmdManager.setLastError(-28672);

		return ret;
	}

	@Override
	public int getLastSECmd() {
		return CmdManager.getLastCmd();
	}

	/*
	*
	* emulate KeyClient as account key server
	*
	* */
	private void publishAccountKey(final String keyServerPrivateKey) {
		LogUtils.d(TAG, "encryptAccountKey()");

		// Gets the account key's public key, then the SE user public key, then ECIES-encrypts to
		// that key to get an ephemeral key and AES key, with which the given private key is
		// encrypted. Errors give 51, 52 or 44. The status of the public-key step is not checked.
		mAccountKey.getECCryptoProvider().processCryptoData("TAG_PUBLIC_KEY", null, new SimpleECCryptoCallback() {
			@Override
			public void onPublicKeyReady(int status, final byte[] keyServerPublicKey) {
				securityKeyImpl.getSEUserPublicKey(new SecurityKey.SecurityKeyDataCallback() {
					@Override
					public void onDataReady(final String userPublicKeyString) {
						Bundle ecCryptoBundle = new Bundle();
						ecCryptoBundle.putByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED", DataUtil.hexStringToBytes(userPublicKeyString));

						mAccountKey.getECCryptoProvider().processCryptoData("TAG_ECIES_ENCRYPT", ecCryptoBundle, new SimpleECCryptoCallback() {
							@Override
							public void onECDHSharedSecretReady(int status, byte[] ephemeralPublicKey, byte[] aesKey) {
								if (status != 0) {
									LogUtils.e(TAG, "encryptFileKey(): onECDHSharedSecretReady STATUS is not OK");

									notifyLoginFail(51);
									return;
								}

								final AccountKeySecretTuple accountKeySecretTuple = buildAccountKeyTuple(keyServerPublicKey, keyServerPrivateKey, DataUtil.hexStringToBytes(userPublicKeyString), ephemeralPublicKey, aesKey);

								if (accountKeySecretTuple == null) {
									notifyLoginFail(52);
									return;
								}

								// Stored so other clients can recover the key through
								// primaryClient.
								encryptedAccountKey = accountKeySecretTuple.mEncryptedAccountKey;
								accountKeyIv = accountKeySecretTuple.mVector;
								accountKeyEphemeralPublicKey = accountKeySecretTuple.mEphemeralPublicKey;

								loggingIn = false;
								loggedIn = true;

								executor.execute(new Runnable() {
									@Override
									public void run() {
										for (final SecureLoginCallback callback : secureLoginCallbacks) {
											LogUtils.d(TAG, "notify onNewSetup: " + callback.toString());

											callback.onNewSetup(accountKeySecretTuple);
										}

										secureLoginCallbacks.clear();
									}
								});
							}
						});
					}

					@Override
					public void onDataNotAvailable(int error, int status) {
						LogUtils.e(TAG, "encryptAccountKey() getUserPublicKey error: " + error);

						notifyLoginFail(44);
					}
				});
			}
		});
	}

	/**
	 * The SE derives a shared secret from the ephemeral public key. That secret, as the AES key,
	 * decrypts the ciphertext with the IV in CTR mode. The result is accepted only if it forms a
	 * valid pair with accountKeyPublicKey. Error 56 passes through; others are saved in
	 * lastErrorCode and reported as 50.
	 */
	private void decryptAccountKey(final String accountKeyPublicKey, String sePublicKey, final String encryptedKey, final String accountKeyIv, final String accountKeyEphemeralPublicKey) {
		LogUtils.d(TAG, "decryptAccountKey()");

		final byte[] encKeyBytes = DataUtil.hexStringToBytes(encryptedKey);
		final byte[] accountKeyIvBytes = DataUtil.hexStringToBytes(accountKeyIv);

		// Set SE public key if provided
		if (sePublicKey != null) {
			LogUtils.d(TAG, "decryptAccountKey(), SE public key set");
			// Set before deriving so the derivation uses the caller's SE public key.
			securityKeyImpl.setSEPublicKey(sePublicKey);
		}

		// Derive shared secret by SE
		securityKeyImpl.deriveSharedSecret(accountKeyEphemeralPublicKey, new SecurityKey.SecurityKeyDataCallback() {
			@Override
			public void onDataReady(String sharedSecretString) {
				// Decrypt account key
				String privateKeyString = aesDecryptKey(accountKeyIvBytes, encKeyBytes, DataUtil.hexStringToBytes(sharedSecretString));

				// Sanity check - valid key pair?
				if (privateKeyString == null
						|| DataUtil.testKeyPair(DataUtil.hexStringToSignPaddingBytes(privateKeyString), DataUtil.hexStringToBytes(accountKeyPublicKey)) == false) {
					LogUtils.e(TAG, "decryptAccountKey(): testKeyPair fail");

					notifyLoginFail(50);
					return;
				}

				// Save key
				mAccountKey = new DummyCryptoProvider(primaryClient, privateKeyString, accountKeyPublicKey);
				loggingIn = false;
				loggedIn = true;

				executor.execute(new Runnable() {
					@Override
					public void run() {
						for (final SecureLoginCallback callback : secureLoginCallbacks) {
							LogUtils.d(TAG, "notify onLoginSuccess: " + callback.toString());

							callback.onLoginSuccess();
						}

						secureLoginCallbacks.clear();
					}
				});
			}

			@Override
			public void onDataNotAvailable(int error, int status) {
				LogUtils.e(TAG, "decryptAccountKey(): deriveSharedSecret error:" + error);

				if (error == 56) {
					notifyLoginFail(56);

					return;
				}

				lastErrorCode = error;
				notifyLoginFail(50);
			}
		});
	}

	/**
	 * Same derivation and decryption as decryptAccountKey but without the key-pair check. Missing
	 * inputs report error 1, status 0. A failed AES step passes null to onDataReady.
	 */
	private void decryptAccountKeyInternal(String encryptedKey, String iv, String ephemeralPublicKey, final SecurityKey.SecurityKeyDataCallback securityKeyDataCallback) {
		// Sanity
		if (encryptedKey == null || iv == null || ephemeralPublicKey == null) {
			LogUtils.e(TAG, "decryptAccountKeyInternal(): invalid parameters");

			if (securityKeyDataCallback != null) {
				securityKeyDataCallback.onDataNotAvailable(1, 0);
			}
			return;
		}

		final byte[] encKeyBytes = DataUtil.hexStringToBytes(encryptedKey);
		final byte[] accountKeyIvBytes = DataUtil.hexStringToBytes(iv);

		// Derive shared secret by SE
		securityKeyImpl.deriveSharedSecret(ephemeralPublicKey, new SecurityKey.SecurityKeyDataCallback() {
			@Override
			public void onDataReady(String sharedSecretString) {
				// Decrypt account key
				String privateKeyString = aesDecryptKey(accountKeyIvBytes, encKeyBytes, DataUtil.hexStringToBytes(sharedSecretString));

				if (securityKeyDataCallback != null) {
					securityKeyDataCallback.onDataReady(privateKeyString);
				}
			}

			@Override
			public void onDataNotAvailable(int error, int status) {
				LogUtils.e(TAG, "decryptAccountKeyInternal(): deriveSharedSecret error:" + error);

				if (securityKeyDataCallback != null) {
					securityKeyDataCallback.onDataNotAvailable(error, status);
				}
			}
		});
	}

	/**
	 * Decryption runs on the primary client's security key. publishAccountKey then re-encrypts on
	 * this client, so the same account key becomes readable by this client's SE. Any failure gives
	 * 50.
	 */
	private void decryptAccountKeyAndEncrypt(String encryptedKey, String iv, String ephemeralPublicKey) {
		LogUtils.d(TAG, "decryptAccountKeyAndEncrypt()");

		((BLEKeyClientImpl)primaryClient).decryptAccountKeyInternal(encryptedKey, iv, ephemeralPublicKey, new SecurityKey.SecurityKeyDataCallback() {
			@Override
			public void onDataReady(String privateKeyString) {
				publishAccountKey(privateKeyString);
			}

			@Override
			public void onDataNotAvailable(int error, int status) {
				LogUtils.e(TAG, "decryptAccountKeyAndEncrypt(): decryptAccountKeyInternal error:" + error);

				notifyLoginFail(50);
			}
		});
	}

	/**
	 * Encrypts the decoded private key with AES/CTR/NoPadding under a fresh random IV. CTR keeps
	 * the length, so a 32-byte key gives 32 bytes of ciphertext. Returns null if the cipher
	 * throws, for example on an AES key that is not 16, 24 or 32 bytes.
	 */
	private AccountKeySecretTuple buildAccountKeyTuple(byte[] keyServerPublicKey, String keyServerPrivateKey, byte[] userPublicKey, byte[] ephemeralPublicKey, byte[] aesKey) {
		SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
		byte[] keyBytes = DataUtil.hexStringToBytes(keyServerPrivateKey);
		byte[] ivBytes = generateIv();

		try {
			Cipher aesCipher = Cipher.getInstance("AES/CTR/NoPadding");
			aesCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivBytes));

			byte[] encryptedKey = aesCipher.doFinal(keyBytes);

			LogUtils.si(TAG, "encryptedKey= " + Base64.encodeToString(encryptedKey, Base64.DEFAULT) + ", length= " + encryptedKey.length);

			return new AccountKeySecretTuple(userPublicKey, ephemeralPublicKey, encryptedKey, ivBytes, keyServerPublicKey);
		} catch (Exception e) {
			LogUtils.e(TAG, "AESEncrypt exception: " + e.toString());
		}

		return null;
	}

	/**
	 * CTR decryption of the ciphertext, returned as hex. The output has the same length as the
	 * input. Returns null if the cipher throws, for example on a bad key or IV length.
	 */
	private String aesDecryptKey(byte[] account_key_iv, byte[] encryptedKey, byte[] aesKey) {
		SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
		IvParameterSpec ivParameterSpec = new IvParameterSpec(account_key_iv);

		try {
			Cipher aesCipher = Cipher.getInstance("AES/CTR/NoPadding");
			aesCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

			String rawString = DataUtil.bytesToHexString(aesCipher.doFinal(encryptedKey));

			return rawString;
		} catch (Exception e) {
			LogUtils.e(TAG, "AESDecrypt exception: " + e.toString());
		}

		return null;
	}

	/**
	 * Sixteen bytes, one AES block, the IV length AES/CTR requires.
	 */
	private static byte[] generateIv() {
		SecureRandom random = new SecureRandom();
		byte bytes[] = new byte[16];
		random.nextBytes(bytes);

		Log.i(TAG, "iv encoded= " + Base64.encodeToString(bytes, Base64.DEFAULT));

		return bytes;
	}

	@Override
	public int getLastError() {
		int ret = lastErrorCode;
		lastErrorCode = 0;

		return ret;
	}

    /**
     * add(i) needs at least i elements already present. The list comes out as [2a00, a006, a007,
     * a008, a009] only when the 2a00 characteristic is added first and a006 to a009 are seen in
     * ascending order; otherwise add throws IndexOutOfBoundsException.
     */
    private void collectGattCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }

        for (BluetoothGattService gattService : gattServices) {
            // Generic access service: device name characteristic goes first
            if (gattService.getUuid().toString().startsWith("00001800")) {
                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    if (gattCharacteristic.getUuid().toString().startsWith("00002a00") == true) {
						gattCharacteristics.add(0, gattCharacteristic);
						break;
					}
                }
            }

            if (gattService.getUuid().toString().startsWith("0000a000")) {
                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    if (gattCharacteristic.getUuid().toString().startsWith("0000a006") == true) {
						gattCharacteristics.add(1, gattCharacteristic);
                    } else if (gattCharacteristic.getUuid().toString().startsWith("0000a007") == true) {
						gattCharacteristics.add(2, gattCharacteristic);
                    } else if (gattCharacteristic.getUuid().toString().startsWith("0000a008") == true) {
						gattCharacteristics.add(3, gattCharacteristic);
                    } else if (gattCharacteristic.getUuid().toString().startsWith("0000a009") == true) {
						gattCharacteristics.add(4, gattCharacteristic);
                    }
                }
            }
        }
    }

    /**
     * Routes by UUID prefix, and only when all five characteristics were collected. Values for
     * other characteristics, or from an incomplete set, are dropped.
     */
    private void dispatchCharacteristic(BluetoothGattCharacteristic characteristic) {
        String name = characteristic.getUuid().toString();

        byte[] data = characteristic.getValue();

		if (gattCharacteristics == null) {
			return;
		}

		if (gattCharacteristics.size() == 5) {
			if (name.startsWith("0000a007") == true) {
				bleGattCallback.onWriteToA007(data);
			} else if (name.startsWith("0000a008") == true) {
				bleGattCallback.onWriteToA008(data);
			} else if (name.startsWith("0000a006") == true) {
				bleGattCallback.onReadFromA006(data);
			} else if (name.startsWith("0000a009") == true) {
				bleGattCallback.onReadFromA009(data);
			} else if (name.startsWith("00002a00") == true) {
				bleGattCallback.onReadFrom2A00(data);
			}
		}
    }

    /**
     * Used internally with the current CmdProcessor after each successful discovery. An external
     * caller can also replace it.
     */
    public void setBleGattCallback(BleGattCallback callback) {
        bleGattCallback = callback;
    }

	/**
	 * Used only in log text. The connecting state includes the current retry count, for example
	 * "STATE_BLE_CONNECTING (2)".
	 */
	private String getStateName(int state) {
		String result = "";
		switch (state) {
			case STATE_BLE_DISCONNECTED: {
				result = "STATE_BLE_DISCONNECTED";
			}
			break;
			case STATE_BLE_CONNECTING: {
				result = "STATE_BLE_CONNECTING (" + connectRetryCount + ")";
			}
			break;
			case STATE_BLE_CONNECTED: {
				result = "STATE_BLE_CONNECTED";
			}
			break;
		}
		return result;
	}

	@Override
	public boolean isAttached() {
        // Under BLE, attach is equal to connection state
		return isConnected();
	}

	@Override
	public void attach(final Context context, Bundle attachInputBundle, final KeyServerProxy.AttachCallback callback) {
		if (isConnected() == false) {
			final String keyBTAddress = attachInputBundle.getString("ATTACH_INPUT_BLE_ADDRESS");
			if (keyBTAddress == null) {
				LogUtils.e(TAG, "[attach] keyBTAddress null");
				if (callback != null) {
					callback.onAttachTimeout(KeyServerProxy.Error.ATTACH_FAIL);
				}
				return;
			}

			if (callback != null) {
				callback.onAttaching();
			}

			KeyClientLoginHelper.autoConnect(context, this, keyBTAddress, new KeyClientLoginHelper.ConnectCallback() {
				@Override
				public void onConnected() {
					LogUtils.d(TAG, "[attach] autoConnect onConnected");

                    if (callback != null) {
						callback.onAttached();
					}
				}

				@Override
				public void onConnectTimeout() {
					LogUtils.d(TAG, "[attach] autoConnect onConnectTimeout");

					if (callback != null) {
						callback.onAttachTimeout(KeyServerProxy.Error.ATTACH_TIMEOUT);
					}
				}

				@Override
				public void onConnectFail(int error) {
					LogUtils.e(TAG, "[attach] autoConnect onFail " + error);

					lastErrorCode = error;

					if (callback != null) {
						callback.onAttachTimeout(KeyServerProxy.Error.ATTACH_FAIL);
					}
				}
			});
		} else {
			LogUtils.d(TAG, "[attach] autoConnect already connected");

			if (callback != null) {
				callback.onAttached();
			}
		}
	}

	@Override
	public void cancelAttach() {
		stopConnect(null);
	}

	@Override
	public void detach() {
		disconnect();
	}

	@Override
	public void initSession(Bundle sessionBundle) {
		// Simple: just new an account key
		NativeECCryptoProvider accountKeyCryptoProvider = new NativeECCryptoProvider(BLEKeyClientImpl.this);
		mAccountKey = new DummyCryptoProvider(primaryClient,
				accountKeyCryptoProvider.getPrivateString(),
				accountKeyCryptoProvider.getPublicString());

		// Pass private key
		sessionBundle.putString("ACCOUNT_KEY_PRIVATE_KEY", accountKeyCryptoProvider.getPrivateString());
	}

	/**
	 * Uses the platform default charset.
	 */
	public byte[] revertEphemeralSessionProtectToByteArray(String protectedText) {
        return protectedText.getBytes();
    }

	@Override
	protected void createSession(String sid, String userKey, String deviceKey, String master, long expiryDatetime, KeyServerProxy.SessionCreateCallback callback) {
		if (callback != null) {
			callback.onSessionCreated();
		}
	}

	@Override
	void restoreSessionInternal(String sid, String userKey, String deviceKey, String master, KeyServerProxy.SessionRestoreCallback callback) {
		if (callback != null) {
			callback.onSessionRestored(new Bundle());
		}
	}

	@Override
	protected void encrypt(String authorizeKey, String accountKeyTupleJsonString, final KeyServerProxy.EncryptCallback encryptCallback) {
		if (mAccountKey == null) {
			if (encryptCallback != null) {
				encryptCallback.onEncryptFail(KeyServerProxy.Error.NO_ACCOUNT_KEY);
			}

			return;
		}

		if (securityKeyImpl == null) {
			if (encryptCallback != null) {
				encryptCallback.onEncryptFail(KeyServerProxy.Error.NO_SECURITY_KEY);
			}

			return;
		}

		// Casts the provider, so the account key's provider must be a NativeECCryptoProvider.
		final String privateKey = ((NativeECCryptoProvider)mAccountKey.getECCryptoProvider()).getPrivateString();
		final String accountKeyPublicKey = mAccountKey.getECCryptoProvider().getPublicKey();
		securityKeyImpl.getSEUserPublicKey(new SecurityKey.SecurityKeyDataCallback() {
			@Override
			public void onDataReady(final String userPublicKeyString) {
				Bundle ecCryptoBundle = new Bundle();
				ecCryptoBundle.putByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED", DataUtil.hexStringToBytes(userPublicKeyString));

				mAccountKey.getECCryptoProvider().processCryptoData("TAG_ECIES_ENCRYPT", ecCryptoBundle, new SimpleECCryptoCallback() {
					@Override
					public void onECDHSharedSecretReady(int status, byte[] ephemeralPublicKey, byte[] aesKey) {
						if (status != 0) {
							LogUtils.e(TAG, "encrypt(): onECDHSharedSecretReady status: " + status);

							if (encryptCallback != null) {
								encryptCallback.onEncryptFail(KeyServerProxy.Error.ENC_DERIVE_SHARED_SECRET_FAIL);
							}

							return;
						}

						AccountKeySecretTuple tuple = buildAccountKeyTuple(DataUtil.hexStringToBytes(accountKeyPublicKey), privateKey, DataUtil.hexStringToBytes(userPublicKeyString), ephemeralPublicKey, aesKey);

						if (tuple == null) {
							if (encryptCallback != null) {
								encryptCallback.onEncryptFail(KeyServerProxy.Error.ENC_FAIL);
							}

							return;
						}

						if (encryptCallback != null) {
							Bundle outputBundle = new Bundle();
							LogUtils.d(TAG, "[encrypt] tuple string: " + tuple.getAccountTupleJsonString());
							outputBundle.putString("OUTPUT_OOBE_ACCOUNT_KEY_TUPLE", tuple.getAccountTupleJsonString());

							encryptCallback.onEncryptDone(outputBundle);
						}
					}
				});
			}

			@Override
			public void onDataNotAvailable(int error, int errorStatus) {
				LogUtils.e(TAG, "encrypt() getUserPublicKey error: " + error);

				lastErrorCode = error;

				if (encryptCallback != null) {
					encryptCallback.onEncryptFail(KeyServerProxy.Error.ENC_DERIVE_SHARED_SECRET_FAIL);
				}
			}
		});
	}

	/**
	 * Marks the client logged in. Only a type-1 client keeps the decrypted key as its account key.
	 */
	private void onDecryptDone(final String accountKeyPrivateKey, final String accountKeyPublicKey) {
		LogUtils.d(TAG, "onDecryptDone()");

		loggedIn = true;

		// Save key as account key server
		if (clientType == 1) {
			mAccountKey = new DummyCryptoProvider(this, accountKeyPrivateKey, accountKeyPublicKey);
		} else if (clientType == 2) {
			LogUtils.d(TAG, "onDecryptDone, spare key client");
		}
	}

	@Override
	protected void decrypt(String masterKey, final String accountKeyTupleJsonString, final KeyServerProxy.DecryptCallback decryptCallback) {
		LogUtils.d(TAG, "decrypt");

		final AccountKeySecretTuple tuple = AccountKeySecretTuple.getAccountKeySecretTuple(accountKeyTupleJsonString);

		if (tuple == null) {
			LogUtils.e(TAG, "decrypt: parsing exception");

			if (decryptCallback != null) {
				decryptCallback.onDecryptFail(KeyServerProxy.Error.DECRYPT_PARSE_FAIL);
			}

			return;
		}

		if (securityKeyImpl == null) {
			LogUtils.e(TAG, "decrypt: securityKey null");

			if (decryptCallback != null) {
				decryptCallback.onDecryptFail(KeyServerProxy.Error.DECRYPT_DERIVE_SHARED_SECRET_FAIL);
			}

			return;
		}

		securityKeyImpl.setSEPublicKey(tuple.mR2SEKeyPublickKey);

		securityKeyImpl.deriveSharedSecret(tuple.mEphemeralPublicKey, new SecurityKey.SecurityKeyDataCallback() {
			@Override
			public void onDataReady(String sharedSecretString) {
				// Decrypt account key
				String privateKeyString = aesDecryptKey(DataUtil.hexStringToBytes(tuple.mVector), DataUtil.hexStringToBytes(tuple.mEncryptedAccountKey), DataUtil.hexStringToBytes(sharedSecretString));

				// Sanity check - valid key pair?
				if (DataUtil.testKeyPair(DataUtil.hexStringToSignPaddingBytes(privateKeyString), DataUtil.hexStringToBytes(tuple.mAccountKeyPublicKey)) == false) {
					LogUtils.e(TAG, "decrypt: testKeyPair fail");

					if (decryptCallback != null) {
						decryptCallback.onDecryptFail(KeyServerProxy.Error.DECRYPT_DERIVE_SHARED_SECRET_FAIL);
					}

					return;
				}

				onDecryptDone(privateKeyString, tuple.mAccountKeyPublicKey);
				if (decryptCallback != null) {
					Bundle outputBundle = new Bundle();
					outputBundle.putString("OUTPUT_DEC_ACCOUNT_KEY_PUBLIC", tuple.mAccountKeyPublicKey);
					outputBundle.putString("OUTPUT_DEC_ACCOUNT_KEY_PRIVATE", privateKeyString);
					decryptCallback.onDecryptDone(outputBundle);
				}
			}

			@Override
			public void onDataNotAvailable(int error, int status) {
				LogUtils.e(TAG, "decrypt(): deriveSharedSecret error:" + error);

				lastErrorCode = error;

				if (decryptCallback != null) {
					decryptCallback.onDecryptFail(KeyServerProxy.Error.DECRYPT_DERIVE_SHARED_SECRET_FAIL);
				}
			}
		});
	}

	@Override
	public void getUserPublicKey(SecurityKey.SecurityKeyDataCallback securityKeyDataCallback) {
	    LogUtils.d(TAG, "getUserPublicKey");

		if (securityKeyImpl == null) {
			LogUtils.e(TAG, "getUserPublicKey, mSecurityKey null");

			if (securityKeyDataCallback != null) {
				securityKeyDataCallback.onDataNotAvailable(44, 0);
			}
		} else {
			securityKeyImpl.getSEUserPublicKey(securityKeyDataCallback);
		}
	}

	@Override
	public void pairing(final KeyServerProxy.PairingCallback callback) {
		LogUtils.d(TAG, "pairing");

		if (mAccountKey == null) {
			LogUtils.e(TAG, "[pairing]() mAccountKey null");

			if (callback != null) {
				callback.onPairingFail(KeyServerProxy.Error.PAIRING, 0);
			}

			return;
		}

		if (securityKeyImpl == null) {
			LogUtils.e(TAG, "[pairing]() mSecurityKey null");

			if (callback != null) {
				callback.onPairingFail(KeyServerProxy.Error.PAIRING, 0);
			}

			return;
		}

		final String publicKeyString = mAccountKey.getECCryptoProvider().getPublicKey();
		securityKeyImpl.getSEUserPublicKey(new SecurityKey.SecurityKeyDataCallback() {
			@Override
			public void onDataReady(final String userPublicKeyString) {
				Bundle ecCryptoBundle = new Bundle();
				ecCryptoBundle.putByteArray("DATA_PUBLIC_KEY_UNCOMPRESSED", DataUtil.hexStringToBytes(userPublicKeyString));

				mAccountKey.getECCryptoProvider().processCryptoData("TAG_ECIES_ENCRYPT", ecCryptoBundle, new SimpleECCryptoCallback() {
					@Override
					public void onECDHSharedSecretReady(int status, byte[] ephemeralPublicKey, byte[] aesKey) {
						if (status != 0) {
							LogUtils.e(TAG, "encryptFileKey(): onECDHSharedSecretReady STATUS is not OK");

							if (callback != null) {
								callback.onPairingFail(KeyServerProxy.Error.PAIRING, status);
							}
							return;
						}

						String privateKeyString = ((NativeECCryptoProvider) mAccountKey.getECCryptoProvider()).getPrivateString();

						AccountKeySecretTuple accountKeySecretTuple = buildAccountKeyTuple(DataUtil.hexStringToBytes(publicKeyString), privateKeyString, DataUtil.hexStringToBytes(userPublicKeyString), ephemeralPublicKey, aesKey);

						if (accountKeySecretTuple == null) {
							LogUtils.e(TAG, "[pairing] accountKeySecretTuple null");

							if (callback != null) {
								callback.onPairingFail(KeyServerProxy.Error.PAIRING, 0);
							}

							return;
						}

						if (callback != null) {
							callback.onPairingDone(accountKeySecretTuple);
						}
					}
				});
			}

			@Override
			public void onDataNotAvailable(int error, int status) {
				LogUtils.e(TAG, "[pairing]() getUserPublicKey error: " + error);

				if (callback != null) {
					callback.onPairingFail(KeyServerProxy.Error.PAIRING_GET_USER_PUBLIC_KEY_FAIL, 0);
				}
			}
		});

		// This request starts right after the user-key read is started, not after that read
		// completes.
		mAccountKey.getECCryptoProvider().processCryptoData("TAG_PUBLIC_KEY", null, new SimpleECCryptoCallback() {
			@Override
			public void onPublicKeyReady(int status, byte[] publicKey) {
				// Result not used
			}
		});
	}

	/**
	 * Used only for handler logging. Unknown codes give an empty string.
	 */
	private static String messageName(int msg) {
		switch (msg) {
			case MSG_BLE_SCAN_START:
				return "MSG_BLE_SCAN_START";

			case MSG_BLE_SCAN_STOP:
				return "MSG_BLE_SCAN_STOP";

			case MSG_BLE_SCAN_TIMEOUT:
				return "MSG_BLE_SCAN_TIMEOUT";

			case MSG_BLE_CONNECT_START:
				return "MSG_BLE_CONNECT_START";

			case MSG_BLE_CONNECTING:
				return "MSG_BLE_CONNECTING";

			case MSG_BLE_CONNECTED:
				return "MSG_BLE_CONNECTED";

			case MSG_BLE_DISCONNECT:
				return "MSG_BLE_DISCONNECT";

			case MSG_BLE_CONNECT_STOP:
				return "MSG_BLE_CONNECT_STOP";

			case MSG_BLE_WAIT_FOR_BONDING:
				return "MSG_BLE_WAIT_FOR_BONDING";

			case MSG_BLE_WAIT_FOR_SERVICE_DISCOVER_TIMEOUT:
			    return "MSG_BLE_WAIT_FOR_SERVICE_DISCOVER_TIMEOUT";
		}
		return "";
	}

	/**
	 * Log text only. Values outside the three bond states give an empty string.
	 */
	private String bondStateName(int state) {
		String result = "";
		switch (state) {
			case BluetoothDevice.BOND_NONE:
				result = "BOND_NONE";
				break;

			case BluetoothDevice.BOND_BONDING:
				result = "BOND_BONDING";
				break;

			case BluetoothDevice.BOND_BONDED:
				result = "BOND_BONDED";
				break;
		}
		return result;
	}

	public void encryptAccountKey() { }

	@Override
    public String ephemeralSessionProtect(String data) {
        return data;
    }

	@Override
	public String getType() {
	    // The type string this proxy reports to callers.
	    return "key";
	}

    public String revertEphemeralSessionProtect(String s) {
        return s;
    }

	@Override
    protected String revertSessionProtect(String data) {
        return data;
    }

	@Override
	protected String sessionProtect(String message) {
		return message;
	}

	@Override
	protected String sessionProtect(byte[] message) {
		return null;
	}

	@Override
	public void setupChannelProtection(Bundle channelBundle) {
		// Not needed for BLE now
    }

	@Override
	protected void setupEphemeralSecret(String secret) {
		// Not needed for BLE now
	}

    /**
     * Result of verifyR2Key. Local failures report -1 for both error and status.
     */
    interface VerifyCallback {
		void onVerifySuccess();
		void onVerifyFail(int error, int status);
	}

    /**
     * Runs every scan, connect, retry, health-check, bonding and timeout step on the handler
     * thread. keyClient and the enclosing instance are the same object, which is why some cases
     * use outer fields directly.
     */
    private class ClientHandler extends Handler {
		private WeakReference clientRef;

		ClientHandler(BLEKeyClientImpl keyClient) {
			clientRef = new WeakReference<>(keyClient);
		}

		@Override
		public void handleMessage(Message msg) {
			final BLEKeyClientImpl keyClient = (BLEKeyClientImpl) clientRef.get();

			LogUtils.d(TAG, "handleMessage, msg = " + messageName(msg.what));

			switch (msg.what) {
				// Each scan start re-arms a single DISCOVER_PERIOD_MS timeout, and that timeout
				// ends the scan through stopDiscovery.
				case MSG_BLE_SCAN_START:
					keyClient.discovering = true;
					if (keyClient.discoveryCallback != null) {
						keyClient.discoveryCallback.onDiscoverStart();
					}

					this.removeMessages(MSG_BLE_SCAN_TIMEOUT);
					this.sendEmptyMessageDelayed(MSG_BLE_SCAN_TIMEOUT, KeyClientSetting.DISCOVER_PERIOD_MS);
					break;

				case MSG_BLE_SCAN_STOP:
					keyClient.discovering = false;
					if (keyClient.discoveryCallback != null) {
						keyClient.discoveryCallback.onDiscoverFinished();
					}
					break;

				case MSG_BLE_SCAN_TIMEOUT:
					keyClient.stopDiscovery();
					break;

				// Acts only from the disconnected state. A start that arrives while connecting is
				// dropped quietly, and one that arrives while connected is logged as an error.
				case MSG_BLE_CONNECT_START:
					if (keyClient.connectState == STATE_BLE_DISCONNECTED) {
						if (keyClient.keyAddress != null) {
							BluetoothAdapter adapter = ((BluetoothManager) keyClient.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
							if (adapter.isEnabled()) {
								waitingForAdapter = false;
								BluetoothDevice key = null;
								try {
									key = adapter.getRemoteDevice(keyClient.keyAddress);
								} catch (Exception ex) {
									LogUtils.e(TAG, "getRemoteDevice exception: " + ex.toString());
								}
								if (key != null) {
									// autoConnect is false, so a direct connection attempt is
									// made. The CONNECTING tick watches it for stalls.
									keyClient.gatt = key.connectGatt(keyClient.context, false, keyClient.gattEventCallback);
									keyClient.connectState = STATE_BLE_CONNECTING;

									this.removeMessages(MSG_BLE_CONNECTING);
									this.sendEmptyMessageDelayed(MSG_BLE_CONNECTING, KeyClientSetting.CONNECTING_TIMEOUT_INTERVAL_MS);
								} else {
									LogUtils.e(TAG, "ble key error");
								}
							} else {
								LogUtils.e(TAG, "BluetoothAdapter not enable yet");
								// The STATE_ON broadcast picks this up and posts a new start.
								waitingForAdapter = true;
							}
						} else {
							LogUtils.e(TAG, "ble key null");
						}
					} else if (keyClient.connectState != STATE_BLE_CONNECTING) {
						LogUtils.e(TAG, "Incorrect state for MSG_BLE_CONNECT_START!! " + keyClient.connectState);
					}
					break;

				// Timeout watchdog for a connect attempt. If CONNECTING_RETRY_COUNT were 2 and the
				// interval 5000 ms, ticks at 5 s and 10 s raise the count, and the tick at 15 s
				// closes the client and schedules a new start after CONNECTING_RETRY_DELAY_MS.
				case MSG_BLE_CONNECTING:
					if (keyClient.keyAddress != null) {
						if (keyClient.connectState == STATE_BLE_CONNECTING) {
							if (keyClient.connectRetryCount == KeyClientSetting.CONNECTING_RETRY_COUNT) {
								// Give up this attempt and restart connecting
								if (keyClient.gatt != null) {
									keyClient.gatt.disconnect();
									keyClient.closeGatt();
								}

								keyClient.connectRetryCount = 0;
								keyClient.connectState = STATE_BLE_DISCONNECTED;

								this.removeMessages(MSG_BLE_CONNECT_START);
								this.sendEmptyMessageDelayed(MSG_BLE_CONNECT_START, KeyClientSetting.CONNECTING_RETRY_DELAY_MS);
							} else {
								keyClient.connectRetryCount++;
								this.sendEmptyMessageDelayed(MSG_BLE_CONNECTING, KeyClientSetting.CONNECTING_TIMEOUT_INTERVAL_MS);
							}
						} else if (keyClient.connectState == STATE_BLE_DISCONNECTED) {
							LogUtils.e(TAG, "Connecting interrupt by GATT");

							// Restart connect
							keyClient.connectRetryCount = 0;
							keyClient.connectState = STATE_BLE_DISCONNECTED;

							this.removeMessages(MSG_BLE_CONNECT_START);
							this.sendEmptyMessageDelayed(MSG_BLE_CONNECT_START, KeyClientSetting.CONNECTING_RETRY_DELAY_MS);
						} else {
							LogUtils.e(TAG, "Incorrect state for MSG_BLE_CONNECTING!!");
						}
					} else {
						LogUtils.e(TAG, "Bypass since keyClient key is gone");
					}
					break;

				// Health tick, first posted when the link comes up and then every
				// CONNECTED_CHECK_INTERVAL_MS. Before discovery, connected is false and only the
				// optional RSSI ping runs.
				case MSG_BLE_CONNECTED:
					// Only white-listed devices ping by RSSI
					if (inWhiteList == true) {
						keyClient.pingRemoteRssi();
					}

                    if (connected == true) {
                        boolean gattConnected = pingConnection();
                        if (!gattConnected) {
                            LogUtils.e(TAG, "Connected: " + gattConnected);
                            handlePingFailure();
                            // Returns without re-posting, so a failed GATT state check ends the
                            // loop after handlePingFailure.
                            return;
                        }
                    }

					this.removeMessages(MSG_BLE_CONNECTED);
					this.sendEmptyMessageDelayed(MSG_BLE_CONNECTED, KeyClientSetting.CONNECTED_CHECK_INTERVAL_MS);
					break;

				// For a live link this only asks for a disconnect. gatt.close() and the listeners
				// run when onConnectionStateChange reports STATE_DISCONNECTED. A pending connect
				// is closed here.
				case MSG_BLE_DISCONNECT:
					if (keyClient.connectState == STATE_BLE_CONNECTING) {
						if (keyClient.gatt != null) {
							keyClient.gatt.disconnect();
							keyClient.closeGatt();
						}
					} else if (keyClient.connectState == STATE_BLE_CONNECTED && keyClient.gatt != null) {
						keyClient.gatt.disconnect();
					}

					// Whatever the state was, the local state ends disconnected and the receiver
					// is dropped. A later start can then run.
					keyClient.waitingForAdapter = false;
					keyClient.connectState = STATE_BLE_DISCONNECTED;
					keyClient.unregisterBondReceiver();
					break;

				// While connecting, the pending client is closed and the stop callback fires.
				// While connected, nothing is done and the callback is not fired.
				case MSG_BLE_CONNECT_STOP:
					if (keyClient.connectState == STATE_BLE_CONNECTING) {
						if (keyClient.gatt != null) {
							LogUtils.d(TAG, "MSG_BLE_CONNECT_STOP, disconnect");
							keyClient.gatt.disconnect();
							keyClient.closeGatt();
						}
					} else if (keyClient.connectState == STATE_BLE_CONNECTED) {
						LogUtils.d(TAG, "bypass since keyclient is connected");
						break;
					} else {
						LogUtils.w(TAG, "Incorrect state for MSG_BLE_CONNECT_STOP!! " + keyClient.connectState);
					}
					keyClient.connectRetryCount = 0;
					keyClient.waitingForAdapter = false;
					keyClient.connectState = STATE_BLE_DISCONNECTED;
					keyClient.unregisterBondReceiver();

					if (keyClient.stopConnectCallback != null) {
						keyClient.stopConnectCallback.onStopKeyConnect();
					}
					keyClient.stopConnectCallback = null;
					break;

				// A fresh bond state is read before each check, so a missed broadcast still ends
				// the wait. The log text gives the total wait as 30 seconds.
				case MSG_BLE_WAIT_FOR_BONDING:
					// Check bond state again
					if (bondDevice != null) {
						bondState = bondDevice.getBondState();
					}

					if (bondState == BluetoothDevice.BOND_BONDED) {
						bondRetryCount = 0;
						onKeyBonded(true, 0);
					} else {
						// Gives up after BONDING_RETRY_COUNT re-posts with code 22, which fails
						// the parked bind or login.
						if (bondRetryCount == KeyClientSetting.BONDING_RETRY_COUNT) {
							LogUtils.e(TAG, "Wait for bonding 30 seconds timeout");
							bondRetryCount = 0;
							onKeyBonded(false, 22);
						} else {
							bondRetryCount++;
							this.sendEmptyMessageDelayed(MSG_BLE_WAIT_FOR_BONDING, KeyClientSetting.BONDING_WAITING_TIMEOUT);
						}
					}
					break;

				// Reached only if onServicesDiscovered did not report success in time after the
				// link came up.
				case MSG_BLE_WAIT_FOR_SERVICE_DISCOVER_TIMEOUT:
					LogUtils.e(TAG, "service discovery timeout");

					onServiceDiscoverFail();
					break;

				default:
					break;
			}
		}
	}
}

/*
 * Finds a BLE peripheral by its advertised name and streams an InputStream to it over GATT,
 * reporting each outcome through TransferCallBack. The shared BLEManager must get the Application
 * through init before use. scanAndTransfer then either reuses the remembered device or runs an LE
 * scan that blocks the caller until a Semaphore is released, and hands off to sendData. sendData
 * builds a fresh BLECallback (or its set-code subclass), connects, and blocks in startWrite until
 * discovery and the MTU change arrive or time out. Frames are then written one at a time, each
 * gated by the previous write's acknowledgment, and a notified result is awaited before the
 * connection and stream are closed.
 */
package cn.com.garrolix.xrm.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import cn.com.garrolix.xrm.util.BLUtils;

import com.aux_home.appcss.experimental.util.Logger;
import com.aux_home.appcss.experimental.util.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BLEManager {

    public static final String TAG = "BL_BLE";
    private static final Logger LOGGER = LoggerFactory.getLogger(BLEManager.class);
    private static final String TPSP_NAME = "TRSPX-BLE";
    private static final String AUXEE_BLE = "AUXEE-BLE";
    private static final long SCAN_TIME_OUT = 120;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    private static volatile BLEManager instance;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Remembered target: the scan callback sets it and a disconnect clears it. While it is
     * non-null, scanAndTransfer skips scanning and connects straight away.
     */
    private BluetoothDevice mDevice = null;
    private Application mAppContext;
    private BLECallback mBleCallback;

    private BLEManager() {
    }

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two racing threads from each building one.
     */
    public static final BLEManager getInstance() {
        if (instance == null) {
            synchronized (BLEManager.class) {
                if (instance == null) {
                    instance = new BLEManager();
                }
            }
        }
        return instance;
    }


    /**
     * Reads mAppContext, so it only works after init has stored the Application.
     */
    public boolean supportBLE() {
        return mAppContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

    }


    /**
     * mBluetoothManager stays null unless the device reports the BLE feature and runs API 18 or
     * later; getConnectState reads it.
     */
    public void init(final Application appContext) {
        mAppContext = appContext;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (supportBLE()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBluetoothManager = (BluetoothManager) mAppContext.getSystemService(Context.BLUETOOTH_SERVICE);
            }
        }
    }


    /**
     * Only reports whether an adapter exists and is switched on; it never turns Bluetooth on.
     */
    public boolean enableBle() {
        Log.d(TAG, "" + mBluetoothAdapter + (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()));
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Runs on the calling thread and can block for up to SCAN_TIME_OUT seconds, then for
     * startWrite's waits. isSetCode selects SetCodeBLECacllback over the plain BLECallback.
     */
    public void scanAndTransfer(boolean scan, final InputStream inputStream, final TransferCallBack transferCallBack, boolean isSetCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (mDevice != null) {
                sendData(inputStream, transferCallBack, isSetCode);
            } else {
                // Any session left from an earlier transfer is closed before a new scan starts.
                if (mBleCallback != null) {
                    mBleCallback.close();
                }
                // Starts with zero permits, so the wait below holds until onLeScan finds a
                // matching name.
                final Semaphore findDeviceSemaphore = new Semaphore(0);
                BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {

                        // Scan results keep arriving after a match; this return keeps the first
                        // matching device and releases the semaphore only once.
                        if (mDevice != null) {
                            return;
                        }
                        // Unnamed devices are skipped because matching is by exact name against
                        // TPSP_NAME or AUXEE_BLE.
                        if (bluetoothDevice.getName() != null && !"".equals(bluetoothDevice.getName())) {
                            LOGGER.info(TAG, "scan device " + bluetoothDevice.getName());
                            if (bluetoothDevice.getName().equals(TPSP_NAME) ||
                                    bluetoothDevice.getName().equals(AUXEE_BLE)) {
                                mDevice = bluetoothDevice;
                                findDeviceSemaphore.release();
                            }

                        }
                    }
                };
                if (scan) {
                    mBluetoothAdapter.startLeScan(callback);
                } else {
                    mBluetoothAdapter.stopLeScan(callback);
                }
                try {
                    // Waits up to 120 seconds. Every branch stops the scan, whether a device was
                    // found, the wait timed out or the thread was interrupted.
                    if (findDeviceSemaphore.tryAcquire(SCAN_TIME_OUT, TimeUnit.SECONDS)) {
                        mBluetoothAdapter.stopLeScan(callback);
                        sendData(inputStream, transferCallBack, isSetCode);
                    } else {
                        mBluetoothAdapter.stopLeScan(callback);
                        transferCallBack.onConnectFailed();
                    }
                } catch (InterruptedException e) {
                    BLUtils.handleError(e);
                    mBluetoothAdapter.stopLeScan(callback);
                    transferCallBack.onConnectFailed();
                }

            }
        } else {
            transferCallBack.notSupport();
        }
    }

    /**
     * Replaces any earlier callback, so at most one GATT session belongs to this manager at a
     * time.
     */
    private void sendData(final InputStream inputStream, final TransferCallBack transferCallBack, boolean isSetCode) {
        if (mBleCallback != null) {
            mBleCallback.close();
            mBleCallback = null;
        }
        if (isSetCode) {
            mBleCallback = new SetCodeBLECacllback(inputStream, transferCallBack);
        } else {
            mBleCallback = new BLECallback(inputStream, transferCallBack);
        }
        // Kept at once, so that close() releases it even when no connection callback ever comes.
        mBleCallback.mGatt = mDevice.connectGatt(mAppContext, false, mBleCallback);
        // Blocks this thread while the GATT callbacks, delivered on another thread, release the
        // semaphores it waits on.
        mBleCallback.startWrite();
    }

    /**
     * @return CONNECTED= 2, CONNECTING= 1 ,  DISCONNECTED= 0, DISCONNECTING = 3;
     */
    public int getConnectState(BluetoothDevice bluetoothDevice) {
        // A null device answers 0 (disconnected) without touching mBluetoothManager.
        if (bluetoothDevice != null) {
            return mBluetoothManager.getConnectionState(bluetoothDevice, BluetoothGatt.GATT);
        } else {
            return 0;
        }
    }

    public boolean isConnected(BluetoothDevice bluetoothDevice) {
        return getConnectState(bluetoothDevice) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Closing disconnects and releases the callback's semaphores, so a thread blocked in
     * startWrite or writeFileToBLE stops waiting.
     */
    public void releaseResource() {
        if (mBleCallback != null) {
            mBleCallback.close();
            mBleCallback = null;
        }
    }

    /**
     * Methods are called from the caller's thread during scanning and from GATT callback threads
     * during the transfer.
     */
    public interface TransferCallBack {
        void onTransferSuccess();

        void onTransferFailed();

        void onConnectFailed();

        void onDataTransfer();

        void notSupport();

        void onDisconnected();
    }

    /**
     * One instance serves one transfer. Its semaphores hand control between the writing thread in
     * startWrite and the GATT callbacks.
     */
    static class BLECallback extends BluetoothGattCallback {
        /**
         * 默认发送多帧时每帧大小
         */
        private static final int DEFAULT_SEND_FRAME = 20;

        /**
         * A frame of this size is used only when the payload MTU exceeds it and the API level is
         * 23 or above.
         */
        private static final int LARGE_FRAME = 150;
        /**
         * MTU requested after connecting. onMtuChanged subtracts 3, leaving 180 payload bytes when
         * granted in full.
         */
        private static final int TRY_MTU = 183;
        /**
         * Timeouts below are in seconds; WRITE_TIME_OUT is the per-frame acknowledgment wait.
         */
        private static final int START_WRITE_TIME_OUT = 20;
        private static final int WAIT_WRITE_RESPONSE_TIME_OUT = 20;
        private static final int MTU_CHANGE_TIME_OUT = 5;
        private static final int WRITE_TIME_OUT = MTU_CHANGE_TIME_OUT;
        private BluetoothGatt mGatt;
        private BluetoothGattCharacteristic mCharacterWrite;
        private BluetoothGattCharacteristic mCharacterNotify;
        /**
         * Starts with one permit so the first frame needs no earlier acknowledgment; each
         * onCharacteristicWrite adds the permit for the next frame.
         */
        protected final Semaphore waitWriteResponseSemaphore = new Semaphore(1);
        /**
         * Released by onServicesDiscovered once both characteristics are found, and by close.
         */
        private final Semaphore startWriteSemaphore = new Semaphore(0);
        private final Semaphore mtuChangeSemaphore = new Semaphore(0);
        /**
         * Cleared on the first discovery that finds both characteristics, so notification setup
         * and the release run once.
         */
        private volatile boolean waitingWrite = true;
        private InputStream inputStream;
        protected TransferCallBack transferCallBack;
        /**
         * Set once a result is known, so later notifications or the writer's own timeout path do
         * not report a second outcome.
         */
        protected volatile boolean writeFinish = false;
        protected final Semaphore writeFinishSemaphore = new Semaphore(0);
        /**
         * Usable payload bytes per write, 20 until onMtuChanged reports a larger value.
         */
        private int mMtu = 20;
        private int mSendFrame;

        public BLECallback(InputStream inputStream, TransferCallBack transferCallBack) {
            this.inputStream = inputStream;
            this.transferCallBack = transferCallBack;
        }

        /**
         * Two stages: up to 20 seconds for discovery, which fails the connection on timeout, then
         * up to 5 seconds for the MTU change, where a timeout is only logged and writing goes on
         * at the default size.
         */
        public void startWrite() {
            try {
                boolean isOnConnect = startWriteSemaphore.tryAcquire(START_WRITE_TIME_OUT, TimeUnit.SECONDS);
                if (!isOnConnect) {
                    Log.e(TAG, "Get Characteristic Timeout!");
                    transferCallBack.onConnectFailed();
                    close();
                    return;
                }
            } catch (InterruptedException e) {
                BLUtils.handleError(e);
                transferCallBack.onConnectFailed();
                close();
                return;
            }
            try {
                boolean mtuChangTime = mtuChangeSemaphore.tryAcquire(MTU_CHANGE_TIME_OUT, TimeUnit.SECONDS);
                if (!mtuChangTime) {
                    Log.e(TAG, "mtu change timeout!");
                }
            } catch (InterruptedException e) {
                BLUtils.handleError(e);
            }
            writeFileToBLE();
        }


        /**
         * Can run more than once: mGatt is nulled, and the semaphore releases wake any thread
         * still waiting so it can finish.
         */
        public void close() {
            Log.i(TAG, "close ble");
            if (mGatt != null) {
                Log.i(TAG, "gatt close ble");
                mGatt.disconnect();
                mGatt.close();
            }
            mGatt = null;
            startWriteSemaphore.release();
            waitWriteResponseSemaphore.release();
            writeFinishSemaphore.release();
            close(inputStream);
        }


        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // On connect, discovery starts first and the MTU request follows on API 21 and above.
            // Discovery failing to start is reported as a connect failure.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                boolean isLookingService = gatt.discoverServices();
                Log.i(TAG, "Attempting to start service discovery:" + isLookingService);
                if (!isLookingService) {
                    transferCallBack.onConnectFailed();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        boolean requestMtu = gatt.requestMtu(TRY_MTU);
                        if (requestMtu) {
                            try {
                                startWriteSemaphore.tryAcquire(0, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                BLUtils.handleError(e);
                            }
                        }
                    }
                }
                // Stored after the requests above, and onServicesDiscovered uses it to register
                // notifications.
                mGatt = gatt;
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                LOGGER.info(TAG, "Disconnected from GATT server");
                transferCallBack.onDisconnected();
                // Forgetting the device makes the next scanAndTransfer scan again.
                if (BLEManager.getInstance().mDevice != null) {
                    BLEManager.getInstance().mDevice = null;
                }
                if (mGatt != null) {
                    mGatt.close();
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Only service discovery lets startWrite go on: the write characteristic comes from it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // GATT_ATT_MTU 是固定的 3 字节，所以可供使用的字节会减小 3，避免 想发送 20 个字节 的数据 但是 却实际上发不了 ，所以减去3
                int change = mtu - 3;
                Log.i(TAG, "MTU 已变更为: " + change);
                // Example: a granted MTU of 183 gives 180, above LARGE_FRAME, so frames are 150
                // bytes on API 23 and above.
                mMtu = change;
                mtuChangeSemaphore.release();
            } else {
                Log.i(TAG, String.format("MTU 变更失败 mtu[%d], status[%d]", mtu, status));
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.i(TAG, "find service " + status);
            // Searches every service. For each property, the last characteristic that has it wins,
            // and one characteristic may serve as both write and notify.
            if (mCharacterWrite == null || mCharacterNotify == null) {
                for (BluetoothGattService gattService : gatt.getServices()) {
                    List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                    if (characteristics != null) {
                        for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
                            final int charaProp = gattCharacteristic.getProperties();
                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                                mCharacterWrite = gattCharacteristic;
                            }
                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                mCharacterNotify = gattCharacteristic;
                            }

                        }
                    }
                }
            }
            if (mCharacterWrite != null && mCharacterNotify != null) {
                Log.i(TAG, "cw cn :" + mCharacterWrite.getUuid() + "  " + mCharacterNotify.getUuid());
            }
            if (mCharacterWrite != null && mCharacterNotify != null) {
                if (waitingWrite) {
                    waitingWrite = false;
                    if (mGatt.setCharacteristicNotification(mCharacterNotify, true)) {
                        Log.i(TAG, "Register Notify Success");
                    } else {
                        Log.i(TAG, "Register Notify Failed");
                        transferCallBack.onTransferFailed();
                    }
                    transferCallBack.onDataTransfer();
                    startWriteSemaphore.release();
                }
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Just for check
            Log.d(TAG, "读取数据: " + BLUtils.bytes2HexString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, "写入数据: " + BLUtils.bytes2HexString(characteristic.getValue()));
            // One permit per acknowledged write lets writeFileToBLE send its next frame.
            waitWriteResponseSemaphore.release();
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] value = characteristic.getValue();
            String result = BLUtils.bytes2HexString(value);
            Log.d(TAG, "receive data " + BLUtils.bytes2HexString(value));
            // Only the first notification counts. Hex "01" means success, while "00" or anything
            // else means failure. Releasing writeFinishSemaphore wakes the writer waiting for the
            // result.
            if (!writeFinish) {
                writeFinish = true;
                writeFinishSemaphore.release();
                if (result.equals("01")) {
                    transferCallBack.onTransferSuccess();
                } else if (result.equals("00")) {
                    transferCallBack.onTransferFailed();
                } else {
                    Log.e(TAG, "can not parse result: " + result);
                    transferCallBack.onTransferFailed();
                }
            }
        }


        /**
         * Example: mMtu 180 gives 150 on API 23 and above, otherwise 20; mMtu 20 always gives 20.
         */
        protected int GetFrameSize() {
            int size;
            if (mMtu > LARGE_FRAME) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    size = LARGE_FRAME;
                } else {
                    size = DEFAULT_SEND_FRAME;
                }
            } else {
                size = DEFAULT_SEND_FRAME;
            }
            return size;
        }

        /**
         * Reads the stream in mSendFrame chunks and waits up to 5 seconds for each acknowledgment,
         * writing even on timeout. It then waits up to 20 seconds for the device's verdict. The
         * finally block always closes the stream and the connection.
         */
        private void writeFileToBLE() {
            mSendFrame = GetFrameSize();
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(inputStream);
                byte[] bytes = new byte[mSendFrame];
                int len;
                while ((len = bis.read(bytes)) != -1) {
                    // The first pass uses the semaphore's initial permit; later passes use permits
                    // released by onCharacteristicWrite.
                    boolean write = waitWriteResponseSemaphore.tryAcquire(WRITE_TIME_OUT, TimeUnit.SECONDS);
                    if (write) {
                        Log.d(TAG, "write:" + BLUtils.bytes2HexString(bytes));
                        write(bytes, len);
                    } else {
                        Log.d(TAG, "timeout write" + BLUtils.bytes2HexString(bytes));
                        Log.i(TAG, "write wait timeout");
                        write(bytes, len);
                    }
                }
                // Wait For CallBack Result
                boolean tryAcquire = writeFinishSemaphore.tryAcquire(WAIT_WRITE_RESPONSE_TIME_OUT, TimeUnit.SECONDS);
                // Timeout means no verdict arrived. A permit with writeFinish still false came
                // from close rather than a result, and is also reported as failure.
                if (!tryAcquire) {
                    transferCallBack.onTransferFailed();
                } else {
                    if (!writeFinish) {
                        writeFinish = true;
                        transferCallBack.onTransferFailed();
                    }
                }
            } catch (IOException e) {
                BLUtils.handleError(e);
                transferCallBack.onTransferFailed();
            } catch (InterruptedException e) {
                BLUtils.handleError(e);
                transferCallBack.onTransferFailed();
            } finally {
                close(bis);
                close();
            }
        }

        private void write(byte[] bytes, int length) throws IOException {
            // A short last read is trimmed so bytes left from the previous chunk are not sent.
            // Example: 45 bytes in 20-byte frames are read as 20, 20 and 5, and the third write
            // sends a 5-byte copy.
            if (bytes.length > length) {
                byte[] dest = Arrays.copyOf(bytes, length);
                writeInternal(dest);
            } else {
                writeInternal(bytes);
            }
        }

        /**
         * A refused write turns into an IOException, which writeFileToBLE catches and reports as a
         * transfer failure.
         */
        private void writeInternal(byte[] bytes) throws IOException {
            mCharacterWrite.setValue(bytes);
            if (!mGatt.writeCharacteristic(mCharacterWrite)) {
                throw new IOException("write Characteristic failed!");
            }
        }

        private void close(InputStream input) {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    BLUtils.handleError(e);
                }
            }
        }
    }

    /**
     * Set-code transfer: one 13-byte frame, with success decided from acknowledged bytes instead
     * of a notified reply.
     */
    static final class SetCodeBLECacllback extends BLECallback {
        private int length = 0;
        private final static int TOTAL_CODE_BYTE_LENGTH = 13;

        public SetCodeBLECacllback(InputStream inputStream, TransferCallBack transferCallBack) {
            super(inputStream, transferCallBack);
        }

        /**
         * Left empty so device notifications never decide this transfer's outcome.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            byte[] value = characteristic.getValue();
            // Counts acknowledged bytes. Example: one 13-byte frame acknowledged gives 13, which
            // reaches TOTAL_CODE_BYTE_LENGTH and reports success once.
            length += value.length;
            Log.d(TAG, "写入数据: " + BLUtils.bytes2HexString(value));
            // super.onCharacteristicWrite has already released the next frame's permit.
            if (!writeFinish) {
                if (length >= TOTAL_CODE_BYTE_LENGTH) {
                    writeFinish = true;
                    writeFinishSemaphore.release();
                    transferCallBack.onTransferSuccess();
                }
            }
        }

        @Override
        protected int GetFrameSize() {
            return TOTAL_CODE_BYTE_LENGTH;
        }
    }
}

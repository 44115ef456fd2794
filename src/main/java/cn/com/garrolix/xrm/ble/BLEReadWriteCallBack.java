package cn.com.garrolix.xrm.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Listener for GATT write, read, notification, disconnect and MTU events, passing the
 * characteristic each event concerns.
 */
public interface BLEReadWriteCallBack {

    /**
     * 写操作回调
     * @param gatt
     * @param characteristic 当前写操作的特征码
     * @param status
     */
    void onWriteMsg(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * 接收数据回调
     * @param gatt
     * @param characteristic 当前接收数据的特征码
     */
    void onReceiveMsg(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * 读操作回调
     * @param gatt
     * @param characteristic 当前读操作的特征码
     * @param status
     */
    void onReadMsg(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * 连接断开回调
     */
    void onDisconnected();

    /**
     * @param gatt
     * @param mtu
     */
    void onMTUChanged(BluetoothGatt gatt, int mtu);
}

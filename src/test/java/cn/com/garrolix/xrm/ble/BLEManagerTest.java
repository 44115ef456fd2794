/*
 * Each test resets the BLEManager singleton by reflection, grants the scan and connect permissions
 * and starts scanAndTransfer on a worker thread, because that call waits for the board. The test
 * thread then supplies the scan result, connection, services and notifications. Every callback
 * goes through the single HOST executor, so it arrives after the call that asked for it. HostGatt
 * records written frames in FRAMES and holds each write acknowledgement back for 50 ms. Reports
 * queues the outcomes, so each test can read them in order and confirm that nothing extra came.
 */
package cn.com.garrolix.xrm.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cn.com.garrolix.xrm.ServerTestCase;

/**
 * Robolectric's Bluetooth shadows are the host; the test plays the board: it answers the scan,
 * connects, offers the services and sends the result notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BLEManagerTest.HostGatt.class)
public class BLEManagerTest {
    /** The host's callback thread: a callback arrives after the call that asked for it returns. */
    static final ExecutorService HOST = Executors.newSingleThreadExecutor();
    /** The frames the board received, in order. */
    static final List<byte[]> FRAMES = new CopyOnWriteArrayList<>();
    /**
     * Delays callbacks before handing them to HOST: the write acknowledgement always, and service
     * discovery when mtuFirst is set.
     */
    static final java.util.concurrent.ScheduledExecutorService LATE = Executors.newSingleThreadScheduledExecutor();
    /** When set, the board answers the MTU request a second before it has listed its services. */
    static volatile boolean mtuFirst;

    /**
     * Overrides discovery, MTU and write so that their callbacks run later on HOST instead of
     * inside the call; everything else stays ShadowBluetoothGatt's.
     */
    @Implements(BluetoothGatt.class)
    public static class HostGatt extends ShadowBluetoothGatt {
        /**
         * The shadowed BluetoothGatt, passed as the gatt argument of every callback this shadow
         * sends.
         */
        @RealObject
        BluetoothGatt real;

        @Implementation
        @Override
        protected boolean discoverServices() {
            // With mtuFirst the services are reported a second late, so the MTU answer, which HOST
            // sends at once, reaches the manager first.
            if (mtuFirst) {
                LATE.schedule(() -> HOST.execute(this::discoverOnHost), 1, TimeUnit.SECONDS);
            } else {
                HOST.execute(this::discoverOnHost);
            }
            return true;
        }

        /**
         * Runs the shadow's own discoverServices on the HOST thread, so its services callback
         * arrives there.
         */
        private void discoverOnHost() {
            super.discoverServices();
        }

        @Implementation
        @Override
        protected boolean requestMtu(int mtu) {
            // Grants whatever MTU was requested, unchanged.
            HOST.execute(() -> getGattCallback().onMtuChanged(real, mtu, BluetoothGatt.GATT_SUCCESS));
            return true;
        }

        /** A frame the board has not acknowledged yet: until it has, the host refuses the next. */
        private volatile boolean busy;

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            // A refused write is neither recorded nor acknowledged, so the manager has to wait for
            // each acknowledgement before writing the next frame.
            if (busy) {
                return false;
            }
            busy = true;
            // Cloned so that a later change to the characteristic's array cannot alter a frame
            // already recorded.
            FRAMES.add(characteristic.getValue().clone());
            // After 50 ms busy is cleared before the acknowledgement is delivered, so a write the
            // manager makes from inside that callback is accepted.
            LATE.schedule(() -> HOST.execute(() -> {
                busy = false;
                getGattCallback().onCharacteristicWrite(real, characteristic, BluetoothGatt.GATT_SUCCESS);
            }), 50, TimeUnit.MILLISECONDS);
            return true;
        }
    }

    /** What the transfer reports, in order. */
    static class Reports implements BLEManager.TransferCallBack {
        /**
         * Unbounded; callbacks add from HOST or the worker thread while the test thread takes.
         */
        final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

        public void onTransferSuccess() { seen.add("success"); }

        public void onTransferFailed() { seen.add("failed"); }

        public void onConnectFailed() { seen.add("connectFailed"); }

        public void onDataTransfer() { seen.add("dataTransfer"); }

        public void notSupport() { seen.add("notSupport"); }

        public void onDisconnected() { seen.add("disconnected"); }

        /**
         * Returns the next report, or null after 30 seconds without one, so a missing report fails
         * an assertion instead of hanging.
         */
        String next() throws InterruptedException {
            return seen.poll(30, TimeUnit.SECONDS);
        }
    }

    private final Reports reports = new Reports();
    /**
     * The board's client and its notify characteristic, set by boardConnects and used by
     * boardAnswers.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    @Before
    public void freshManager() throws Exception {
        // Nulling the static instance field makes getInstance build a new manager, so no state
        // from an earlier test carries over.
        java.lang.reflect.Field instance = BLEManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FRAMES and mtuFirst are static and outlive a test, so they are reset here.
        FRAMES.clear();
        mtuFirst = false;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BLEManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /**
     * The transfer runs on its own thread, because the test thread must play the board while
     * scanAndTransfer is still waiting.
     */
    private Thread transfer(boolean scan, byte[] data, boolean isSetCode) {
        Thread worker = new Thread(() -> BLEManager.getInstance()
                .scanAndTransfer(scan, new ByteArrayInputStream(data), reports, isSetCode));
        worker.start();
        return worker;
    }

    /**
     * Allows 30 seconds, since a transfer crosses several threads and scheduled delays.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        ServerTestCase.idleUntil(done, 30000);
    }

    /** The board shows up in the scan and is asked to connect. */
    private BluetoothGatt boardFound() throws Exception {
        ShadowBluetoothAdapter adapter = Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter());
        // Waits until the manager has registered its LE scan callback, because the scan result can
        // only be delivered to a registered callback.
        await(() -> !adapter.getLeScanCallbacks().isEmpty());
        BluetoothDevice board = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        Shadows.shadowOf(board).setName("TRSPX-BLE");
        // Delivers the board as a scan result with an RSSI of -40 and an empty scan record.
        adapter.getSingleLeScanCallback().onLeScan(board, -40, new byte[0]);
        // The shadow records each connectGatt on the device; the first recorded client is the one
        // the manager asked for.
        await(() -> !Shadows.shadowOf(board).getBluetoothGatts().isEmpty());
        return Shadows.shadowOf(board).getBluetoothGatts().get(0);
    }

    /** The board shows up in the scan, is connected and offers its write and notify characteristics. */
    private void boardConnects() throws Exception {
        gatt = boardFound();

        // With random UUIDs the manager has to find the characteristics by their write and notify
        // properties rather than by fixed UUIDs.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        Shadows.shadowOf(gatt).addDiscoverableService(service);
        // Permits notifications on this characteristic in the shadow, so the manager's request to
        // enable them succeeds.
        Shadows.shadowOf(gatt).allowCharacteristicNotification(notify);
        // The connection report also goes through HOST, and the first thing the manager reports
        // after it must be dataTransfer.
        HOST.execute(() -> Shadows.shadowOf(gatt).getGattCallback()
                .onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        assertEquals("dataTransfer", reports.next());
    }

    /**
     * Total bytes the board has received across all frames; the tests use it to wait for a whole
     * payload.
     */
    private static int received() {
        int total = 0;
        for (byte[] frame : FRAMES) {
            total += frame.length;
        }
        return total;
    }

    /**
     * Sends one result byte as a notification: the tests below expect 0x01 to mean success and
     * 0x00 to mean failure.
     */
    private void boardAnswers(int result) {
        notify.setValue(new byte[]{(byte) result});
        HOST.execute(() -> Shadows.shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify));
    }

    @Test
    public void aStreamReachesTheBoardInFramesAndItsOneIsSuccess() throws Exception {
        // The values count up and wrap after 255, so the reassembly check would catch any frame
        // that was reordered or repeated.
        byte[] data = new byte[400];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Thread worker = transfer(true, data, false);
        boardConnects();
        await(() -> received() == data.length);
        // The 400 bytes split into 150-byte frames give 150, 150 and then the remaining 100.
        List<Integer> sizes = new ArrayList<>();
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (byte[] frame : FRAMES) {
            sizes.add(frame.length);
            whole.write(frame);
        }
        // The raised MTU allows 150-byte frames.
        assertEquals(java.util.Arrays.asList(150, 150, 100), sizes);
        assertArrayEquals(data, whole.toByteArray());

        boardAnswers(0x01);
        assertEquals("success", reports.next());
        worker.join(30000);
        // Only the one success may be reported, with nothing after it such as disconnected.
        assertNull(reports.seen.poll());
    }

    @Test
    public void theBoardsZeroIsFailure() throws Exception {
        Thread worker = transfer(true, new byte[]{1, 2, 3}, false);
        boardConnects();
        await(() -> received() == 3);
        boardAnswers(0x00);
        assertEquals("failed", reports.next());
        worker.join(30000);
        assertNull(reports.seen.poll());
    }

    @Test
    public void anMtuAnswerBeforeTheServicesWaitsForThem() throws Exception {
        // The MTU answer arrives about a second before the services, and the transfer must still
        // complete.
        mtuFirst = true;
        Thread worker = transfer(true, new byte[]{1, 2, 3}, false);
        boardConnects();
        await(() -> received() == 3);
        boardAnswers(0x01);
        assertEquals("success", reports.next());
        worker.join(30000);
    }

    @Test
    public void aCodeGoesInThirteenByteFramesEachSentOnceTheLastIsAcknowledged() throws Exception {
        // 39 zero bytes sent with isSetCode; no board answer is ever sent, yet success must be
        // reported.
        Thread worker = transfer(true, new byte[39], true);
        boardConnects();
        assertEquals("success", reports.next());
        worker.join(30000);
        // 3 frames of 13 bytes account for all 39, and since HostGatt refuses a write while one is
        // unacknowledged, each frame went out only after the previous one was acknowledged.
        assertEquals(3, FRAMES.size());
        for (byte[] frame : FRAMES) {
            assertEquals(13, frame.length);
        }
        assertNull(reports.seen.poll());
    }

    @Test
    public void aBoardThatNeverAnswersTheConnectionLeavesNoClientOpen() throws Exception {
        Thread worker = transfer(true, new byte[]{1}, false);
        BluetoothGatt asked = boardFound();
        // TIMED_WAITING means the worker sits in its wait for a connection report, which never
        // comes here.
        await(() -> worker.getState() == Thread.State.TIMED_WAITING);
        // The wait for the connection ends early when the caller interrupts it.
        worker.interrupt();
        assertEquals("connectFailed", reports.next());
        worker.join(30000);
        // After the failure the manager must have closed the client it asked for.
        assertTrue(Shadows.shadowOf(asked).isClosed());
    }

    @Test
    public void withoutAScanNoBoardIsFoundAndTheConnectionFails() throws Exception {
        // With scan false the board is never offered, so the worker waits for a device until it is
        // interrupted, and no frame may be written.
        Thread worker = transfer(false, new byte[]{1}, false);
        await(() -> worker.getState() == Thread.State.TIMED_WAITING);
        // The wait for a board ends early when the caller interrupts it.
        worker.interrupt();
        assertEquals("connectFailed", reports.next());
        worker.join(30000);
        assertEquals(0, FRAMES.size());
    }
}

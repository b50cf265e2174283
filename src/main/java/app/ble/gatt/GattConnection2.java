/*
 * Wraps one Android GATT client connection and turns its asynchronous callbacks into blocking
 * calls. Reads, writes and service discovery all run through GattOperation. It takes the single
 * request permit, starts the platform request, then blocks on the response semaphore until the
 * matching callback's ResultPoster stores lastResult and releases it. Notifications take a
 * separate path: subscribe registers one ByteObservable per characteristic UUID, and
 * onCharacteristicChanged publishes each new value to it. The connected flag, set only in
 * onConnectionStateChange, gates subscribe, unsubscribe and every operation. The constructor is
 * private, so create is the only way to build an instance, and it calls connect before returning.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.Logger;
import common.util.Preconditions;

public class GattConnection2 extends BluetoothGattCallback implements GattConnection {

    private final Context context;
    private final BluetoothDevice device;
    /**
     * Keyed by characteristic UUID; an entry is added by the first subscribe for that UUID and
     * removed when its last observer unsubscribes or the subscription fails. connect and reconnect
     * clear the whole map.
     */
    private final Map<UUID, ByteObservable> characteristicObservers = Collections.synchronizedMap(new HashMap<UUID, ByteObservable>());
    private final AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * A fair single permit that allows only one GATT request in flight at a time, because the
     * single lastResult slot can hold only one answer.
     */
    private final Semaphore gattRequestGuard = new Semaphore(1, true);
    /**
     * Starts with zero permits. Each callback releases one, and the waiting operation acquires it
     * to learn that its result is in lastResult.
     */
    private final Semaphore gattResponseGuard = new Semaphore(0, true);

    private GattCallback connectionListener;
    private BluetoothGatt gatt;
    /**
     * Written by ResultPoster on the callback thread and read by the operation after it acquires
     * the response permit; the semaphore hand-off orders the write before the read.
     */
    private GattResponse lastResult = null;

    private GattConnection2(Context context, BluetoothDevice device) {
        Logger.log(context, device);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(device);
        this.context = context;
        this.device = device;
    }
    /**
     * Operations called before onConnectionStateChange reports a successful connection return the
     * not-connected code, so callers wait for the listener's onComplete.
     */
    public static GattConnection create(Context context, BluetoothDevice device, GattCallback gattCallback) {
        GattConnection2 conn = new GattConnection2(context, device);
        conn.connect(gattCallback);
        return conn;
    }
    @Override
    public final BluetoothGattCharacteristic findCharacteristic(String serviceUuid, String characteristicUuid) {
        Preconditions.checkNotNull(serviceUuid);
        Preconditions.checkNotNull(characteristicUuid);
        BluetoothGattService service = gatt.getService(BleUtils.uuidFromShort(serviceUuid));
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(BleUtils.uuidFromShort(characteristicUuid));
    }
    @Override
    public final BluetoothGattService findService(String serviceUuid) {
        Preconditions.checkNotNull(serviceUuid);
        return gatt.getService(BleUtils.uuidFromShort(serviceUuid));
    }
    /**
     * Synchronized so that two concurrent subscribers to the same UUID cannot both find no entry
     * and both enable notifications.
     */
    @Override
    public final synchronized Response subscribe(BluetoothGattCharacteristic characteristic, ByteObserver observer) {
        Logger.log(characteristic, observer);
        Preconditions.checkNotNull(characteristic);
        Preconditions.checkNotNull(observer);
        if(!isReady()){ return new GattResponse(65281); }

        // A later observer on an already subscribed UUID just joins the existing observable; only
        // the first subscriber triggers the descriptor write.
        if(characteristicObservers.containsKey(characteristic.getUuid())){
            characteristicObservers.get(characteristic.getUuid()).addObserver(observer);
            return new GattResponse(BluetoothGatt.GATT_SUCCESS);
        }else {
            ByteObservable byteObservable = new ByteObservable();
            // The observable is registered before notifications are enabled, so a notification
            // arriving right after enabling already finds a publisher.
            characteristicObservers.put(characteristic.getUuid(), byteObservable);
            byteObservable.addObserver(observer);
            boolean notificationSet = gatt.setCharacteristicNotification(characteristic, true);
            Logger.check(notificationSet);
            // A failed subscribe leaves no observable, so the next one enables notifications again.
            if(!notificationSet) {
                characteristicObservers.remove(characteristic.getUuid());
                return new GattResponse(65282);
            }

            BluetoothGattDescriptor clientConfigDescriptor = characteristic.getDescriptor(BleUtils.clientConfigUuid);
            // Indication is chosen whenever the characteristic supports it; a characteristic with
            // both the notify and indicate property bits gets ENABLE_INDICATION_VALUE.
            boolean hasIndication = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0;

            // writeDescriptor blocks in GattOperation until onDescriptorWrite answers, so
            // subscribe holds the object lock for the whole round trip.
            Response response = writeDescriptor(clientConfigDescriptor,
                    hasIndication? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // On a failed descriptor write the whole entry is removed, taking with it the observer
            // that was just added.
            if(!response.isSuccess())
                characteristicObservers.remove(characteristic.getUuid());
            return response;
        }
    }
    @Override
    public Response writeValue(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        Logger.log(characteristic, value);
        // Both steps run while the request permit is held; a false from setValue or
        // writeCharacteristic short-circuits to the rejected code without waiting for a callback.
        return new GattOperation(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return characteristic.setValue(value)
                        && gatt.writeCharacteristic(characteristic);
            }
        }).execute();
    }
    /**
     * Used by subscribe to write the client configuration descriptor; the call completes when
     * onDescriptorWrite posts its status.
     */
    public Response writeDescriptor(BluetoothGattDescriptor characteristic, final byte[] value) {
        Logger.log(characteristic, value);
        return new GattOperation(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return characteristic.setValue(value)
                        && gatt.writeDescriptor(characteristic);
            }
        }).execute();
    }
    @Override
    public ValueResponse readValue(BluetoothGattCharacteristic characteristic) {
        Logger.log(characteristic);
        // The value comes from onCharacteristicRead, which packs the characteristic's bytes and
        // the status into the GattResponse returned here.
        return new GattOperation(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gatt.readCharacteristic(characteristic);
            }
        }).execute();
    }
    /**
     * Logs the remaining subscriptions and any threads blocked on either semaphore, then closes
     * gatt and clears the connected flag; it returns true in every case.
     */
    @Override
    public boolean close() {
        Logger.log();
        if(!characteristicObservers.isEmpty()){
            Logger.debug("mCharacteristicChangedCallbacks: " + characteristicObservers.size());
            for(Map.Entry<UUID, ByteObservable> e : characteristicObservers.entrySet()){
                Logger.debug(e.getKey() + ": " + e.getValue().countObservers());
            }
        }
        if(gattRequestGuard.hasQueuedThreads()) Logger.debug("mGattRequestGuard.hasQueuedThreads");
        if(gattResponseGuard.hasQueuedThreads()) Logger.debug("mGattResponseGuard.hasQueuedThreads");

        gatt.close();
        connected.set(false);
        return true;
    }
    public boolean connect(GattCallback connectionListener){
        Logger.log(connectionListener);
        Preconditions.checkNotNull(connectionListener);
        Logger.check(!isReady());
        if(isReady()) return false;
        // A listener can be set only once, so a second connect on the same object returns false;
        // reconnect handles later attempts on the existing gatt.
        Logger.check(this.connectionListener==null);
        if(this.connectionListener!=null) return false;
        this.connectionListener = connectionListener;

        characteristicObservers.clear();
        BleUtils.logDevice(context, device);
        // From Android M onward the LE transport is requested explicitly, and earlier versions use
        // the overload without a transport. autoConnect false asks for a direct connection
        // attempt.
        gatt = (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) ?
                device.connectGatt(null, false, this, BluetoothDevice.TRANSPORT_LE) :
                device.connectGatt(null, false, this);

        Preconditions.checkNotNull(gatt);
        return true;
    }
    /**
     * Completes when onServicesDiscovered posts its status; findService and findCharacteristic
     * depend on this discovery having succeeded.
     */
    @Override
    public Response discoverServices() {
        Logger.log();
        return new GattOperation(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return gatt.discoverServices();
            }
        }).execute();
    }
    @Override
    public final boolean unsubscribe(BluetoothGattCharacteristic characteristic, ByteObserver observer) {
        Logger.log(characteristic, observer);
        Preconditions.checkNotNull(characteristic);
        if (!isReady()) {
            return false;
        }
        // Returns false both when not connected and when no observers are registered for this
        // UUID.
        if(!characteristicObservers.containsKey(characteristic.getUuid())){
            return false; // no observers for this uuid
        }else{
            ByteObservable byteObservable = characteristicObservers.get(characteristic.getUuid());
            byteObservable.deleteObserver(observer);
            // Notifications stay enabled while other observers remain. Removing the last one
            // disables them only locally, through setCharacteristicNotification, without writing
            // the descriptor.
            if(byteObservable.countObservers()>0)   return true;
            else {
                characteristicObservers.remove(characteristic.getUuid());
                boolean status = gatt.setCharacteristicNotification(characteristic, false);
                Logger.check(status);

                return status;
            }
        }
    }
    @Override
    public final BluetoothDevice getDevice() {
        return device;
    }
    @Override
    public final boolean isReady() {
        return connected.get();
    }
    public final boolean reconnect() {
        Logger.log();
        Logger.check(!isReady());
        if(isReady()) return false;
        Logger.check(connectionListener!=null);
        if(connectionListener==null) return false;
        // Reuses the existing gatt and listener. Subscriptions are cleared, so observers have to
        // subscribe again once connected.
        characteristicObservers.clear();
        return BleUtils.connectReflectively(gatt, device);
    }
    public final boolean disconnect(){
        Logger.log();
        // Only asks the platform to disconnect; connected turns false later, in
        // onConnectionStateChange.
        gatt.disconnect();
        return true;
    }
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Runs on the Bluetooth callback thread and passes the raw value to every observer
        // registered for the UUID.
        characteristicObservers.get(characteristic.getUuid()).publish(characteristic.getValue());
    }
    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.log(gatt, characteristic, status);
        // Carries the read bytes and the status to the readValue call waiting for them.
        new ResultPoster(new GattResponse(characteristic.getValue(), status)).run();
    }
    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.log(gatt, characteristic, status);
        new ResultPoster(new GattResponse(status)).run();
    }
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Logger.log(gatt, GattStatus.statusName(status), ConnectionState.stateName(newState));
        Logger.check(status == BluetoothGatt.GATT_SUCCESS);

        // Connected only for a successful status together with the connected state; status
        // GATT_SUCCESS with STATE_DISCONNECTED clears the flag.
        connected.set(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED);
        // A caller blocked in GattOperation waits with no timeout for a callback that may never
        // come after a disconnect, so it is released with the not-connected code.
        if (!connected.get() && gattResponseGuard.hasQueuedThreads()) {
            new ResultPoster(new GattResponse(65281)).run();
        }
        Preconditions.checkNotNull(connectionListener);

        // The listener gets onComplete only for a successful connection; every other change,
        // including a clean disconnect with success status, goes to onStatus.
        if (status==BluetoothGatt.GATT_SUCCESS && newState==BluetoothGatt.STATE_CONNECTED)
            connectionListener.onComplete();
        else connectionListener.onStatus(status);

    }
    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Logger.log(gatt, descriptor, status);
        new ResultPoster(new GattResponse(descriptor.getValue(), status)).run();
    }
    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Logger.log(gatt, descriptor, status);
        new ResultPoster(new GattResponse(status)).run();
    }
    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Logger.log(gatt, mtu, status);
        // The MTU here, and the RSSI below, reach the waiting caller as bytes from
        // BleUtils.intToBytes, paired with the status.
        new ResultPoster(new GattResponse(BleUtils.intToBytes(mtu), status)).run();
    }
    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Logger.log(gatt, rssi, status);
        new ResultPoster(new GattResponse(BleUtils.intToBytes(rssi), status)).run();
    }
    @Override
    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        Logger.log(gatt, status);
        throw new UnsupportedOperationException();
    }
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Logger.log(gatt, status);
        new ResultPoster(new GattResponse(status)).run();
    }

    /**
     * Hands a gatt callback result to the operation waiting for it
     */
    private final class ResultPoster implements Runnable {
        private final GattResponse result;
        public ResultPoster(GattResponse result) {
            this.result = result;
        }
        @Override
        public void run() {
            // The store has to come before the release, because the waiting thread reads
            // lastResult right after it acquires the permit.
            lastResult = result;
            // must release response guard or the waiting gatt operation stays blocked
            gattResponseGuard.release();
        }
    }
    /**
     * Use to make GattResponses synchronous
     */
    private final class GattOperation implements Callable<GattResponse> {
        private final Callable<Boolean> operation;

        public GattOperation(Callable<Boolean> operation) {
            this.operation = operation;
        }

        // local error codes: 65280 unexpected, 65281 not connected, 65282 request rejected,
        // 65283 interrupted, 65284 timeout
        public GattResponse execute() {
            GattResponse result;

            // Checked before the request permit is taken, so a disconnected link fails at once
            // without queueing behind another operation.
            if(!isReady()){ return new GattResponse(65281);}

            try {
                gattRequestGuard.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return new GattResponse(65283);
            }
            try {
                // Discards stale permits from callbacks nobody was waiting for, such as a
                // disconnect release or a late reply, so this operation cannot pick up an earlier
                // result.
                gattResponseGuard.drainPermits();
                // If the platform refuses to queue the request, no callback follows, so this
                // returns at once; the finally block still releases the request permit.
                if(!operation.call()){
                    return new GattResponse(65282);
                }

                // Blocks with no timeout until the next ResultPoster release, and takes whatever
                // result that callback stored.
                gattResponseGuard.acquire();

                result = lastResult;
            } catch (InterruptedException e) {
                e.printStackTrace();
                result = new GattResponse(65283);
            } catch (TimeoutException e){
                e.printStackTrace();
                result = new GattResponse(65284);
            } catch (Exception e) {
                e.printStackTrace();
                result = new GattResponse(65280);
            } finally{
                // Released on every path, including the rejected return, so the next queued
                // operation can proceed.
                gattRequestGuard.release();
            }
            return result;
        }

        @Override
        public GattResponse call() {
            return execute();
        }
    }
}

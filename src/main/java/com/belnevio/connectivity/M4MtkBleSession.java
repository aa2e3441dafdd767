/*
 * Drives one BLE GATT connection to the device. The sequence runs from connect through service
 * discovery to finding the notifying input characteristic and writing its configuration
 * descriptor, and a successful descriptor write marks the session ready. Once ready, writes to the
 * output characteristic carry a two-chunk recoil profile, single read commands, or a chunked
 * key-map save. Each write acknowledgement in onCharacteristicWrite is matched to whichever
 * pending flag is set, which is why saves and reads refuse to start while anything else is
 * pending. Every public entry point and callback is synchronized on the session, and close resets
 * all state before telling the listener.
 */
package com.belnevio.connectivity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Passing this object to connectGatt makes it receive its own GATT callbacks, so connection state
 * and request state live in one place.
 */
final class M4MtkBleSession extends BluetoothGattCallback implements AutoCloseable {
    /**
     * Listener methods are only called from synchronized methods, so they run while the session's
     * monitor is held.
     */
    interface Listener {
        void onReady();
        void onNotification(byte[] value);
        void onClosed();
    }

    private static final UUID INPUT = UUID.fromString("");
    private static final UUID CONFIG = UUID.fromString("");
    private static final UUID OUTPUT = UUID.fromString("");

    private final Listener listener;
    private BluetoothGatt connection;
    private BluetoothGattCharacteristic input;
    private boolean ready;
    /**
     * Checked only when the descriptor write succeeds, so setReadOnly has effect only if called
     * before the session becomes ready.
     */
    private boolean configureRecoil = true;
    /**
     * Set only after the second profile chunk is acknowledged; recoilProfileWritten() also
     * requires ready, so it reads false after close.
     */
    private boolean recoilProfileWritten;
    /**
     * True from queuing the first profile chunk until the final acknowledgement or a failure.
     */
    private boolean profileWritePending;
    /**
     * The 18 bytes still to send, cleared as soon as they are taken for the second write.
     */
    private byte[] remainingProfile;
    /**
     * Set while a one-shot command from requestRead waits for its write acknowledgement.
     */
    private boolean readPending;
    /**
     * Key-map save state: a non-null pendingKeyMap marks a save in progress, keyMapOffset counts
     * the bytes already queued, and keyMapResult is the caller's callback.
     */
    private Consumer<Boolean> keyMapResult;
    private byte[] pendingKeyMap;
    private int keyMapOffset;

    M4MtkBleSession(Listener listener) {
        this.listener = listener;
    }

    synchronized boolean recoilProfileWritten() {
        return ready && recoilProfileWritten;
    }

    synchronized void setReadOnly() {
        configureRecoil = false;
    }

    @SuppressLint("MissingPermission")
    synchronized boolean connect(Context context, BluetoothDevice device) {
        // Only one connection per session; a second call returns false and leaves the existing one
        // alone, while after close a new connect is allowed.
        if (connection != null) return false;
        // autoConnect false asks for a direct connection; connectGatt may return null, which
        // leaves the session unconnected.
        connection = device.connectGatt(context.getApplicationContext(), false, this,
            BluetoothDevice.TRANSPORT_LE);
        return connection != null;
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                     int newState) {
        // Callbacks from a connection this session has closed or replaced are ignored.
        if (gatt != connection) return;
        // Any error status or a disconnect ends the session; a connected state starts service
        // discovery, and the session closes if discovery cannot start.
        if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            close();
        } else if (newState == BluetoothProfile.STATE_CONNECTED && !gatt.discoverServices()) {
            close();
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != connection) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            close();
            return;
        }
        // Takes the first service that has the input characteristic; input is reassigned on each
        // pass, so it ends up null when no service has it.
        for (BluetoothGattService service : gatt.getServices()) {
            input = service.getCharacteristic(INPUT);
            if (input != null) break;
        }
        BluetoothGattDescriptor config = input == null ? null : input.getDescriptor(CONFIG);
        // Notifications are enabled locally before the descriptor is written; any missing piece or
        // refused call closes the session, and readiness waits for onDescriptorWrite.
        boolean notifications = config != null && gatt.setCharacteristicNotification(input, true) &&
            enableNotifications(gatt, config);
        if (!notifications) close();
    }

    @SuppressWarnings({"MissingPermission", "deprecation"})
    private boolean enableNotifications(BluetoothGatt gatt, BluetoothGattDescriptor config) {
        // From API 33 the value is passed directly and a status code comes back; older releases
        // store the value on the descriptor first and return a boolean.
        byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
            gatt.writeDescriptor(config, value) == BluetoothGatt.GATT_SUCCESS :
            config.setValue(value) && gatt.writeDescriptor(config);
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized void onDescriptorWrite(BluetoothGatt gatt,
                                               BluetoothGattDescriptor descriptor, int status) {
        // Only the write to the input characteristic's configuration descriptor is handled here.
        if (gatt != connection || descriptor.getCharacteristic() != input || !CONFIG.equals(descriptor.getUuid())) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // ready is set before onReady, so the listener can already issue requests from inside
            // that callback.
            ready = true;
            listener.onReady();
            // Only the game's listener writes the recoil-off profile, and only unless set read-only.
            if (configureRecoil && listener.getClass().getEnclosingClass() == M4MtkGame.class) {
                requestDeviceRecoilOff(gatt);
            }
        } else {
            close();
        }
    }

    /** Writes the 38-byte stage profile that turns device recoil off, in two chunks. */
    @SuppressLint("MissingPermission")
    private void requestDeviceRecoilOff(BluetoothGatt gatt) {
        // The output characteristic is looked up on the input characteristic's service; if it is
        // absent, the profile is skipped but the session stays ready.
        BluetoothGattCharacteristic command = input.getService().getCharacteristic(OUTPUT);
        if (command == null) {
            Log.w("GaspM4FireTrace", "M4 configuration channel unavailable");
            return;
        }
        // Bytes not set below stay zero; the buffer goes out as bytes 0 to 19 and then 20 to 37,
        // the same 20-byte chunk size used for key maps.
        byte[] profile = new byte[38];
        profile[0] = (byte) 0xFF;
        profile[1] = (byte) 0x96;
        profile[2] = 0x21;
        profile[4] = (byte) 0xFF;
        Arrays.fill(profile, 14, 20, (byte) 0x64);
        Arrays.fill(profile, 26, 32, (byte) 0x64);
        // The tail is staged before the first write so that the acknowledgement handler can send
        // it.
        remainingProfile = Arrays.copyOfRange(profile, 20, 38);
        profileWritePending = writeCommand(gatt, command, Arrays.copyOf(profile, 20));
        if (!profileWritePending) {
            remainingProfile = null;
            Log.w("GaspM4FireTrace", "M4 stage-profile write could not start");
        }
    }

    @SuppressLint("MissingPermission")
    synchronized boolean requestStatus() {
        // Sends the empty command as a single write; requestRead decides when it is refused.
        return requestRead(new byte[]{});
    }

    @SuppressLint("MissingPermission")
    synchronized boolean requestPubgKeyMap(int profile) {
        // Checks that the profile index is in 0 to 7 and then sends the same command as
        // requestStatus.
        return profile >= 0 && profile < 8 && requestRead(new byte[]{});
    }

    @SuppressLint("MissingPermission")
    synchronized boolean savePubgKeyMap(int profile, byte[] keyMap, Consumer<Boolean> result) {
        // Refused without calling result when the index is outside 0 to 7, when the map is empty,
        // larger than MAX_BYTES or not a whole number of rows, or when the session is not ready or
        // another operation is pending.
        if (profile < 0 || profile >= 8 || keyMap.length == 0 || keyMap.length > M4MtkKeyMap.MAX_BYTES ||
            keyMap.length % M4MtkKeyMap.ROW_BYTES != 0 || !ready || profileWritePending || readPending || pendingKeyMap != null) {
            return false;
        }
        BluetoothGattCharacteristic command = input.getService().getCharacteristic(OUTPUT);
        if (command == null) return false;
        // The frame is a 4-byte header with the map length little-endian in bytes 2 and 3, then
        // the map, then a 5-byte trailer whose last byte is the profile index. A 120-byte map
        // makes a 129-byte frame sent as six 20-byte chunks and one 9-byte chunk.
        pendingKeyMap = new byte[4 + keyMap.length + 5];
        pendingKeyMap[0] = (byte) 0xFF;
        pendingKeyMap[1] = (byte) 0x80;
        pendingKeyMap[2] = (byte) keyMap.length;
        pendingKeyMap[3] = (byte) (keyMap.length >>> 8);
        System.arraycopy(keyMap, 0, pendingKeyMap, 4, keyMap.length);
        pendingKeyMap[4 + keyMap.length] = (byte) 0xFF;
        pendingKeyMap[5 + keyMap.length] = (byte) 0x82;
        pendingKeyMap[6 + keyMap.length] = 1;
        pendingKeyMap[8 + keyMap.length] = (byte) profile;
        keyMapResult = result;
        keyMapOffset = 0;
        // On an immediate failure the callback is cleared first, so finishKeyMapWrite only resets
        // state, and the caller learns of the failure from the false return instead.
        if (writeNextKeyMapChunk(connection, command)) return true;
        keyMapResult = null;
        finishKeyMapWrite(false);
        return false;
    }

    @SuppressLint("MissingPermission")
    private boolean writeNextKeyMapChunk(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic command) {
        // Sends at most 20 bytes and advances the offset only when the write was queued; each
        // acknowledgement triggers the next chunk.
        int end = Math.min(keyMapOffset + 20, pendingKeyMap.length);
        if (!writeCommand(gatt, command, Arrays.copyOfRange(pendingKeyMap, keyMapOffset, end))) {
            return false;
        }
        keyMapOffset = end;
        return true;
    }

    private void finishKeyMapWrite(boolean accepted) {
        // State is cleared before the callback runs, so the callback may start a new save.
        Consumer<Boolean> result = keyMapResult;
        pendingKeyMap = null;
        keyMapResult = null;
        keyMapOffset = 0;
        if (result != null) result.accept(accepted);
    }

    @SuppressLint("MissingPermission")
    private boolean requestRead(byte[] command) {
        // One operation at a time: refused until ready and while a profile, read or key-map write
        // is pending.
        if (!ready || profileWritePending || readPending || pendingKeyMap != null) return false;
        BluetoothGattCharacteristic characteristic = input.getService().getCharacteristic(OUTPUT);
        // readPending becomes true only when the write was actually queued.
        readPending = characteristic != null && writeCommand(connection, characteristic, command);
        return readPending;
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    private boolean writeCommand(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, byte[] data) {
        // Same API 33 split as enableNotifications, using the characteristic's own write type.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
            gatt.writeCharacteristic(characteristic, data, characteristic.getWriteType()) ==
                BluetoothGatt.GATT_SUCCESS :
            characteristic.setValue(data) && gatt.writeCharacteristic(characteristic);
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized void onCharacteristicWrite(BluetoothGatt gatt,
                                                   BluetoothGattCharacteristic characteristic, int status) {
        // Only acknowledgements for the output characteristic of the live connection count; they
        // go to the key-map save first, then to a read, then to the profile.
        if (gatt != connection || !OUTPUT.equals(characteristic.getUuid())) return;
        if (pendingKeyMap != null) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finishKeyMapWrite(false);
            } else if (keyMapOffset == pendingKeyMap.length) {
                finishKeyMapWrite(true);
            } else if (!writeNextKeyMapChunk(gatt, characteristic)) {
                finishKeyMapWrite(false);
            }
            return;
        }
        if (readPending) {
            // The status of a read command is not checked; clearing the flag lets the next request
            // start.
            readPending = false;
            return;
        }
        if (!profileWritePending) return;
        // The tail is taken and cleared first, so the acknowledgement of the second chunk finds
        // null and marks the profile as written.
        byte[] tail = remainingProfile;
        remainingProfile = null;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            profileWritePending = false;
            Log.w("GaspM4FireTrace", "M4 stage-profile write failed");
        } else if (tail == null) {
            profileWritePending = false;
            recoilProfileWritten = true;
            Log.i("GaspM4FireTrace", "M4 stage-profile write acknowledged");
        } else if (!writeCommand(gatt, characteristic, tail)) {
            profileWritePending = false;
            Log.w("GaspM4FireTrace", "M4 stage-profile second write could not start");
        }
    }

    @Override
    public synchronized void onCharacteristicChanged(BluetoothGatt gatt,
                                                     BluetoothGattCharacteristic characteristic, byte[] value) {
        // Forwards only after ready and only for the input characteristic, cloning the array so
        // the listener gets its own copy.
        if (gatt == connection && ready && characteristic == input && value != null) {
            listener.onNotification(value.clone());
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        // Older releases call this overload; it passes the characteristic's stored value to the
        // synchronized overload.
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized void close() {
        // Fields are reset before the old connection closes and the listener is told, and a
        // pending key-map save reports false. onClosed fires only when a connection existed, so a
        // repeated close only resets state.
        BluetoothGatt old = connection;
        connection = null;
        input = null;
        ready = false;
        profileWritePending = false;
        readPending = false;
        finishKeyMapWrite(false);
        if (old != null) {
            old.close();
            listener.onClosed();
        }
    }
}

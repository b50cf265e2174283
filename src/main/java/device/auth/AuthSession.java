package device.auth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.ble.device.ResponseQueue;
import app.ble.gatt.ByteObserver;
import app.ble.gatt.GattConnection;
import app.util.Logger;

/**
 * One authentication exchange with the band on its auth characteristic (FEE0 / 0009). Requests
 * are {opcode, payload}: 1 handshake {1, authType}, 2 pair {2, md5(key)}, 4 verify {4, md5(key)}.
 * The band answers {0x10, opcode, status} (1 = ok) and sends {0x10, 3, status} when the user
 * taps it after a pair (status 1) or when it stopped waiting for the tap (status 0).
 */
public class AuthSession {
    private static final String AUTH_UUID = "00000009-0000-3512-2118-0009af100700";

    private final GattConnection connection;
    private final ResponseQueue<byte[]> replies = new ResponseQueue<>();
    private final ByteObserver observer = new ByteObserver() {
        @Override
        public void onBytes(byte[] update) {
            Logger.logValues(update);
            replies.addResponse(update);
        }
    };
    private BluetoothGattCharacteristic characteristic;
    private byte authType = 16;
    private boolean authenticated = false;

    public AuthSession(GattConnection connection) {
        this.connection = connection;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthType(byte authType) {
        this.authType = authType;
    }

    public void setAppId(byte appId) {
        setAuthType(appId);
    }

    /** Subscribes to the auth characteristic and announces the app's auth type. */
    public boolean handshake() {
        characteristic = connection.findCharacteristic("fee0", AUTH_UUID);
        if (characteristic == null || !connection.subscribe(characteristic, observer).isSuccess()) {
            return false;
        }
        return request(new byte[]{1, authType});
    }

    public boolean init() {
        return handshake();
    }

    public boolean pair(String key) {
        return request(withKey(2, key));
    }

    /** Sends the pair request without waiting for its reply; the knock wait skips it. */
    public boolean pairWithNoResponse(String key) {
        return characteristic != null && connection.writeValue(characteristic, withKey(2, key)).isSuccess();
    }

    /** Blocks until the band reports the user's tap, or that it stopped waiting for it. */
    public boolean waitForKnock() {
        return awaitReply(3);
    }

    public boolean knock() {
        return waitForKnock();
    }

    public boolean verifyKey(String key) {
        authenticated = request(withKey(4, key));
        return authenticated;
    }

    public boolean auth(String key) {
        return verifyKey(key);
    }

    public void close() {
        if (characteristic != null) {
            connection.unsubscribe(characteristic, observer);
        }
    }

    public void release() {
        close();
    }

    private boolean request(byte[] command) {
        return characteristic != null && connection.writeValue(characteristic, command).isSuccess() && awaitReply(command[0]);
    }

    /** Takes replies until the one for this opcode; true when its status is 1. */
    private boolean awaitReply(int opcode) {
        byte[] rsp;
        do {
            rsp = replies.pollResponse();
        } while (rsp != null && !(rsp.length == 3 && rsp[0] == 0x10 && rsp[1] == opcode));
        return rsp != null && rsp[2] == 1;
    }

    private static byte[] withKey(int opcode, String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] command = new byte[digest.length + 1];
            command[0] = (byte) opcode;
            System.arraycopy(digest, 0, command, 1, digest.length);
            return command;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

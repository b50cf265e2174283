/*
 * Static helpers for Bluetooth LE code: little-endian byte packing and unpacking, hex formatting,
 * expanding four-character UUIDs, logging a device's type, bond and connection states, and
 * connecting a GATT client through reflection on hidden framework members. The methods are
 * independent and share no state beyond the constant descriptor UUID.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import app.util.Logger;
import common.util.Preconditions;

public final class BleUtils {
    /**
     * Built from the four-character form through uuidFromShort, giving
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    public static final UUID clientConfigUuid =
            uuidFromShort("2902");

    /**
     * Reads size bytes starting at ofs in little-endian order, so the byte at ofs is least
     * significant; for example, {0x34, 0x12} with size 2 gives 0x1234. Masking with 0xffL stops
     * negative bytes from sign-extending into higher bits. ofs + size must stay within the array.
     */
    public static long bytesToLong(byte[] bytes, int ofs, int size) {
        long ret = 0;
        for (int i = 0; i < size; ++i) {
            ret |= (bytes[ofs+i] & 0xffL) << (i * 8);
        }
        return ret;
    }

    /**
     * Null and empty input both produce the literal text "null".
     */
    public static String toHexString(byte[] bytes) {
        Logger.log(bytes);
        if (bytes == null || bytes.length == 0) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits and a space, and a negative byte prints
            // as its unsigned value, so {0x0a, (byte) 0xff} builds "0a ff " before the trailing
            // space is cut.
            sb.append(String.format("%02x ", b));
        }
        return sb.substring(0, sb.length() - 1);
    }

    public static UUID uuidFromShort(String shortUuid) {
        return expandUuid(shortUuid, "0000%4s-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Only a string of exactly four characters is placed into the pattern; any other length must
     * already be a full UUID, and UUID.fromString throws IllegalArgumentException when it is not.
     */
    public static UUID expandUuid(String ambigeousUuid, String pattern) {
        if (ambigeousUuid.length() == 4) {
            return UUID.fromString(String.format(
                    pattern, ambigeousUuid));
        }
        return UUID.fromString(ambigeousUuid);
    }

    public static void logDevice(Context context, BluetoothDevice device) {
        Logger.log(device);
        int type = device.getType();
        int bondState = device.getBondState();
        // Asks the BluetoothManager for the GATT connection state, which is separate from the bond
        // state read above.
        int aclState = ((BluetoothManager)context.getSystemService(
                Context.BLUETOOTH_SERVICE)).getConnectionState(device, BluetoothProfile.GATT);

        // In each of the three switches below, a value with no matching case leaves the label
        // empty, so an unexpected code logs as a blank field.
        String typeStr = "";
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                typeStr = "CLASSIC";
                break;
            case BluetoothDevice.DEVICE_TYPE_LE:
                typeStr = "LE";
                break;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                typeStr = "DUAL";
                break;
            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                typeStr = "UNKNOWN";
                break;
        }

        String bondStr = "";
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                bondStr = "NONE";
                break;
            case BluetoothDevice.BOND_BONDING:
                bondStr = "BONDING";
                break;
            case BluetoothDevice.BOND_BONDED:
                bondStr = "BONDED";
                break;
        }

        String aclStr = "";
        switch (aclState) {
            case BluetoothProfile.STATE_CONNECTING:
                aclStr = "CONNECTING";
                break;
            case BluetoothProfile.STATE_CONNECTED:
                aclStr = "CONNECTED";
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                aclStr = "DISCONNECTING";
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                aclStr = "DISCONNECTED";
                break;
        }

        Logger.log("device:");
        Logger.log("        name: " + device.getName());
        Logger.log("     address: " + device.getAddress());
        // An unknown device type is logged as a warning rather than a plain line.
        if (type == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
            Logger.warn("        type: " + typeStr);
        } else {
            Logger.log("        type: " + typeStr);
        }
        Logger.log("  bond state: " + bondStr);
        Logger.log("   ACL STATE: " + aclStr);
    }

    /**
     * Writes the low byte at offset and the high byte at offset + 1; for example, 0x1234 stores
     * 0x34 then 0x12. The array needs two bytes from offset.
     */
    public static void putShort(byte[] data, int offset, short value) {
        // little-endian
        data[offset] = (byte) (value & 0xff);
        data[offset + 1] = (byte) ((value >> 8) & 0xff);
    }

    /**
     * Connects by calling the hidden clientConnect method of the GATT service through reflection.
     */
    static boolean connectReflectively(BluetoothGatt gatt, BluetoothDevice dev) {
        Logger.log(gatt, dev);
        final String mSeviceName = "mService";
        final String mClientIfName = "mClientIf";
        try {
            Field mService = BluetoothGatt.class.getDeclaredField(mSeviceName);
            mService.setAccessible(true);
            Object service = mService.get(gatt);
            Preconditions.checkNotNull(service);
            Field mClientIf = BluetoothGatt.class.getDeclaredField(mClientIfName);
            mClientIf.setAccessible(true);
            // The client interface id is read from the private field of this BluetoothGatt; a
            // value of 0 ends the attempt with false before any method lookup.
            int clientIf = mClientIf.getInt(gatt);
            Logger.log(clientIf != 0);
            if (clientIf == 0) {
                return false;
            }
            // the signature of clientConnect depends on the Android version
            Method clientConnect;
            Object[] params;
            // Newer levels are checked first so each device gets the overload with the matching
            // parameter count: five arguments from O, four from LOLLIPOP and three below. The
            // first three arguments are the same on every branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                clientConnect = service.getClass().getDeclaredMethod("clientConnect",
                        int.class, String.class, boolean.class, int.class, int.class);
                clientConnect.setAccessible(true);
                params = new Object[]{clientIf, dev.getAddress(), true, 0, 1};
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                clientConnect = service.getClass().getDeclaredMethod("clientConnect",
                        int.class, String.class, boolean.class, int.class);
                clientConnect.setAccessible(true);
                params = new Object[]{clientIf, dev.getAddress(), true, 0};
            } else {
                clientConnect = service.getClass().getDeclaredMethod("clientConnect",
                        int.class, String.class, boolean.class);
                clientConnect.setAccessible(true);
                params = new Object[]{clientIf, dev.getAddress(), true};
            }
            // The return value of clientConnect is ignored; the true returned below only means the
            // invoke threw none of the caught exceptions.
            clientConnect.invoke(service, params);
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException |
                NoSuchMethodException | InvocationTargetException e) {
            // Missing fields or methods, denied access, bad arguments and exceptions thrown inside
            // clientConnect all come back as false rather than propagating.
            return false;
        }
        return true;
    }

    /**
     * Splits the int into four bytes, least significant first; for example, 0x01020304 gives
     * {0x04, 0x03, 0x02, 0x01}, the same order bytesToLong reads back.
     */
    public static byte[] intToBytes(int value) {
        byte[] data = new byte[4];
        data[0] = (byte)(value & 0xff);
        data[1] = (byte)((value >> 8) & 0xff);
        data[2] = (byte)((value >> 16) & 0xff);
        data[3] = (byte)((value >> 24) & 0xff);
        return data;
    }
}

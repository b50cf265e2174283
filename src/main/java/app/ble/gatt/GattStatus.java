/*
 * Turns GATT and link-layer status codes into readable names for logs, such as
 * GattResponse.toString. A single switch returns the name for each known code, using BluetoothGatt
 * constants where the platform defines them and numeric literals elsewhere; any other code gets a
 * hex fallback.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;

public final class GattStatus {
    /**
     * Returns the name of a GATT status code.
     */
    public static String statusName(int gattStatus) {
        // Java rejects duplicate case labels, so each literal must differ from every BluetoothGatt
        // constant used here; adding a literal equal to one of them stops the class compiling.
        switch (gattStatus) {
            case BluetoothGatt.GATT_SUCCESS :
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_FAILURE :
                return "GATT_FAILURE";
            // Literal codes such as 0x01 and 0x04 fill the gaps between the named constants; here
            // 0x01 yields "GATT_INVALID_HANDLE".
            case 0x01 :
                return "GATT_INVALID_HANDLE";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case 0x04 :
                return "GATT_INVALID_PDU";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION :
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED :
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET :
                return "GATT_INVALID_OFFSET";
            // Where one number carries two names, both are returned joined by "|", since the
            // number alone cannot tell which meaning applies.
            case 0x08 :
                return "GATT_INSUF_AUTHORIZATION|BLE_HCI_CONNECTION_TIMEOUT";
            case 0x09 :
                return "GATT_PREPARE_Q_FULL";
            case 0x0a :
                return "GATT_NOT_FOUND";
            case 0x0b :
                return "GATT_NOT_LONG";
            case 0x0c :
                return "GATT_INSUF_KEY_SIZE";
            case 0x0d :
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case 0x0e :
                return "GATT_ERR_UNLIKELY";
            case 0x0f :
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case 0x10 :
                return "GATT_UNSUPPORT_GRP_TYPE";
            case 0x11 :
                return "GATT_INSUF_RESOURCE";
            // The list skips values such as 0x12, 0x17 to 0x19 and 0x20, which reach the default
            // branch.
            case 0x13 :
                return "BLE_HCI_REMOTE_USER_TERMINATED_CONNECTION";
            case 0x14 :
                return "BLE_HCI_REMOTE_DEV_TERMINATION_DUE_TO_LOW_RESOURCES";
            case 0x15 :
                return "BLE_HCI_REMOTE_DEV_TERMINATION_DUE_TO_POWER_OFF";
            case 0x16 :
                return "BLE_HCI_LOCAL_HOST_TERMINATED_CONNECTION";
            case 0x1a :
                return "BLE_HCI_UNSUPPORTED_REMOTE_FEATURE";
            case 0x1e :
                return "BLE_HCI_STATUS_CODE_INVALID_LMP_PARAMETERS";
            case 0x1f :
                return "BLE_HCI_STATUS_CODE_UNSPECIFIED_ERROR";
            case 0x22 :
                return "BLE_HCI_STATUS_CODE_LMP_RESPONSE_TIMEOUT";
            case 0x24:
                return "BLE_HCI_STATUS_CODE_LMP_PDU_NOT_ALLOWED";
            case 0x28 :
                return "BLE_HCI_INSTANT_PASSED";
            case 0x29 :
                return "BLE_HCI_PAIRING_WITH_UNIT_KEY_UNSUPPORTED";
            case 0x2A :
                return "BLE_HCI_DIFFERENT_TRANSACTION_COLLISION";
            case 0x3a :
                return "BLE_HCI_CONTROLLER_BUSY";
            case 0x3b :
                return "BLE_HCI_CONN_INTERVAL_UNACCEPTABLE";
            case 0x3c :
                return "BLE_HCI_DIRECTED_ADVERTISER_TIMEOUT";
            case 0x3d :
                return "BLE_HCI_CONN_TERMINATED_DUE_TO_MIC_FAILURE";
            case 0x3e :
                return "BLE_HCI_CONN_FAILED_TO_BE_ESTABLISHED";
            case 0x80 :
                return "GATT_NO_RESOURCES";
            case 0x81 :
                return "GATT_INTERNAL_ERROR";
            case 0x82 :
                return "GATT_WRONG_STATE";
            case 0x83 :
                return "GATT_DB_FULL";
            case 0x84 :
                return "GATT_BUSY";
            case 0x85 :
                return "GATT_ERROR";
            case 0x86 :
                return "GATT_CMD_STARTED";
            case 0x87 :
                return "GATT_ILLEGAL_PARAMETER";
            case 0x88 :
                return "GATT_PENDING";
            case 0x89 :
                return "GATT_AUTH_FAIL";
            case 0x8a :
                return "GATT_MORE";
            case 0x8b :
                return "GATT_INVALID_CFG";
            case 0x8c :
                return "GATT_SERVICE_STARTED|BTA_GATT_DUP_REG";
            case 0x8d :
                return "GATT_ENCRYPED_NO_MITM|BTA_GATT_ALREADY_OPEN";
            case 0x8e :
                return "GATT_NOT_ENCRYPTED|BTA_GATT_CANCEL";
            // Codes 0xff00 to 0xff04 sit above every one-byte code listed earlier; case order does
            // not matter in a switch, so 0xff00 can follow 0xff04.
            case 0xff01 :
                return "DISCONNECTED";
            case 0xff02 :
                return "INITIATION_FAILED";
            case 0xff03 :
                return "INTERRUPTED";
            case 0xff04 :
                return "TIMEOUT";
            case 0xff00 :
                return "UNDEFINED";
            // The empty default only leaves the switch, so unmatched codes reach the fallback
            // below.
            default:
        }
        // Unmatched codes print in lowercase hex without padding, so 0x12 gives "UNKNOWN (0x12)";
        // a negative code prints as its 32-bit two's complement, so -1 gives "UNKNOWN
        // (0xffffffff)".
        return "UNKNOWN (0x" + Integer.toHexString(gattStatus) + ")";
    }
}

/*
 * Resource kinds, each tied to a one-byte code from 0x00 to 0x03.
 */
package app.device.model;

public enum ResourceType {
    FIRMWARE((byte) 0x00), FONT((byte) 0x01), RESOURCE((byte) 0x02), OTHER((byte) 0x03);

    public final byte code;

    ResourceType(byte code) {
        this.code = code;
    }
}

/*
 * Value holder for four integer identifiers (vendor id, vendor id source, product id and product
 * version), with equality and hashing over all four; only the version is exposed by a getter.
 */
package app.ble.data;

public final class PnpId {
    private int vendorId;
    /**
     * Holds the constructor's vendorIdSource argument; toString prints it under the name
     * vendorSource.
     */
    private int vendorSource;
    private int productId;
    private int productVersion;

    public PnpId(int vendorId, int vendorIdSource, int productId, int productVersion) {
        this.vendorId = vendorId;
        this.vendorSource = vendorIdSource;
        this.productId = productId;
        this.productVersion = productVersion;
    }
    /**
     * The default fills every identifier with -1, so it equals any PnpId given -1 for all four and
     * prints as PnP(vendorId=-1, vendorSource=-1, productId=-1, productVersion=-1).
     */
    public PnpId() {
        this(-1, -1, -1, -1);
    }

    public int getProductVersion() {
        return productVersion;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof PnpId) {
            PnpId other = (PnpId) obj;
            return vendorId == other.vendorId
                    && vendorSource == other.vendorSource
                    && productId == other.productId
                    && productVersion == other.productVersion;
        }
        return false;
    }
    @Override
    public int hashCode() {
        int result = Integer.hashCode(vendorId);
        result = 31 * result + Integer.hashCode(vendorSource);
        result = 31 * result + Integer.hashCode(productId);
        result = 31 * result + Integer.hashCode(productVersion);
        return result;
    }
    @Override
    public String toString() {
        return "PnP(" +
                "vendorId=" + vendorId +
                ", vendorSource=" + vendorSource +
                ", productId=" + productId +
                ", productVersion=" + productVersion +
                ')';
    }
}

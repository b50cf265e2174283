/*
 * Holds font version, font type and resource version as final ints and prints them on one line.
 */
package app.device.model;

public class VersionInfo {
    public final int fontVer;
    public final int fontType;
    public final int resVer;

    public VersionInfo(int fontVer, int fontType, int resVer) {
        this.fontVer = fontVer;
        this.fontType = fontType;
        this.resVer = resVer;
    }

    @Override
    public String toString() {
        return "ResVer: fontVer:"+fontVer+",fontType:"+fontType+",resVer:"+resVer;
    }
}

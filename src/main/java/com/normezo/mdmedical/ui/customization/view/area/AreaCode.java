package com.normezo.mdmedical.ui.customization.view.area;

/**
 * One entry of the area-code list (res/values/arrays.xml, "name:dial code:section[:ISO code]"):
 * the area's name, its dial code such as "+86", the index section it is listed under ("common"
 * for the entries at the top) and its ISO country code, when the entry gives one.
 */
public class AreaCode {

    private final String name;
    private final String code;
    private String section;
    private String countryCode;
    private boolean firstOfSection;

    public AreaCode(String name, String code) {
        this(name, code, null);
    }

    public AreaCode(String name, String code, String section) {
        this(name, code, section, null);
    }

    public AreaCode(String name, String code, String section, String countryCode) {
        this.name = name;
        this.code = code;
        this.section = section;
        this.countryCode = countryCode;
    }

    public String getName() {
        return name;
    }

    public String getAreaName() {
        return name;
    }

    /** The dial code, e.g. "+86". */
    public String getCode() {
        return code;
    }

    public String getDialCode() {
        return code;
    }

    public String getPhoneCode() {
        return code;
    }

    /** The name with its dial code, as the login screen shows it. */
    public String getDisplayName() {
        return name + " " + code;
    }

    public String getSection() {
        return section;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public boolean isFirstOfSection() {
        return firstOfSection;
    }

    public void setFirstOfSection(boolean firstOfSection) {
        this.firstOfSection = firstOfSection;
    }

    @Override
    public String toString() {
        return "AreaCode{" + name + ", " + code + ", " + section + ", " + countryCode + "}";
    }
}

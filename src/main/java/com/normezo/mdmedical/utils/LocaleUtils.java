/*
 * Maps between the stored app language tag and Java locales: localeToTag builds "language_country"
 * tags such as "en_US" from Locale.US, and the other methods compare the stored or device locale
 * against the CN and US tags.
 */
package com.normezo.mdmedical.utils;

import android.text.TextUtils;

import com.normezo.mdmedical.session.Keeper2;

import java.util.Locale;

public class LocaleUtils {

    public static String localeToTag(Locale l) {
        return l.getLanguage() + "_" + l.getCountry();

    }

    public static Locale getAppLocale(){
        String language = Keeper2.getLanguage();
        if(!TextUtils.isEmpty(language)){
            if(language.equals(BioIdUtils.LOCALE_TAG_CN)){
                return Locale.CHINA;
            }else{
                return Locale.US;
            }
        }else {
            return Locale.getDefault();
        }
    }

    public static void setAppLanguage(String tag){
        if(TextUtils.isEmpty(tag) || (!tag.equalsIgnoreCase(BioIdUtils.LOCALE_TAG_US) && !tag.equalsIgnoreCase(BioIdUtils.LOCALE_TAG_CN))){
            // Empty or unsupported tags are replaced by the device's own tag, which is stored even
            // when it is neither of the supported ones.
            tag = localeToTag(Locale.getDefault());
        }
        Keeper2.setLanguage(tag);
    }

    public static String  getDefaultLanguage(){
        String country = Locale.getDefault().getCountry();
        if(country.equals(Locale.CHINA.getCountry())){
            return BioIdUtils.LOCALE_TAG_CN;
        }

        return BioIdUtils.LOCALE_TAG_US;

    }

    public static boolean isChineseLocale(){
        // A stored language decides alone; the device country matters only while nothing is
        // stored.
        return (TextUtils.isEmpty(Keeper2.getLanguage()) && Locale.getDefault().getCountry().equalsIgnoreCase(Locale.CHINA.getCountry()))
                || (!TextUtils.isEmpty(Keeper2.getLanguage()) && Keeper2.getLanguage().equals(BioIdUtils.LOCALE_TAG_CN));
    }

}

/*
 * Integer codes 0x00 to 0x03 that select how the time is displayed, one constant for each listed
 * style.
 */
package com.normezo.mdmedical.models;

public class TimeDisplayCode {
    /**
     * 时间显示风格:00-时间,01-简体中文,02-繁体中文,03-英文
     */
    public static final int TIME_DISPLAY_TIME = 0x00;
    public static final int TIME_DISPLAY_SIMPLE_CN = 0x01;
    public static final int TIME_DISPLAY_TRAD_CN = 0x02;
    public static final int TIME_DISPLAY_EN = 0x03;
}

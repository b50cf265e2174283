/*
 * Event value holding a type string. Only the three-argument constructor also sets the time text
 * and millisecond time; the one-argument form leaves them null and 0.
 */
package com.normezo.mdmedical.model;

public class TokenEvent {
    private String type;
    private String timeText;
    private long timeMillis;

    public TokenEvent(String type) {
        this.type = type;
    }

    public TokenEvent(String type, String mutime, long mutimelong) {
        this.type = type;
        this.timeText = mutime;
        this.timeMillis = mutimelong;
    }

    public String getType() {
        return type;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    /**
     * timeText has no getter, so this string is the only place it appears; the labels here differ
     * from the field names.
     */
    @Override
    public String toString() {
        return "InvalidTokenEvent{" +
                "type='" + type + '\'' +
                ", mutime='" + timeText + '\'' +
                ", mutimelong=" + timeMillis +
                '}';
    }
}

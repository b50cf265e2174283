/*
 * Describes one recorded behavior from a device through public fields with no accessors, plus a
 * list of TaggingFiles entries that each name a file with its sensor type, rate and tagging times.
 */
package com.normezo.mdmedical.web.model;

import java.util.List;

public class SensorData {

    public int productVersion;
    public int protocolVersion;
    public int deviceSource;
    public int timeZone;
    /**
     * The String fields start as the literal text "string" rather than null, so a field left unset
     * still holds that text.
     */
    public String behaviorName = "string";
    public String customizeBehaviorName = "string";
    public long startBehaviorTime;
    public long endBehaviorTime;
    public String deviceId;
    public String sensorTypes = "string";
    /**
     * No default list is created, so taggingFiles stays null until it is assigned.
     */
    public List<TaggingFiles> taggingFiles;

    public static class TaggingFiles {
        /**
         * sensorType : 0
         * sensitivity : string
         * sampleRate : 0
         * fileName : string
         * startTaggingTime : 0
         * endTaggingTime : 0
         */

        public int sensorType;
        public String sensitivity = "string";
        public int sampleRate;
        public String fileName = "string";
        public long startTaggingTime;
        public long endTaggingTime;
    }
}

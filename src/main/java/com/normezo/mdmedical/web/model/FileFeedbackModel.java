/*
 * Holds one file result as a mutable bean. The top level carries per-record fields such as member,
 * device source, sampling rate and times, and nests a ResultDataEntity that in turn groups a
 * DiseaseEntity and a HealthEntity. Data goes in only through setters and comes out through
 * getters, and no method checks or converts a value. The class is marked deprecated, so the
 * compiler warns at each use.
 */
package com.normezo.mdmedical.web.model;

import java.util.List;

/**
 * Describe: 文件结果
 */
@Deprecated
public class FileFeedbackModel {
    private static final String TAG = "FileFeedbackModel";
    /**
     * With no explicit constructor, Java supplies a public no-argument one, so every String and
     * object field below starts as null and every number as zero until its setter runs.
     */
    private String bioIdMatchType;
    private int deviceSource;
    private int ecgSamplingRate;
    /**
     * generatedTime and updateTime are plain int fields, so each can hold values only from
     * -2147483648 to 2147483647.
     */
    private int generatedTime;
    private int isAttention;
    private String memberId;
    private int online;
    private String posture;
    /**
     * Stays null unless setResultData is called, so a caller chaining getResultData().getHealth()
     * must check for null at each level.
     */
    private ResultDataEntity resultData;
    /**
     * The only fractional value at the top level; it is stored and returned unchanged, with no
     * range enforced.
     */
    private double similarityDegree;
    private String timeZone;
    private String type;
    private int updateTime;

    public String getBioIdMatchType() {
        return bioIdMatchType;
    }

    public int getDeviceSource() {
        return deviceSource;
    }

    public int getEcgSamplingRate() {
        return ecgSamplingRate;
    }

    public int getGeneratedTime() {
        return generatedTime;
    }

    public int getIsAttention() {
        return isAttention;
    }

    public String getMemberId() {
        return memberId;
    }

    public int getOnline() {
        return online;
    }

    public String getPosture() {
        return posture;
    }

    public ResultDataEntity getResultData() {
        return resultData;
    }

    public double getSimilarityDegree() {
        return similarityDegree;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getType() {
        return type;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public void setBioIdMatchType(String bioIdMatchType) {
        this.bioIdMatchType = bioIdMatchType;
    }

    public void setDeviceSource(int deviceSource) {
        this.deviceSource = deviceSource;
    }

    public void setEcgSamplingRate(int ecgSamplingRate) {
        this.ecgSamplingRate = ecgSamplingRate;
    }

    public void setGeneratedTime(int generatedTime) {
        this.generatedTime = generatedTime;
    }

    public void setIsAttention(int isAttention) {
        this.isAttention = isAttention;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public void setPosture(String posture) {
        this.posture = posture;
    }

    /**
     * Stores the reference itself, so later changes to the passed object also show through
     * getResultData.
     */
    public void setResultData(ResultDataEntity resultData) {
        this.resultData = resultData;
    }

    public void setSimilarityDegree(double similarityDegree) {
        this.similarityDegree = similarityDegree;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Static nested class, so it can be built as new FileFeedbackModel.ResultDataEntity() without
     * any outer instance; it only links the algoVersion string to the two entity objects below.
     */
    public static class ResultDataEntity {
        private String algoVersion;
        private DiseaseEntity disease;
        private HealthEntity health;

        public String getAlgoVersion() {
            return algoVersion;
        }

        public DiseaseEntity getDisease() {
            return disease;
        }

        public HealthEntity getHealth() {
            return health;
        }

        public void setAlgoVersion(String algoVersion) {
            this.algoVersion = algoVersion;
        }

        public void setDisease(DiseaseEntity disease) {
            this.disease = disease;
        }

        public void setHealth(HealthEntity health) {
            this.health = health;
        }

        /**
         * Mixes probability and time values held as double with counts held as int; nothing ties a
         * count to its matching time or to the index lists.
         */
        public static class DiseaseEntity {
            private double afib_prob;
            /**
             * The two index lists are kept as given: either may be null or empty, and duplicates
             * and order are not checked.
             */
            private List<Integer> pac_indexes;
            private List<Integer> pvc_indexes;
            private int sbc_count;
            private double sbc_time;
            private int stc_count;
            private double stc_time;

            /**
             * Accessor names keep the underscores of the fields, giving getAfib_prob rather than a
             * camel-case form.
             */
            public double getAfib_prob() {
                return afib_prob;
            }

            public List<Integer> getPac_indexes() {
                return pac_indexes;
            }

            public List<Integer> getPvc_indexes() {
                return pvc_indexes;
            }

            public int getSbc_count() {
                return sbc_count;
            }

            public double getSbc_time() {
                return sbc_time;
            }

            public int getStc_count() {
                return stc_count;
            }

            public double getStc_time() {
                return stc_time;
            }

            public void setAfib_prob(double afib_prob) {
                this.afib_prob = afib_prob;
            }

            /**
             * Assigns the caller's list directly, so adding to it afterwards, or to the list
             * returned by getPac_indexes, changes what this entity holds.
             */
            public void setPac_indexes(List<Integer> pac_indexes) {
                this.pac_indexes = pac_indexes;
            }

            public void setPvc_indexes(List<Integer> pvc_indexes) {
                this.pvc_indexes = pvc_indexes;
            }

            public void setSbc_count(int sbc_count) {
                this.sbc_count = sbc_count;
            }

            public void setSbc_time(double sbc_time) {
                this.sbc_time = sbc_time;
            }

            public void setStc_count(int stc_count) {
                this.stc_count = stc_count;
            }

            public void setStc_time(double stc_time) {
                this.stc_time = stc_time;
            }
        }

        /**
         * Groups the health figures; most are int, while cvdRiskRev and fatigue are double, so
         * fractional parts are kept only in those two.
         */
        public static class HealthEntity {
            private int bpdias;
            private int bpsys;
            private double cvdRiskRev;
            private double fatigue;
            private int heartAge;
            private int heartRate;
            private int heartScore;
            private int stress;

            /**
             * Getters here return primitive values, so an entity that is built but never filled
             * reports zero for every field rather than null.
             */
            public int getBpdias() {
                return bpdias;
            }

            public int getBpsys() {
                return bpsys;
            }

            public double getCvdRiskRev() {
                return cvdRiskRev;
            }

            public double getFatigue() {
                return fatigue;
            }

            public int getHeartAge() {
                return heartAge;
            }

            public int getHeartRate() {
                return heartRate;
            }

            public int getHeartScore() {
                return heartScore;
            }

            public int getStress() {
                return stress;
            }

            public void setBpdias(int bpdias) {
                this.bpdias = bpdias;
            }

            public void setBpsys(int bpsys) {
                this.bpsys = bpsys;
            }

            public void setCvdRiskRev(double cvdRiskRev) {
                this.cvdRiskRev = cvdRiskRev;
            }

            public void setFatigue(double fatigue) {
                this.fatigue = fatigue;
            }

            public void setHeartAge(int heartAge) {
                this.heartAge = heartAge;
            }

            public void setHeartRate(int heartRate) {
                this.heartRate = heartRate;
            }

            public void setHeartScore(int heartScore) {
                this.heartScore = heartScore;
            }

            /**
             * Like every setter in this file, this one accepts any value, including negative
             * numbers, without checking.
             */
            public void setStress(int stress) {
                this.stress = stress;
            }
        }
    }
}

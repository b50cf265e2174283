package com.normezo.mdmedical.web.model

import com.google.gson.annotations.SerializedName

/**
 * Every numeric field defaults to -1 or -1f and every text field to null, including fields without
 * a comment. Check for these values before treating a field as a real reading. As a data class,
 * equality and copy cover every field.
 */
data class HealthInfo(
        /** 是否患有高血压，无数据 为-1 */
        @SerializedName("htn")
        var htn:Int = -1,
        @SerializedName("smk")
        var smk: Int = -1,
        @SerializedName("diab")
        var diab: Int = -1,
        /** 是否患有心脏病，无数据 为-1 */
        @SerializedName("heartDis")
        var heartDis: Int = -1,
        @SerializedName("bua")
        var bua: Int = -1,

        /** 舒张压，无数据 为-1 */
        @SerializedName("bpdias")
        var bpdias: Int = -1,

        @SerializedName("bpsys")
        var bpsys: Int = -1,

        /** 	float	总胆固醇	无数据 为-1  */
        @SerializedName("totCol")
        var totCol: Float = -1f,
        /** 	float	高密度脂蛋白胆固醇	 无数据 为-1 */
        @SerializedName("hdlCol")
        var hdlCol: Float = -1f,

        /** 	float	低密度脂蛋白胆固醇	 无数据 为-1 */
        @SerializedName("ldlCol")
        var ldlCol: Float= -1f,

        /** 	float	空腹血糖	 无数据 为-1 */
        @SerializedName("fbg")
        var fbg: Float = -1f,

        /** 	float	甘油三酯	 无数据 为-1 */
        @SerializedName("tg")
        var tg: Float = -1f,

        /** float 尿酸  */
        @SerializedName("ua")
        var ua: Float = -1f,
        /** 	string	目前用药情况 */
        @SerializedName("currMdc")
        var currMdc: String? = null,

        @SerializedName("aplx")
        var aplx: String?= null,

        @SerializedName("mdh")
        var mdh: String?= null,

        @SerializedName("fmdh")
        var fmdh: String?= null

)

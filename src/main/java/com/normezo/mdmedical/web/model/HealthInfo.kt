package com.normezo.mdmedical.web.model

import com.c.a.a.c_2

/**
 * Every numeric field defaults to -1 or -1f and every text field to null, including fields without
 * a comment. Check for these values before treating a field as a real reading. As a data class,
 * equality and copy cover every field.
 */
data class HealthInfo(
        /** 是否患有高血压，无数据 为-1 */
        @c_2(a = "htn")
        var htn:Int = -1,
        @c_2(a = "smk")
        var smk: Int = -1,
        @c_2(a = "diab")
        var diab: Int = -1,
        /** 是否患有心脏病，无数据 为-1 */
        @c_2(a = "heartDis")
        var heartDis: Int = -1,
        @c_2(a = "bua")
        var bua: Int = -1,

        /** 舒张压，无数据 为-1 */
        @c_2(a = "bpdias")
        var bpdias: Int = -1,

        @c_2(a = "bpsys")
        var bpsys: Int = -1,

        /** 	float	总胆固醇	无数据 为-1  */
        @c_2(a = "totCol")
        var totCol: Float = -1f,
        /** 	float	高密度脂蛋白胆固醇	 无数据 为-1 */
        @c_2(a = "hdlCol")
        var hdlCol: Float = -1f,

        /** 	float	低密度脂蛋白胆固醇	 无数据 为-1 */
        @c_2(a = "ldlCol")
        var ldlCol: Float= -1f,

        /** 	float	空腹血糖	 无数据 为-1 */
        @c_2(a = "fbg")
        var fbg: Float = -1f,

        /** 	float	甘油三酯	 无数据 为-1 */
        @c_2(a = "tg")
        var tg: Float = -1f,

        /** float 尿酸  */
        @c_2(a = "ua")
        var ua: Float = -1f,
        /** 	string	目前用药情况 */
        @c_2(a = "currMdc")
        var currMdc: String? = null,

        @c_2(a = "aplx")
        var aplx: String?= null,

        @c_2(a = "mdh")
        var mdh: String?= null,

        @c_2(a = "fmdh")
        var fmdh: String?= null

)

package com.normezo.mdmedical.web.model

/**
 * 登陆失效
 */
data class TokenInvalidEvent(var msg: String = "")

/*
 * The wristband's answer to the PIN check.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.EPwdStatus

data class PwdData(
    @get:JvmName("getmStatus") val mStatus: EPwdStatus,
    val devicePwdState: Int
)

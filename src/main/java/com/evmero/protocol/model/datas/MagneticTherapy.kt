/*
 * One magnetic therapy state: kind, success, level and who reported it.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.MagneticTherapyAckState
import com.evmero.protocol.model.enums.MagneticTherapyType

data class MagneticTherapy(
    val type: MagneticTherapyType,
    val success: Boolean = true,
    val level: Int = 1,
    val ackState: MagneticTherapyAckState = MagneticTherapyAckState.APP
)

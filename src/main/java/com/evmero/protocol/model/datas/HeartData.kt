/*
 * One live heart-rate reading and the sensor state.
 */
package com.evmero.protocol.model.datas

import com.evmero.protocol.model.enums.EHeartStatus

data class HeartData(val data: Int, val heartStatus: EHeartStatus)

/*
 * One blood pressure reading in mmHg.
 */
package com.evmero.protocol.model.datas

data class BpData(val highPressure: Int, val lowPressure: Int)

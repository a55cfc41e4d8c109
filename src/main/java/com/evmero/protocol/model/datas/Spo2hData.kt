/*
 * One live SpO2 reading with heart rate, measurement state and device state.
 */
package com.evmero.protocol.model.datas

data class Spo2hData(val value: Int, val rateValue: Int, val spState: Int, val deviceState: Int)

/*
 * One live temperature reading in °C.
 */
package com.evmero.protocol.model.datas

data class TemptureDetectData(val tempture: Float)

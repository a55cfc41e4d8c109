/*
 * Today's steps, distance in km and calories.
 */
package com.evmero.protocol.model.datas

data class SportData(val step: Int, val dis: Double, val kcal: Double)

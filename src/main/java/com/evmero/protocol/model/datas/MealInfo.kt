/*
 * A meal's glucose calibration value.
 */
package com.evmero.protocol.model.datas

data class MealInfo(val value: Float)

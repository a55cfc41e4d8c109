/*
 * The SN code read from the device, and whether one is stored.
 */
package com.evmero.protocol.model.datas

data class JH76SNCodeData(var isSet: Boolean = false, var snCode: String = "")

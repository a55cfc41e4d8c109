/*
 * Which part of a stored multi-lead ECG record to read; the value goes into the read command.
 */
package com.evmero.protocol.model.enums

enum class EMultiEcgDataType(val value: Int) { ALL(0x00) }

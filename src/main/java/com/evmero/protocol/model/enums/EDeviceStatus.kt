/*
 * State of the device during a measurement.
 */
package com.evmero.protocol.model.enums

enum class EDeviceStatus { FREE, BUSY, FINISH, CHARG_LOW, UNPASS_WEAR }

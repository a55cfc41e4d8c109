/*
 * Why a glucose detection failed.
 */
package com.evmero.protocol.model.enums

enum class EBloodGlucoseStatus { NOT_SUPPORT, BUSY, WEAR_ERROR }

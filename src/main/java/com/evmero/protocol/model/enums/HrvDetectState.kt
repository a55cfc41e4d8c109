/*
 * Why a Hrv measurement could not run.
 */
package com.evmero.protocol.model.enums

enum class HrvDetectState { BUSY, LOW_POWER, WEAR_OFF }

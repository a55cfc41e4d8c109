/*
 * Why a Met measurement could not run.
 */
package com.evmero.protocol.model.enums

enum class MetDetectState { BUSY, LOW_POWER, WEAR_OFF }

/*
 * Why a Emotion measurement could not run.
 */
package com.evmero.protocol.model.enums

enum class EmotionDetectState { BUSY, LOW_POWER, WEAR_OFF }

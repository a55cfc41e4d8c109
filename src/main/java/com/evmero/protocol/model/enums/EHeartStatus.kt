/*
 * State of the heart-rate sensor during a live reading.
 */
package com.evmero.protocol.model.enums

enum class EHeartStatus { STATE_HEART_NORMAL, STATE_HEART_WEAR_ERROR, STATE_HEART_BUSY }

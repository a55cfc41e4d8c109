/*
 * Result of the PIN check.
 */
package com.evmero.protocol.model.enums

enum class EPwdStatus { CHECK_FAIL, CHECK_SUCCESS, CHECK_AND_TIME_SUCCESS }

/*
 * Result of an SN code write or clear.
 */
package com.evmero.protocol.model.enums

enum class EJH76SNCodeError { SUCCESS, DEVICE_FAILED }

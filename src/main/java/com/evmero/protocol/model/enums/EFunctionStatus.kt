/*
 * Whether the device reports a function as supported.
 */
package com.evmero.protocol.model.enums

enum class EFunctionStatus { SUPPORT, UNSUPPORT }

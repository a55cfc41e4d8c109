/*
 * Blood pressure detection mode: the general model or the user's calibrated one.
 */
package com.evmero.protocol.model.enums

enum class EBPDetectModel { DETECT_MODEL_PUBLIC, DETECT_MODEL_PRIVATE }

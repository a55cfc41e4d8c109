/*
 * Risk level of a glucose reading.
 */
package com.evmero.protocol.model.enums

enum class EBloodGlucoseRiskLevel { LOW, NORMAL, HIGH }

/*
 * One disease entry of a multi-lead ECG result.
 */
package com.evmero.protocol.multi_lead.data

import com.evmero.protocol.multi_lead.enums.EDisease

data class DiseaseInfo(
    var diseaseType: EDisease = EDisease.UNKNOWN,
    var diseaseTimes: Int = 0,
    var diseaseLevel: Int = 0,
    var diseaseOffset: Int = 0
)

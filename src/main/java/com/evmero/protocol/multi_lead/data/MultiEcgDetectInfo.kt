/*
 * Decoded multi-lead ECG result: averages, lead-off flag and diseases found.
 */
package com.evmero.protocol.multi_lead.data

data class MultiEcgDetectInfo(
    var avgHeart: Int = 0,
    var avgQt: Int = 0,
    var avgHrv: Int = 0,
    var isLeadOff: Boolean = false,
    var diseaseInfoList: List<DiseaseInfo> = emptyList()
)

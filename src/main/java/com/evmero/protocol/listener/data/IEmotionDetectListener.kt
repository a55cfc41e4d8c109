/*
 * Emotion measurement results: a score with its state, a failure reason, or the stop notice.
 */
package com.evmero.protocol.listener.data

import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.model.enums.EmotionDetectState

interface IEmotionDetectListener : IListener {
    fun onEmotionDetect(score: Int, state: Int)
    fun onDetectFailed(state: EmotionDetectState)
    fun onDetectStop()
}

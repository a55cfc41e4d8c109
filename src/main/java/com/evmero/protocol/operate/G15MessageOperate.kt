/*
 * Tracks whether a G15 message send succeeded. scheduleTimeout arms a 500 ms main-thread timer.
 * handleResponse cancels that timer and reports success when a matching reply arrives; otherwise
 * the timer reports failure. A listener must be assigned before the timer fires.
 */
package com.evmero.protocol.operate

import android.os.Handler
import android.os.Looper
import com.evmero.protocol.BaseOperate
import com.evmero.protocol.listener.base.IListener
import com.evmero.protocol.listener.data.IG15MessageListener

class G15MessageOperate : BaseOperate() {

    override fun handleResponse(data: ByteArray?, iListener: IListener?) {
        super.handleResponse(data, iListener)

        if (null != iListener) {
            mG15MessageListener = iListener as IG15MessageListener

            if (null != data) {
                if (data.size > 10) {
                    if (data[1] == (-2).toByte()) {
                        // 第3、4字节相同且大于0时视为发送成功
                        if (data[3] > 0 && data[3] == data[4]) {
                            mainHandler.removeCallbacks(timeoutTask)
                            mG15MessageListener.onG15MessageSendSuccess()
                        }
                        return
                    }
                }
            }

        }
    }

    /**
     * 500ms 内未收到成功回复则回调发送失败
     */
    fun scheduleTimeout() {
        mainHandler.removeCallbacks(timeoutTask)
        mainHandler.postDelayed(timeoutTask, 500)
    }


    fun registerG15Listener(listener: IG15MessageListener) {
        mG15MessageListener = listener
    }

    lateinit var mG15MessageListener: IG15MessageListener

    private var mainHandler: Handler = Handler(Looper.getMainLooper())
    inner class G15TimeoutTask : Runnable {
        override fun run() {
            mG15MessageListener.onG15MessageSendFailed()
        }
    }
    private var timeoutTask = G15TimeoutTask()
}

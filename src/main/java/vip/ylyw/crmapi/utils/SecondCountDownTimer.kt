/*
 * Counts down whole seconds, passing the seconds left on each one-second tick to the listener
 * (integer division, so 2999 ms reports 2), and clears the listener after finishing.
 */
package vip.ylyw.crmapi.utils

import android.os.CountDownTimer

class SecondCountDownTimer(seconds: Int, var onTickListener: OnTickListener?) :
    CountDownTimer(seconds * 1000L, 1000) {

    interface OnTickListener {
        fun onTick(seconds: Int)
        fun onFinish()
    }

    override fun onTick(millisUntilFinished: Long) {
        onTickListener!!.onTick((millisUntilFinished / 1000).toInt())
    }

    override fun onFinish() {
        onTickListener!!.onFinish()
        onTickListener = null
    }
}

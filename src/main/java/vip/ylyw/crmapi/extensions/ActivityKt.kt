/*
 * Activity helpers that read the default display size and convert dp to pixels.
 */
package vip.ylyw.crmapi.extensions

import android.app.Activity
import android.graphics.Point

fun Activity.screenWidth() = with(Point()) { windowManager.defaultDisplay.getSize(this); x }

fun Activity.screenHeight() = with(Point()) { windowManager.defaultDisplay.getSize(this); y }

/**
 * Adding 0.5 before truncating rounds to nearest: 10dp at density 1.5 gives 15px.
 */
fun Activity.dip2px(dipValue: Float) =
        (dipValue * resources.displayMetrics.density + 0.5f).toInt()

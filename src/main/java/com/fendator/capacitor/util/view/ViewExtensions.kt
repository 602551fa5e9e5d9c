package com.fendator.capacitor.util.view

import android.view.View

/**
 * Fades the view out, then hides it (GONE) and makes it opaque again, so that a later
 * `visibility = VISIBLE` shows it.
 */
fun View.hideWithAnimation(duration: Long = 200) {
  animate().alpha(0f).setDuration(duration).withEndAction {
    visibility = View.GONE
    alpha = 1f
  }
}

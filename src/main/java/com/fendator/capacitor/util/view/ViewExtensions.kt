package com.fendator.capacitor.util.view

import android.view.View

/**
 * Fades the view out, then hides it (GONE) and makes it opaque again, so that a later
 * `visibility = VISIBLE` shows it.
 */
fun View.hideWithAnimation() {
  animate().alpha(0f).setDuration(200).withEndAction {
    visibility = View.GONE
    alpha = 1f
  }
}

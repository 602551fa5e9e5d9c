// Stand-in for the image viewer library's OnDismissListener (see StfalconImageViewer.kt).
package com.stfalcon.imageviewer.listeners

fun interface OnDismissListener {
  fun onDismiss()
}

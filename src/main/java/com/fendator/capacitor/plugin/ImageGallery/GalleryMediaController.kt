package com.fendator.capacitor.plugin.ImageGallery

import android.content.Context
import android.widget.MediaController

/**
 * A MediaController that GalleryViewHolder moves into the page that holds the video.
 */
class GalleryMediaController(context: Context) : MediaController(context) {
  /**
   * Brings the shown controls (play/pause, progress) up to date once the first frame renders.
   */
  fun notifyVideoStarted() {
    show()
  }
}

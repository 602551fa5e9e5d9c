// Stand-in for the image viewer library's ImageLoader (see StfalconImageViewer.kt).
package com.stfalcon.imageviewer.loader

import android.widget.ImageView

fun interface ImageLoader<T> {
  fun loadImage(imageView: ImageView, image: T)
}

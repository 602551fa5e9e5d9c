// Stand-in for the image viewer fork's view holders (see StfalconImageViewer.kt): a page's holder,
// and the loader that makes one around the page's ImageView.
package com.stfalcon.imageviewer.viewer.viewholder

import android.view.View
import android.widget.ImageView

abstract class DefaultViewHolder<T>(val itemView: View) {
  open fun bind(position: Int, item: T) {}

  open fun onDialogClosed() {}

  open fun setIsVisible(isVisible: Boolean) {}
}

fun interface ViewHolderLoader<T> {
  fun loadViewHolder(imageView: ImageView): DefaultViewHolder<T>
}

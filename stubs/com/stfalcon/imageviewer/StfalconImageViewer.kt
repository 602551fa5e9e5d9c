// Stand-in for the StfalconImageViewer fork that the app calls and that no reachable registry
// serves: a full-screen dialog that pages sideways through the items, with only the called members.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DimenRes
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.stfalcon.imageviewer.listeners.OnDismissListener
import com.stfalcon.imageviewer.loader.ImageLoader
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder
import com.stfalcon.imageviewer.viewer.viewholder.ViewHolderLoader

class StfalconImageViewer {
  class Builder<T>(
    private val context: Context,
    private val images: Array<T>,
    private val imageLoader: ImageLoader<T>,
    private val viewHolderLoader: ViewHolderLoader<T>,
  ) {
    private var startPosition = 0
    private var imagesMarginRes = 0
    private var dismissListener: OnDismissListener? = null

    fun withStartPosition(position: Int) = apply { startPosition = position }

    fun withImagesMargin(@DimenRes dimenRes: Int) = apply { imagesMarginRes = dimenRes }

    fun withDismissListener(listener: OnDismissListener) = apply { dismissListener = listener }

    /**
     * This stub's show() builds only a paging dialog; the library's viewer also has
     * swipe-to-dismiss, pinch zoom and open and close transitions, which the app never gets
     * against this stub.
     */
    fun show(): Dialog {
      val holders = mutableMapOf<Int, DefaultViewHolder<T>>()
      var current = startPosition
      val pager = ViewPager(context)
      if (imagesMarginRes != 0) {
        pager.pageMargin = context.resources.getDimensionPixelSize(imagesMarginRes)
      }
      pager.adapter = object : PagerAdapter() {
        override fun getCount() = images.size

        override fun isViewFromObject(view: View, holder: Any) = view === (holder as DefaultViewHolder<*>).itemView

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
          val imageView = ImageView(context)
          imageLoader.loadImage(imageView, images[position])
          val holder = viewHolderLoader.loadViewHolder(imageView)
          holder.bind(position, images[position])
          container.addView(holder.itemView)
          holders[position] = holder
          if (position == current) holder.setIsVisible(true)
          return holder
        }

        override fun destroyItem(container: ViewGroup, position: Int, holder: Any) {
          container.removeView((holder as DefaultViewHolder<*>).itemView)
          holders.remove(position)
        }
      }
      pager.currentItem = startPosition
      pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
          holders[current]?.setIsVisible(false)
          current = position
          holders[position]?.setIsVisible(true)
        }
      })
      // The holders hear of the close while their views are still attached.
      return object : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
        override fun dismiss() {
          holders.values.forEach { it.onDialogClosed() }
          super.dismiss()
        }
      }.apply {
        setContentView(pager)
        setOnDismissListener { dismissListener?.onDismiss() }
        show()
      }
    }
  }
}

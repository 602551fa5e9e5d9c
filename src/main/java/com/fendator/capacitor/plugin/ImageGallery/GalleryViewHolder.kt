/*
 * Shows one gallery item in a page of the stfalcon image viewer. Photos are loaded with Coil, and
 * videos play in a VideoView placed under the thumbnail. bind loads the image or thumbnail, and
 * setIsVisible starts or tears down playback. Once the first video frame renders, onInfo fades out
 * the thumbnail and the spinner.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.graphics.Color
import android.media.MediaPlayer
import android.view.Gravity
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.VideoView
import coil.imageLoader
import coil.request.ImageRequest
import com.fendator.capacitor.util.view.hideWithAnimation
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder
import java.util.Timer
import java.util.TimerTask

class GalleryViewHolder(
  parentView: View,
  private val imageView: ImageView,
  private val videoView: VideoView,
  private val progressBar: ProgressBar
) :
  DefaultViewHolder<GalleryItem>(parentView), MediaPlayer.OnPreparedListener,
  MediaPlayer.OnInfoListener {

  private var currentItem: GalleryItem? = null
  private var mediaController: GalleryMediaController? = null
  private var isActive = false
  /**
   * This stays true for about 50 ms after a video bind. If setIsVisible(true) comes within that
   * window, the video starts at once.
   */
  private var videoShouldStartPlaying = true

  override fun bind(position: Int, item: GalleryItem) {
    currentItem = item

    // Stops a video still playing from the previous item before the holder shows the new one.
    if (videoView.isPlaying) {
      videoView.stopPlayback()
    }

    imageView.visibility = VISIBLE
    progressBar.visibility = VISIBLE

    if (item.isVideo) {
      imageView.context.imageLoader.enqueue(
        ImageRequest.Builder(imageView.context)
          .data(item.thumbnailUrl)
          .target(imageView)
          .crossfade(true)
          .build()
      )

      videoShouldStartPlaying = true

      // A new Timer is created on every video bind. Its task flips the flag from the timer thread,
      // then ends that thread.
      val timer = Timer()
      timer.schedule(object : TimerTask() {
        override fun run() {
          videoShouldStartPlaying = false
          timer.cancel()
        }
      }, 50)
    } else {
      loadImage(item)
    }
  }

  override fun onDialogClosed() {
    videoView.postDelayed({
      videoView.visibility = GONE

      if (videoView.isPlaying) {
        videoView.stopPlayback()
      }
    }, 10)
  }

  override fun setIsVisible(isVisible: Boolean) {
    val currentItem = this.currentItem ?: return

    // Repeated calls with the same value do nothing, so loadVideo or the teardown runs only when
    // visibility changes.
    if (isVisible == isActive) {
      return
    }

    isActive = isVisible

    if (!currentItem.isVideo) {
      return
    }

    if (isVisible) {
      loadVideo(currentItem)
    } else {
      // Hiding the page drops the controller and shows the thumbnail and spinner again. A later
      // visit then starts from the same state as after a fresh bind.
      videoView.stopPlayback()
      mediaController = null
      videoView.setMediaController(null)
      imageView.visibility = VISIBLE
      progressBar.visibility = VISIBLE
      videoView.visibility = GONE
    }
  }

  override fun onPrepared(mp: MediaPlayer) {
    // A video that finishes preparing after its page was hidden is paused rather than left
    // playing.
    if (!isActive) {
      videoView.pause()
    }

    // A new controller is built on every prepare. The unchecked cast of its parent below throws
    // unless it is already inside a ViewGroup.
    mediaController = GalleryMediaController(videoView.context).also {
      it.layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      ).also { lp ->
        lp.gravity = Gravity.BOTTOM
      }
      // move the controller into the layout that holds the video view
      (it.parent as ViewGroup).removeView(it)
      (videoView.parent as FrameLayout).addView(it)
      it.setAnchorView(videoView)
    }

    videoView.setMediaController(mediaController)
    mediaController?.show()

    mp.setOnInfoListener(this)
  }

  override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
    var isHandled = false

    // Only the first-frame event is handled. Every other code returns false, so MediaPlayer treats
    // it as unhandled.
    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
      videoView.visibility = VISIBLE
      videoView.background = null
      // Undoes the black background and zero alpha set in loadVideo, so the video appears only
      // once a frame has been drawn.
      videoView.alpha = 1f

      mediaController?.notifyVideoStarted()

      imageView.hideWithAnimation()
      progressBar.hideWithAnimation()

      isHandled = true
    }

    return isHandled
  }

  private fun loadVideo(item: GalleryItem) {
    videoView.visibility = VISIBLE
    videoView.setBackgroundColor(Color.BLACK)
    videoView.alpha = 0f
    videoView.setVideoPath(item.url)
    videoView.setOnPreparedListener(this)

    if (videoShouldStartPlaying) {
      videoView.start()
    } else {
      // Without start() the video still prepares and gets its controller, but nothing plays, so
      // the spinner is hidden.
      progressBar.hideWithAnimation()
    }
  }

  private fun loadImage(item: GalleryItem) {
    videoView.visibility = GONE

    // Only success hides the spinner. On error it stays visible.
    imageView.context.imageLoader.enqueue(
      ImageRequest.Builder(imageView.context)
        .data(item.url)
        .target(imageView)
        .listener(
          onError = { _, _ ->
          },
          onSuccess = { _, _ ->
            progressBar.visibility = GONE
          }
        )
        .crossfade(true)
        .build()
    )
  }


  companion object {
    /**
     * Layers are stacked in addView order: the video at the bottom, the image above it and the
     * spinner on top.
     */
    fun buildViewHolder(imageView: ImageView): GalleryViewHolder {
      val parentView = FrameLayout(imageView.context)
      val videoView = VideoView(imageView.context)
      val progressBar =
        ProgressBar(imageView.context, null, android.R.attr.progressBarStyleSmall).also {
          it.isIndeterminate = true
        }


      parentView.addView(videoView)
      parentView.addView(imageView)
      parentView.addView(progressBar)

      (videoView.layoutParams as FrameLayout.LayoutParams).also {
        it.gravity = Gravity.CENTER
        it.width = ViewGroup.LayoutParams.MATCH_PARENT
        it.height = ViewGroup.LayoutParams.MATCH_PARENT
        videoView.layoutParams = it
      }

      (FrameLayout.LayoutParams(80, 80)).also {
        // The spinner gets a fixed 80 by 80 pixel box, centred, with 40-pixel margins.
        it.setMargins(40, 40, 40, 40)
        it.gravity = Gravity.CENTER
        progressBar.layoutParams = it
      }

      return GalleryViewHolder(parentView, imageView, videoView, progressBar)
    }
  }
}

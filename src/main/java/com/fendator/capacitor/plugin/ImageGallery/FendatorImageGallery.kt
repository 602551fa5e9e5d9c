/*
 * Shows a list of images passed from JavaScript, either in a separate gallery activity or in a
 * full-screen swipeable viewer over the current activity, and can warm Coil's cache ahead of time.
 * openGallery turns the "images" array into GalleryItem objects through getGalleryItemsFromCall
 * and reads display options with defaults. Then, on the main thread, it installs a new global Coil
 * loader and either starts ImageGalleryActivity with the options as extras or calls
 * presentGalleryItems with loadImage as the image loader. The inline viewer changes orientation
 * and status bar color, and its dismiss listener puts them back. preloadImages uses whichever
 * global Coil loader exists when it runs.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.widget.ImageView
import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.R
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.listeners.OnDismissListener
import com.stfalcon.imageviewer.viewer.viewholder.ViewHolderLoader
import kotlin.math.max
import org.json.JSONObject

@CapacitorPlugin(name = "FendatorImageGallery", permissions = emptyArray())
public class FendatorImageGallery : Plugin() {

  @PluginMethod
  public fun openGallery(call: PluginCall) {
    val galleryItems = getGalleryItemsFromCall(call)
    if (galleryItems.isEmpty()) {
      call.reject("No images to show")
      return
    }

    val title = call.getString("title", "Photos")
    // -1 stands for no index given; the inline viewer clamps it with max(0, ...) so it opens on
    // the first image, while the activity receives the raw value.
    val displayIndex = call.getInt("displayIndex") ?: -1
    val allowGalleryLayoutChange = call.getBoolean("allowGalleryLayoutChange") ?: true
    val galleryLayout = call.getString("galleryLayout") ?: "auto"
    val showBackButton = call.getBoolean("showBackButton") ?: true
    val showGalleryView = call.getBoolean("showGalleryView") ?: false
    val backgroundColor = call.getString("backgroundColor") ?: "#0000FF"
    // Unlike backgroundColor, which is passed on as a string, textColor is parsed to an int here,
    // and an unparseable string throws before any UI work is scheduled.
    val textColor = Color.parseColor(call.getString("textColor") ?: "#FFFFFF")

    // The call is resolved inside this block, right after the gallery is launched, so JavaScript
    // is not told when it is closed.
    bridge.executeOnMainThread {
      // Replaces Coil's singleton loader on every open, so loadImage below always decodes with the
      // decoder chosen in registerCoilImageLoader.
      registerCoilImageLoader()
      if (showGalleryView) {
        val intent = Intent(activity, ImageGalleryActivity::class.java).apply {
          putExtra("galleryItems", galleryItems)
          putExtra("title", title)
          putExtra("displayIndex", displayIndex)
          putExtra("allowGalleryLayoutChange", allowGalleryLayoutChange)
          putExtra("galleryLayout", galleryLayout)
          putExtra("showBackButton", showBackButton)
          putExtra("backgroundColor", backgroundColor)
          putExtra("textColor", textColor)
        }
        activity.startActivity(intent, null)
      } else {
        // Both values are read before being overridden so the dismiss listener's closure can
        // restore them.
        val defaultOrientation = activity.requestedOrientation
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        val statusBarColor = activity.window.statusBarColor
        activity.window.statusBarColor = Color.BLACK
        presentGalleryItems(
          galleryItems,
          max(0, displayIndex),
          { imageView, image -> loadImage(imageView, image) },
          { container -> GalleryViewHolder.buildViewHolder(container) },
          // Restore the orientation and status bar color once the viewer is closed
          OnDismissListener {
            activity.requestedOrientation = defaultOrientation
            activity.window.statusBarColor = statusBarColor
          },
        )
      }
      call.resolve()
    }
  }

  @PluginMethod
  public fun preloadImages(call: PluginCall) {
    val galleryItems = getGalleryItemsFromCall(call)
    if (galleryItems.isEmpty()) {
      call.resolve()
      return
    }

    // Only photoUrl is preloaded, while the viewer loads url, so the two may hit different
    // cache entries.
    val imagesToPreload = galleryItems.map { it.photoUrl }

    val imageLoader = Coil.imageLoader(context)
    for ((index, imageUrl) in imagesToPreload.withIndex()) {
      // Only the first few images are kept in the memory cache
      imageLoader.enqueue(
        ImageRequest.Builder(context)
          .data(imageUrl)
          .memoryCachePolicy(if (index < 3) CachePolicy.ENABLED else CachePolicy.DISABLED)
          .build(),
      )
    }
    // Resolves once the requests are enqueued, not when they finish loading.
    call.resolve()
  }

  public fun getGalleryItemsFromCall(call: PluginCall): Array<GalleryItem> {
    return call.getArray("images").toList<JSONObject>().map { item -> GalleryItem(item) }
      .toTypedArray()
  }

  public fun presentGalleryItems(
    items: Array<GalleryItem>,
    startPosition: Int,
    imageLoader: com.stfalcon.imageviewer.loader.ImageLoader<GalleryItem>,
    viewHolderLoader: ViewHolderLoader<GalleryItem>,
    dismissListener: OnDismissListener,
  ) {
    // withImagesMargin receives a dimension resource id, which sets the spacing between pages.
    StfalconImageViewer.Builder<GalleryItem>(context, items, imageLoader, viewHolderLoader)
      .withStartPosition(startPosition)
      .withImagesMargin(R.dimen.image_card_padding)
      .withDismissListener(dismissListener)
      .show()
  }

  private fun registerCoilImageLoader() {
    val imageLoaderBuilder = ImageLoader.Builder(context)

    val componentRegistryBuilder = ComponentRegistry.Builder()
    // On API 28 and newer, animated images are decoded through the platform ImageDecoder; older
    // versions fall back to GifDecoder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      componentRegistryBuilder.add(ImageDecoderDecoder(context))
    } else {
      componentRegistryBuilder.add(GifDecoder())
    }
    val componentRegistry = componentRegistryBuilder.build()

    Coil.setImageLoader(imageLoaderBuilder.componentRegistry(componentRegistry).build())
  }

  private fun loadImage(view: ImageView, image: GalleryItem) {
    val imageLoader = Coil.imageLoader(view.context)
    // Loads url, not photoUrl, and crossfades into the view.
    val request = ImageRequest.Builder(view.context)
      .data(image.url)
      .target(view)
      .crossfade(true)
      .build()
    imageLoader.enqueue(request)
  }
}

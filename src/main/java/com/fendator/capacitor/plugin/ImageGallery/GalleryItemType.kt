package com.fendator.capacitor.plugin.ImageGallery

enum class GalleryItemType(val value: String) {
  IMAGE("image"),
  VIDEO("video");

  companion object {
    /**
     * Anything but "video" is read as an image.
     */
    fun fromString(value: String?): GalleryItemType = if (value == VIDEO.value) VIDEO else IMAGE
  }
}

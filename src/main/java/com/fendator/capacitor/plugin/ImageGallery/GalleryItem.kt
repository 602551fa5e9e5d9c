/*
 * Describes one gallery entry, either a photo or a video. It can be built from a JSON object or
 * restored from a Parcel, so it can be passed between Android components.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

data class GalleryItem(
  val url: String,
  val width: Int,
  val height: Int,
  val type: GalleryItemType,
  val thumbnailUrl: String
) : Parcelable {

  /**
   * For videos the thumbnail is used as the still image. For every other type the main url is
   * used.
   */
  val photoUrl = if (type == GalleryItemType.VIDEO) thumbnailUrl else url
  val isVideo = type == GalleryItemType.VIDEO

  /**
   * A missing url or thumbnailUrl becomes an empty string. A missing width, height or type throws
   * JSONException.
   */
  constructor(imageObject: JSONObject) : this(
    imageObject.optString("url"),
    imageObject.getInt("width"),
    imageObject.getInt("height"),
    GalleryItemType.fromString(imageObject.getString("type")),
    imageObject.optString("thumbnailUrl", "")
  )

  constructor(source: Parcel) : this(
    source.readString() ?: "",
    source.readInt(),
    source.readInt(),
    GalleryItemType.fromString(source.readString()),
    source.readString() ?: ""
  )

  /**
   * The fields are written in the same order the Parcel constructor reads them back. Changing one
   * order without the other corrupts the items.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
    writeString(url)
    writeInt(width)
    writeInt(height)
    writeString(type.value)
    writeString(thumbnailUrl)
  }

  override fun describeContents() = 0

  companion object CREATOR : Parcelable.Creator<GalleryItem> {
    override fun createFromParcel(parcel: Parcel): GalleryItem = GalleryItem(parcel)

    override fun newArray(size: Int): Array<GalleryItem?> = arrayOfNulls(size)
  }
}

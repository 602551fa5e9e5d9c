/*
 * Builds the gallery screen in code from its intent extras: a bar of TextViews for back, title and
 * layout switch, then one GridView whose adapter loads each item's photoUrl with Coil into cropped
 * cells. The grid and the list are the same GridView; setListLayout only changes its column count
 * and the switch label, and listLayout holds the current choice so the switch can flip it.
 * Thumbnail taps and a non-negative displayIndex both go through showViewer.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.load
import com.fendator.capacitor.R
import com.stfalcon.imageviewer.StfalconImageViewer

/**
 * The gallery screen: a bar on backgroundColor, then the items' thumbnails as a grid or a list.
 * Tapping one opens the same viewer as the inline gallery.
 */
class ImageGalleryActivity : Activity() {
  private lateinit var items: Array<GalleryItem>
  private lateinit var grid: GridView
  private lateinit var layoutSwitch: TextView
  private var listLayout = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The items are required: a missing galleryItems extra throws on the !!, and each Parcelable
    // is cast back to GalleryItem.
    items = intent.getParcelableArrayExtra("galleryItems")!!.map { it as GalleryItem }.toTypedArray()
    val textColor = intent.getIntExtra("textColor", Color.WHITE)
    // 120dp in pixels. At density 2.0 that is 240 px, used as the column width and as each cell's
    // height.
    val cellSize = (120 * resources.displayMetrics.density).toInt()

    val bar = LinearLayout(this)
    if (intent.getBooleanExtra("showBackButton", true)) {
      bar.addView(barText("Back", textColor).apply { setOnClickListener { finish() } })
    }
    bar.addView(barText(intent.getStringExtra("title"), textColor), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    // Created even when allowGalleryLayoutChange is false and it is never added, because
    // setListLayout writes its label either way.
    layoutSwitch = barText("", textColor).apply { setOnClickListener { setListLayout(!listLayout) } }
    if (intent.getBooleanExtra("allowGalleryLayoutChange", true)) {
      bar.addView(layoutSwitch)
    }

    grid = GridView(this).apply {
      columnWidth = cellSize
      stretchMode = GridView.STRETCH_COLUMN_WIDTH
      adapter = object : BaseAdapter() {
        override fun getCount() = items.size

        override fun getItem(position: Int) = items[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
          // A recycled cell is reused as it is; only new cells get the crop scale and the
          // full-width, cellSize-high layout params.
          val view = convertView as ImageView? ?: ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize)
          }
          view.load(items[position].photoUrl)
          return view
        }
      }
      setOnItemClickListener { _, _, position, _ -> showViewer(position) }
    }
    // Anything but "list", including a missing extra or "auto", starts as the multi-column grid.
    setListLayout(intent.getStringExtra("galleryLayout") == "list")

    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      // A missing backgroundColor falls back to blue; a string Color.parseColor cannot read throws
      // IllegalArgumentException and the screen fails to start.
      setBackgroundColor(Color.parseColor(intent.getStringExtra("backgroundColor") ?: "#0000FF"))
      addView(bar)
      addView(grid)
    })

    // -1 marks a missing index: the grid alone is shown.
    val displayIndex = intent.getIntExtra("displayIndex", -1)
    if (displayIndex >= 0) {
      showViewer(displayIndex)
    }
  }

  private fun barText(text: String?, color: Int) = TextView(this).apply {
    this.text = text
    setTextColor(color)
    textSize = 18f
    setPadding(24, 24, 24, 24)
  }

  private fun setListLayout(list: Boolean) {
    listLayout = list
    grid.numColumns = if (list) 1 else GridView.AUTO_FIT
    layoutSwitch.text = if (list) "Grid" else "List"
  }

  /**
   * The viewer loads each item's url, not the photoUrl shown in the grid, with a crossfade;
   * GalleryViewHolder wraps each page's ImageView.
   */
  private fun showViewer(position: Int) {
    StfalconImageViewer.Builder<GalleryItem>(
      this,
      items,
      { imageView, item -> imageView.load(item.url) { crossfade(true) } },
      { imageView -> GalleryViewHolder.buildViewHolder(imageView) },
    )
      .withStartPosition(position)
      .withImagesMargin(R.dimen.image_card_padding)
      .show()
  }
}

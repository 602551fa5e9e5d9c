/*
 * Starts the Capacitor bridge activity with FendatorImageGallery registered before super.onCreate,
 * so the bridge already holds the plugin.
 */
package com.fendator.capacitor

import android.os.Bundle
import com.fendator.capacitor.plugin.ImageGallery.FendatorImageGallery
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    registerPlugin(FendatorImageGallery::class.java)
    super.onCreate(savedInstanceState)
  }
}

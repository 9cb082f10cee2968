package android.app.wallpaper

import android.graphics.Rect
import android.util.SparseArray

/**
 * Test-only stand-in for an API 36 class. Robolectric 4.18.1's ShadowWallpaperManager names it in
 * its fields and methods, so on SDK 35 (whose android-all lacks it) every use of WallpaperManager
 * fails with NoClassDefFoundError. Robolectric's sandbox loads this class from the test class path.
 */
class WallpaperDescription {
    fun getCropHints(): SparseArray<Rect> = SparseArray()
}

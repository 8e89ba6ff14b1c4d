// For the host: Robolectric 4.18.1's wallpaper shadow names this class of Android 16, which the
// SDK 35 it runs on lacks, so getWallpaper() would fail without it.
package android.app.wallpaper;

public final class WallpaperDescription {
}

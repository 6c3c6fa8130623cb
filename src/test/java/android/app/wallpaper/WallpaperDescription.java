package android.app.wallpaper;

/**
 * Robolectric's wallpaper shadow names this API 36 type in its signatures, which the SDK 35 android-all
 * lacks, so WallpaperManager could not load under Robolectric; the name alone is needed, never used.
 */
public final class WallpaperDescription {
}

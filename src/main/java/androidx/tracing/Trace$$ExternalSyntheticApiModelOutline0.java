/*
 * Static one-line helpers that build platform objects (a surface transaction, a named surface sync
 * group, a delegate-last class loader), set color-space and config fields on bitmap decode
 * options, and hand gesture exclusion rectangles to a time bar; none keeps state, so calls may
 * come in any order.
 */
package androidx.tracing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import dalvik.system.DelegateLastClassLoader;

import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static SurfaceControl.Transaction createSurfaceControlTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static void doNothing() {
    }

    public static SurfaceSyncGroup createSurfaceSyncGroup(String str) {
        return new SurfaceSyncGroup(str);
    }

    /**
     * The string is the loader's own class path, which it searches before consulting the given
     * parent loader.
     */
    public static DelegateLastClassLoader createDelegateLastClassLoader(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    /**
     * The decoder normally fills the out fields, so setting them here overwrites whatever the
     * options object held.
     */
    public static void setOutColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }

    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    /**
     * Unlike the out fields, the decoder reads this value as the requested target color space.
     */
    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * The raw list passes through unchanged; its entries are expected to be Rect objects.
     */
    public static void setGestureExclusionRects(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }
}

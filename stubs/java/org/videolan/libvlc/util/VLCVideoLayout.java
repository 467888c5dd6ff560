/*
 * STAND-IN, not libVLC: libVLC's native library cannot load on the JVM (its loader calls
 * System.exit), so for tests and local runs this plain class takes the place of the real one. It is
 * compiled into the test classes (stubs/java is a test source root), ahead of the real libvlc-all on
 * the test and run class path; the app itself compiles against the real jar. It holds only what
 * LanvevioVlcPlugin calls, with the real signatures. See MediaPlayer for how it "plays".
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

/** An empty frame where the picture would be. */
public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) { super(context); }
}

/*
 * STAND-IN, not libVLC: libVLC's native library cannot load on the JVM (its loader calls
 * System.exit), so for tests and local runs this plain class takes the place of the real one. It is
 * compiled into the test classes (stubs/java is a test source root), ahead of the real libvlc-all on
 * the test and run class path; the app itself compiles against the real jar. It holds only what
 * LanvevioVlcPlugin calls, with the real signatures. See MediaPlayer for how it "plays".
 */
package org.videolan.libvlc.interfaces;

/** An event: its type and the float argument (the buffering percentage). */
public abstract class AbstractVLCEvent {
    public final int type;
    protected final float argf1;

    public AbstractVLCEvent(int type) { this(type, 0f); }

    public AbstractVLCEvent(int type, float f) {
        this.type = type;
        argf1 = f;
    }

    public interface Listener<T extends AbstractVLCEvent> {
        void onEvent(T event);
    }
}

/*
 * STAND-IN, not libVLC: libVLC's native library cannot load on the JVM (its loader calls
 * System.exit), so for tests and local runs this plain class takes the place of the real one. It is
 * compiled into the test classes (stubs/java is a test source root), ahead of the real libvlc-all on
 * the test and run class path; the app itself compiles against the real jar. It holds only what
 * LanvevioVlcPlugin calls, with the real signatures. See MediaPlayer for how it "plays".
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * "Plays" by reporting what a player would, on the app's main Looper: play() reports Buffering 0,
 * fetches the media on a background thread (Media.open), then reports Buffering 100 and Playing,
 * or EncounteredError when the server does not serve it; EndReached once the time reaches the
 * length. Time runs on SystemClock.uptimeMillis (times the rate) while playing; setTime seeks;
 * pause() reports Paused. There is no picture, sound or track (the track lists are null).
 */
public class MediaPlayer {

    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL, SURFACE_16_9, SURFACE_4_3, SURFACE_ORIGINAL }

    /** The event types have libVLC's values (the plugin is compiled with them). */
    public static class Event extends AbstractVLCEvent {
        public static final int Buffering = 259, Playing = 260, Paused = 261, EndReached = 265, EncounteredError = 266;

        protected Event(int type) { super(type); }

        protected Event(int type, float f) { super(type, f); }

        public float getBuffering() { return argf1; }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {}

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private boolean opened, playing;
    private long length, base, since;  // time = base + (uptime - since) * rate while playing
    private float rate = 1f;
    private long spuDelay;
    private int gen;  // bumped by setMedia/stop: a fetch that answers later is dropped
    private final Runnable end = () -> {
        synchronized (this) {
            base = length;
            playing = false;
            fire(new Event(Event.EndReached));
        }
    };

    public MediaPlayer(ILibVLC lib) {}

    public void attachViews(VLCVideoLayout layout, DisplayManager dm, boolean subtitles, boolean textureView) {}

    public void detachViews() {}

    public synchronized void setEventListener(EventListener l) { listener = l; }

    public synchronized void setMedia(IMedia m) {
        stop();
        media = (Media) m;
        length = 0;
    }

    public synchronized void play() {
        if (playing || media == null) return;
        if (opened) {
            start();
            return;
        }
        final int g = ++gen;
        final Media m = media;
        fire(new Event(Event.Buffering, 0f));
        new Thread(() -> {
            long len = m.open();
            ui.post(() -> opened(g, len));
        }, "vlc-stand-in").start();
    }

    public synchronized void pause() {
        if (!playing) return;
        base = getTime();
        playing = false;
        ui.removeCallbacks(end);
        fire(new Event(Event.Paused));
    }

    public synchronized void stop() {
        gen++;
        opened = playing = false;
        base = 0;
        ui.removeCallbacks(end);
    }

    public synchronized void release() {
        stop();
        listener = null;
    }

    public synchronized boolean isPlaying() { return playing; }

    public synchronized boolean isSeekable() { return opened && length > 0; }

    public synchronized long getLength() { return length; }

    public synchronized long getTime() {
        if (!playing) return base;
        long t = base + (long) ((SystemClock.uptimeMillis() - since) * rate);
        return length > 0 ? Math.min(t, length) : t;
    }

    public synchronized long setTime(long time) {
        base = Math.max(0, length > 0 ? Math.min(time, length) : time);
        since = SystemClock.uptimeMillis();
        if (playing) schedule();
        return base;
    }

    public synchronized void setRate(float r) {
        base = getTime();
        since = SystemClock.uptimeMillis();
        rate = r;
        if (playing) schedule();
    }

    public void setVideoScale(ScaleType type) {}

    public TrackDescription[] getAudioTracks() { return null; }

    public int getAudioTrack() { return -1; }

    public boolean setAudioTrack(int id) { return false; }

    public TrackDescription[] getSpuTracks() { return null; }

    public int getSpuTrack() { return -1; }

    public boolean setSpuTrack(int id) { return false; }

    public synchronized long getSpuDelay() { return spuDelay; }

    public synchronized boolean setSpuDelay(long d) {
        spuDelay = d;
        return true;
    }

    private synchronized void opened(int g, long len) {
        if (g != gen) return;
        if (len < 0) {
            fire(new Event(Event.EncounteredError));
            return;
        }
        opened = true;
        length = len;
        fire(new Event(Event.Buffering, 100f));
        start();
    }

    private void start() {
        since = SystemClock.uptimeMillis();
        playing = true;
        fire(new Event(Event.Playing));
        schedule();
    }

    /** EndReached when the time reaches the length (none while the length is unknown). */
    private void schedule() {
        ui.removeCallbacks(end);
        if (length > 0) ui.postDelayed(end, (long) ((length - getTime()) / rate));
    }

    private void fire(Event e) {
        ui.post(() -> {
            EventListener l;
            synchronized (this) { l = listener; }
            if (l != null) l.onEvent(e);
        });
    }
}

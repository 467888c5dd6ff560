/*
 * STAND-IN, not libVLC: libVLC's native library cannot load on the JVM (its loader calls
 * System.exit), so for tests and local runs this plain class takes the place of the real one. It is
 * compiled into the test classes (stubs/java is a test source root), ahead of the real libvlc-all on
 * the test and run class path; the app itself compiles against the real jar. It holds only what
 * LanvevioVlcPlugin calls, with the real signatures. See MediaPlayer for how it "plays".
 */
package org.videolan.libvlc.interfaces;

/** Type only: what Media and MediaPlayer are made from. */
public interface ILibVLC {}

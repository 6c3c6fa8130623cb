/*
 * Supplies a new AudioTrack.Builder on each call from one static factory method.
 */
package org.webrtc.audio;

import android.media.AudioTrack;

/** Creates AudioTrack builders. */
public abstract class x_2 {
  public static AudioTrack.Builder a() {
    return new AudioTrack.Builder();
  }
}

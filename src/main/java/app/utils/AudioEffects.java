package app.utils;

import android.content.Context;
import android.media.AudioManager;

public final class AudioEffects {

  /**
   * Use to get the min/max strength
   * 
   */
  public static final class Virtualizer {
    private Virtualizer() {}

    public static final int MAX_STRENGTH = 1000;

    public static final int MIN_STRENGTH = 0;
  }

  /**
   * Use to get the min/max strength
   * 
   */
  public static final class BassBoost {
    private BassBoost() {}

    public static final int MAX_STRENGTH = 1000;

    public static final int MIN_STRENGTH = 0;
  }

  /**
   * Sets the volume of the given stream type to its maximum.
   * 
   */
  public static void setMaxVolume(final Context context, final int streamType) {
    Run.run(() -> {
      AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      // Flags 0 means no UI and no sound when the volume changes.
      audioManager.setStreamVolume(streamType, audioManager.getStreamMaxVolume(streamType), 0);
    });
  }

  private AudioEffects() {}

}

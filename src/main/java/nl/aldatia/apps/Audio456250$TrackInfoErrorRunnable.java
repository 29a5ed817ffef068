package nl.aldatia.apps;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failed track-info lookup with a long toast.
 */
final class Audio456250$TrackInfoErrorRunnable implements Runnable {
    
    private final Audio456250 audio;
    
    Audio456250$TrackInfoErrorRunnable(final Audio456250 audio) {
      this.audio = audio;
    }
    
    @Override  // Runnable
    public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio,
                     R.string.unable_to_get_track_info,
                     Toast.LENGTH_LONG).show();
    }
    
  }

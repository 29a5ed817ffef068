package nl.aldatia.apps;

/**
 * Shows the track-info dialog with only the item's title and description. The other fields stay
 * empty.
 */
final class Audio456252$ShowTrackInfoRunnable implements Runnable {
    
    private final Audio456252 audio;
    private final AudioItem item;
    
    Audio456252$ShowTrackInfoRunnable(final Audio456252 audio,
                                      final AudioItem item) {
      this.audio = audio;
      this.item = item;
    }
    
    @Override  // Runnable
    public final void run() {
      audio.removeDialog(3);
      Audio456252.clearTrackInfo(audio);
      // Unlike the callback, this prepares the dialog before assigning the fields.
      Audio456252.prepareTrackInfoDialog(audio);

      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;

      Audio456252.refreshTrackInfoFields(audio);

      audio.showingTrackInfo = true;
      audio.showDialog(2);
    }
  }

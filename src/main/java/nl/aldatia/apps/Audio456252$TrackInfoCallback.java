package nl.aldatia.apps;

/**
 * Fills the activity's track-info fields from a lookup result and shows dialog 2. A null result
 * leaves artist, album and year empty.
 */
final class Audio456252$TrackInfoCallback implements TrackInfoListener {
    
    private final Audio456252 audio;
    private final AudioItem item;
    
    Audio456252$TrackInfoCallback(final Audio456252 audio,
                                  final AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    @Override  // TrackInfoListener
    public final void onTrackInfo(final TrackInfo trackInfo) {
      audio.removeDialog(3);
      // Old values are cleared first, so nothing from a previous item survives.
      Audio456252.clearTrackInfo(audio);
      
      audio.trackInfoTitle = item.title;
      if (trackInfo != null) {
        audio.trackInfoArtist = trackInfo.artist;
        audio.trackInfoAlbum = trackInfo.album;
        audio.trackInfoYear = trackInfo.year;
      } else {        // None available.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      
      // Refresh only after every field, including the empty fallbacks, has been assigned.
      Audio456252.refreshTrackInfoFields(audio);
      
      audio.showingTrackInfo = true;
      Audio456252.prepareTrackInfoDialog(audio);
      audio.showDialog(2);
    }
    
  }

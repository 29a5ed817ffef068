package nl.aldatia.apps;

/**
 * Receives the result of the Shoutcast info lookup started for an item.
 */
final class Audio456252$LiveStreamCallback implements ShoutcastInfoFetcher.Callback {
  
  private final Audio456252 audio;
  private final AudioItem item;
  
  Audio456252$LiveStreamCallback(final Audio456252 audio,
                                 final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(final String string,
                            final int errorCode) {
    // Only these two error codes keep the failing string.
    if (errorCode != -3 && errorCode != -1) {
      return;
    }
    // The failing string replaces any earlier one stored on the activity; every other error code
    // leaves it unchanged.
    audio.lastBadHtml = string;
  }

  @Override
  public final void onInfoLoaded(final ShoutcastInfo info) {
    // The loaded info is passed on with the item it was requested for.
    audio.showTrackInfo(item, info);
  }

}

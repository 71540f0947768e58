package com.zenbevex.family;

/**
 * Bridges the track request results to the player for one audio item.
 */
final class TrackResultCallback implements ShoutcastInfoTask.Listener {
    final Audioplayer_1602310680_79f05ab55c player;
    final AudioItem item;

    TrackResultCallback(Audioplayer_1602310680_79f05ab55c audioplayer, AudioItem audioitem) {
      player = audioplayer;
      item = audioitem;
  }

  @Override
  public final void onTrackResult(ShoutcastInfo shoutcastinfo) {
      player.showTrackInfo(item, shoutcastinfo);
  }

  @Override
  public final void onTrackError(String s, int i) {
      // Only codes -3 and -1 keep the returned text in lastBadHtml; other codes are ignored.
      switch (i) {
          case -3:
          case -1:
              player.lastBadHtml = s;
              break;
      }
  }
}

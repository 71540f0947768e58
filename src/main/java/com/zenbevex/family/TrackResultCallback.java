/*
 * ShoutcastInfoTask listener tied to one AudioItem. A result is handed to the player's
 * showTrackInfo together with that item, and some errors record the failing URI on the player.
 */
package com.zenbevex.family;

final class TrackResultCallback implements ShoutcastInfoTask.Listener {
    final Audioplayer_1602310680_79f05ab55c player;
    final AudioItem item;

    TrackResultCallback(Audioplayer_1602310680_79f05ab55c audioplayer, AudioItem audioitem) {
      player = audioplayer;
      item = audioitem;
  }

  @Override
  public final void onTrackResult(ShoutcastInfo shoutcastinfo) {
      // The item comes from the constructor, since the result itself carries only Shoutcast data.
      player.showTrackInfo(item, shoutcastinfo);
  }

  @Override
  public final void onTrackError(String uri, int error) {
      // Only these two codes keep the stream's URI in lastBadHtml; other codes are ignored.
      switch (error) {
          case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
          case ShoutcastInfoTask.ERROR_UNREADABLE:
              player.lastBadHtml = uri;
              break;
      }
  }
}

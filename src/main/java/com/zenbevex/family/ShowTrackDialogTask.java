/*
 * Runnable that fills the player's track-info fields from an AudioItem alone, then refreshes the
 * views and shows dialog 2.
 */
package com.zenbevex.family;

final class ShowTrackDialogTask implements Runnable {
    final Audioplayer_1602310680_79f05ab55c player;
    final AudioItem item;

    ShowTrackDialogTask(Audioplayer_1602310680_79f05ab55c audioplayer, AudioItem audioitem) {
      player = audioplayer;
      item = audioitem;
  }

  @Override
  public final void run() {
      player.removeDialog(3);
      player.dismissTrackInfoLoading();
      player.prepareTrackInfoDialog();
      player.trackInfoTitle = item.title;
      // Artist, album, year and shoutcast text are blanked so values from an earlier track do not
      // show.
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoYear = "";
      player.trackInfoShoutcast = "";
      player.trackInfoDescription = item.description;
      player.refreshTrackInfoViews();
      player.showingTrackInfo = true;
      player.showDialog(2);
  }
}

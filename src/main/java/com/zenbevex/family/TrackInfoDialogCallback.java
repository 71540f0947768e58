/*
 * Listener for a finished TrackInfo lookup. It fills the player's track-info fields, taking title
 * and description from the AudioItem and artist, album and year from the result, then refreshes
 * the views and shows dialog 2.
 */
package com.zenbevex.family;

final class TrackInfoDialogCallback implements TrackInfoListener {
    final Audioplayer_1602310680_79f05ab55c player;
    final AudioItem item;

    TrackInfoDialogCallback(Audioplayer_1602310680_79f05ab55c audioplayer, AudioItem audioitem) {
      player = audioplayer;
      item = audioitem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackinfo) {
      player.removeDialog(3);
      player.dismissTrackInfoLoading();
      player.trackInfoTitle = item.title;
      // A null result still shows the dialog, with artist, album and year blanked.
      if(trackinfo != null) {
          player.trackInfoArtist = trackinfo.artist;
          player.trackInfoAlbum = trackinfo.album;
          player.trackInfoYear = trackinfo.year;
      } else {
          player.trackInfoArtist = "";
          player.trackInfoAlbum = "";
          player.trackInfoYear = "";
      }
      player.trackInfoShoutcast = "";
      player.trackInfoDescription = item.description;
      player.refreshTrackInfoViews();
      player.showingTrackInfo = true;
      player.prepareTrackInfoDialog();
      player.showDialog(2);
  }
}

/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.zenbevex.family;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1602310680_79f05ab55c player;

    TrackInfoErrorTask(Audioplayer_1602310680_79f05ab55c audioplayer) {
      player = audioplayer;
  }

  @Override
  public final void run() {
      player.removeDialog(3);
      Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

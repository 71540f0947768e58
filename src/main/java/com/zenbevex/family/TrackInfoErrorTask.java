package com.zenbevex.family;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1602310680_79f05ab55c player;

    TrackInfoErrorTask(Audioplayer_1602310680_79f05ab55c audioplayer) {
      player = audioplayer;
  }

  @Override
  public final void run() {
      player.removeDialog(3);
      // 1 is the value of Toast.LENGTH_LONG.
      Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
  }
}

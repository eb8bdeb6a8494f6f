package com.garsatix.kshslwdjrmx;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info could not be obtained.
 */
final class Audioplayer_1586280848_fe6ffa8610$19
  implements Runnable
{
  final Audioplayer_1586280848_fe6ffa8610 this$0;

  Audioplayer_1586280848_fe6ffa8610$19(Audioplayer_1586280848_fe6ffa8610 paramAudioplayer_1586280848_fe6ffa8610)
  {
    this$0 = paramAudioplayer_1586280848_fe6ffa8610;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1586280848_fe6ffa8610 localAudioplayer_1586280848_fe6ffa8610 = this.this$0;
    int i = R.string.unable_to_get_track_info;
    Toast.makeText(localAudioplayer_1586280848_fe6ffa8610, i, Toast.LENGTH_LONG).show();
  }
}

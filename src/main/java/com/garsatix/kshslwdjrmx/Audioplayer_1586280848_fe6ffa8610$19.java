/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.garsatix.kshslwdjrmx;

import android.widget.Toast;

final class Audioplayer_1586280848_fe6ffa8610$19
  implements Runnable
{
  final Audioplayer_1586280848_fe6ffa8610 activity;

  Audioplayer_1586280848_fe6ffa8610$19(Audioplayer_1586280848_fe6ffa8610 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

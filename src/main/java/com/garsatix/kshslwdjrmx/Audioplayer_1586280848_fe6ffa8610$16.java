/*
 * Load callback for one audio item. On success it passes the activity, the item and the result to
 * urlLoaded. On error it keeps the message as the activity's statusMessage, but only for codes -3
 * and -1.
 */
package com.garsatix.kshslwdjrmx;

final class Audioplayer_1586280848_fe6ffa8610$16 implements Loader.LoadListener
{
  final Audioplayer_1586280848_fe6ffa8610 activity;
  final AudioItem item;

  Audioplayer_1586280848_fe6ffa8610$16(Audioplayer_1586280848_fe6ffa8610 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    Audioplayer_1600176705_942a27bc63.urlLoaded(this.activity, this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
    {
      this.activity.statusMessage = message;
    }
  }
}

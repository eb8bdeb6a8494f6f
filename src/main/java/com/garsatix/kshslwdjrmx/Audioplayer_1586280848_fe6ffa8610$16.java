package com.garsatix.kshslwdjrmx;

/**
 * Forwards the fetch result for the captured item to the outer activity.
 */
final class Audioplayer_1586280848_fe6ffa8610$16 implements Loader.LoadListener
{
  final Audioplayer_1586280848_fe6ffa8610 this$0;
  final AudioItem val$a;

  Audioplayer_1586280848_fe6ffa8610$16(Audioplayer_1586280848_fe6ffa8610 paramAudioplayer_1586280848_fe6ffa8610, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer_1586280848_fe6ffa8610;
    val$a = paramAudioItem;
  }

  @Override
  public final void onLoaded(LoadResult paramLoadResult)
  {
    Audioplayer_1600176705_942a27bc63.urlLoaded(this.this$0, this.val$a, paramLoadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only message codes -3 and -1 update statusMessage; other codes are dropped.
    if ((paramInt == -3) || (paramInt == -1))
    {
      this.this$0.statusMessage = paramString;
    }
  }
}

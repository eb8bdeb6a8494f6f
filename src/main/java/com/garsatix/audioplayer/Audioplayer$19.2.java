package com.garsatix.audioplayer;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
      final Audioplayer activity;
      Audioplayer$19(Audioplayer activity) {
        this.activity = activity;
      }
      @Override
      public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
      }
    }

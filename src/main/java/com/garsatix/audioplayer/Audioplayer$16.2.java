package com.garsatix.audioplayer;

// Receives the result of loading a selected item.
    final class Audioplayer$16 implements MediaController.LoadListener {
      final Audioplayer activity;
      final AudioItem item;
      Audioplayer$16(Audioplayer activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
      }
      @Override
      public final void onLoaded(LoadedTrack loadedTrack) {
        Audioplayer.onTrackLoaded(activity, item, loadedTrack);
      }

      @Override
      public final void onFailure(String description, int exceptionType) {
        // Only exception types -3 and -1 keep their description on the activity; all other
        // failures are dropped here.
        if ((exceptionType == -3) ||
            (exceptionType == -1)) {
          activity.loadErrorDescription = description;
        }
      }
    }

package com.garsatix.audioplayer;

final class Audioplayer$18 implements Runnable {
      final Audioplayer activity;
      final AudioItem item;
      Audioplayer$18(Audioplayer activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
      }
      @Override
      public final void run() {
        activity.removeDialog(3);
        Audioplayer.stopLoadingTrackInfo(activity);
        Audioplayer.refreshPlayerState(activity);

        activity.aboutTitle = item.title;
        activity.aboutArtist = "";
        activity.aboutAlbum = "";
        activity.aboutGenre = "";
        activity.aboutComment = "";
        activity.aboutDescription = item.description;
        Audioplayer.updateAboutTrack(activity);
        activity.aboutTrackLoaded = true;

        activity.showDialog(2);
      }
    }

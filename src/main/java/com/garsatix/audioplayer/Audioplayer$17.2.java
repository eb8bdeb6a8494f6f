package com.garsatix.audioplayer;

final class Audioplayer$17 implements TrackInfoListener {
      final Audioplayer activity;
      final AudioItem item;
      Audioplayer$17(Audioplayer activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
      }
      @Override
      public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before the loading state stops, and dialog 2 is shown last, once
        // every about field is filled.
        activity.removeDialog(3);
        Audioplayer.stopLoadingTrackInfo(activity);

        activity.aboutTitle = item.title;
        if (null != trackInfo) {
          activity.aboutArtist = trackInfo.artist;
          activity.aboutAlbum = trackInfo.album;
          activity.aboutGenre = trackInfo.genre;
        } else {
          activity.aboutArtist = "";
          activity.aboutAlbum = "";
          activity.aboutGenre = "";
        }
        activity.aboutComment = "";
        activity.aboutDescription = item.description;
        Audioplayer.updateAboutTrack(activity);
        // Set before refreshPlayerState so the refresh already sees the track info as loaded.
        activity.aboutTrackLoaded = true;
        Audioplayer.refreshPlayerState(activity);

        activity.showDialog(2);
      }
    }

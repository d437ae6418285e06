package com.cydalin.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.List;

/**
 * Plays the workout's music, track after track of its playlist, and the voice-over cues over it
 */
public final class MediaPlayerService {
    private static MediaPlayerService instance;

    private final Context context;
    private final List<String> playlist;
    private int index;
    private MediaPlayer music;

    private MediaPlayerService(Context context, List<String> playlist, int startIndex) {
        this.context = context;
        this.playlist = playlist;
        this.index = startIndex;
    }

    /**
     * Set up the service for a screen, ending the music that an earlier one left
     *
     * @param playlist   the URIs of the music, or null for none
     * @param startIndex the track to start with
     */
    public static synchronized MediaPlayerService getInstance(Context context, List<String> playlist, int startIndex) {
        stop();
        instance = new MediaPlayerService(context.getApplicationContext(), playlist, startIndex);
        return instance;
    }

    public static synchronized void start() {
        if (instance != null && instance.music == null) {
            instance.playTrack();
        }
    }

    public static synchronized void pause() {
        if (instance != null && instance.music != null && instance.music.isPlaying()) {
            instance.music.pause();
        }
    }

    public static synchronized void resume() {
        if (instance != null && instance.music != null) {
            instance.music.start();
        }
    }

    public static synchronized void stop() {
        if (instance != null && instance.music != null) {
            instance.music.release();
            instance.music = null;
        }
    }

    /**
     * Play a sound once, over the music
     *
     * @param resId the raw resource of the sound
     */
    public static synchronized void playOverlay(int resId) {
        MediaPlayer overlay = instance == null ? null : MediaPlayer.create(instance.context, resId);
        if (overlay != null) {
            overlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            overlay.start();
        }
    }

    private void playTrack() {
        if (playlist == null || playlist.isEmpty()) {
            return;
        }
        music = new MediaPlayer();
        try {
            music.setDataSource(context, Uri.parse(playlist.get(index % playlist.size())));
            music.prepare();
        } catch (IOException e) {
            music.release();
            music = null;
            return;
        }
        music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                synchronized (MediaPlayerService.class) {
                    if (player == music) {
                        player.release();
                        index++;
                        playTrack();
                    }
                }
            }
        });
        music.start();
    }
}

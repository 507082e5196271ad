/*
 * Stand-in for LibVLC's MediaPlayer (a renderer, whose native libraries no JVM here can load). It
 * keeps the views, the listener, the media and the volume, and decodes nothing: play()
 * reports Opening, then Playing once a TCP connection to the media URI's host and port (554 when
 * none) opens, else EncounteredError, to the event listener on the main thread.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import java.net.InetSocketAddress;
import java.net.Socket;

public class MediaPlayer {

    public static class Event {
        public static final int Opening = 0x104;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x105;
        public static final int EncounteredError = 0x10a;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    final LibVLC libVLC;
    final VLCVout vout = new VLCVout();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    Media media;
    EventListener listener;
    volatile boolean playing;
    int volume = 100;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void play() {
        playing = true;
        post(Event.Opening);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int port = media.uri.getPort() == -1 ? 554 : media.uri.getPort();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(media.uri.getHost(), port), 5000);
                    post(Event.Playing);
                } catch (Exception e) {
                    post(Event.EncounteredError);
                }
            }
        }).start();
    }

    private void post(final int type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Events queued after stop() or release() are dropped; LibVLC sends a Stopped
                // event instead.
                if (playing && listener != null) {
                    listener.onEvent(new Event(type));
                }
            }
        });
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
    }

    public int setVolume(int volume) {
        this.volume = volume;
        // Always 0 here; LibVLC returns -1 when the volume cannot be set.
        return 0;
    }

    /**
     * Ignored, as is setScale.
     */
    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        // Always null, whereas LibVLC returns the playing video track.
        return null;
    }

    static class VLCVout implements IVLCVout {
        View videoView;
        SurfaceView subtitlesView;
        OnNewVideoLayoutListener layoutListener;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            videoView = videoSurfaceView;
        }

        @Override
        public void setVideoView(TextureView videoTextureView) {
            videoView = videoTextureView;
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
            subtitlesView = subtitlesSurfaceView;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            // The listener is kept but never called; LibVLC calls it when the video layout
            // changes.
            layoutListener = onNewVideoLayoutListener;
        }

        @Override
        public void detachViews() {
            layoutListener = null;
        }

        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}

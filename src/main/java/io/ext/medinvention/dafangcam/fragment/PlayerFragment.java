/*
 * Plays one camera's stream in a LibVLC video surface and turns swipes on that surface into camera
 * move commands. onAttach takes the first of the "cam0"…"cam3" intent extras and removes it from
 * the shared activity intent. onCreate loads the matching Cam and builds the LibVLC instance and
 * player, and onStart binds the surface, starts muted playback and listens for layout changes.
 * Both new video geometry (onNewVideoLayout) and frame bound changes feed updateVideoSurfaces,
 * which fits the video into half the window. onStop detaches the views and onDestroy releases the
 * native objects, so a restart rebuilds the media in onStart.
 */
package io.ext.medinvention.dafangcam.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.ext.medinvention.dafangcam.R;
import io.ext.medinvention.dafangcam.command.Command;
import io.ext.medinvention.dafangcam.command.EventCommand;
import io.ext.medinvention.dafangcam.command.Move;
import io.ext.medinvention.dafangcam.data.Cam;
import io.ext.medinvention.dafangcam.data.DataSourceManager;
import io.ext.medinvention.dafangcam.listener.OnSwipeTouchListener;
import io.ext.medinvention.dafangcam.runner.Runner;
import io.ext.medinvention.dafangcam.util.Logger;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Registered with the VLC output in onStart, so LibVLC reports each new decoded frame geometry
 * back to this fragment.
 */
public class PlayerFragment extends Fragment implements IVLCVout.OnNewVideoLayoutListener {

    private static final String TAG = "PlayerFragment";

    /**
     * Runs the resize on the looper of the thread that constructed the fragment, so layout
     * callbacks never resize the surface re-entrantly.
     */
    private final Handler mHandler = new Handler();
    private FrameLayout mVideoSurfaceFrame = null;
    private SurfaceView mVideoSurface = null;
    private View mVideoView = null;
    private TextView tagView = null;
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Geometry last reported by onNewVideoLayout; all stay zero until the first report, which
     * sends updateVideoSurfaces down its fill-parent branch.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    private int mVideoSarNum = 0;
    private int mVideoSarDen = 0;

    /**
     * Label such as "[Cam 2]" shown in the overlay and prefixed to every log line and toast; null
     * when no cam extra was present.
     */
    private String camTag;
    /**
     * Null when none of the four extras was found, in which case onCreate skips the database
     * lookup entirely.
     */
    private Long id = null;

    /** Camera according the given ID. */
    private Cam cam;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_view, container, false);
        mVideoSurfaceFrame = view.findViewById(R.id.fragment_video_surface_frame);
        // The stub is replaced by a SurfaceView, and mVideoView aliases it so the sizing code can
        // treat it as a plain View.
        final ViewStub stub = view.findViewById(R.id.fragment_surface_stub);
        mVideoSurface = (SurfaceView) stub.inflate();
        mVideoView = mVideoSurface;

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The extras are checked in order cam0 to cam3, and each hit is removed, so a later
        // fragment attached to the same activity picks up the next remaining one. Long.valueOf
        // throws NumberFormatException if an extra is not numeric.
        final Intent intent = getActivity().getIntent();
        if (intent.getStringExtra("cam0") != null) {
            this.id = Long.valueOf(intent.getStringExtra("cam0"));
            this.camTag = "[Cam 1]";
            intent.removeExtra("cam0");
        } else if (intent.getStringExtra("cam1") != null) {
            this.id = Long.valueOf(intent.getStringExtra("cam1"));
            intent.removeExtra("cam1");
            this.camTag = "[Cam 2]";
        } else if (intent.getStringExtra("cam2") != null) {
            this.id = Long.valueOf(intent.getStringExtra("cam2"));
            intent.removeExtra("cam2");
            this.camTag = "[Cam 3]";
        } else if (intent.getStringExtra("cam3") != null) {
            this.id = Long.valueOf(intent.getStringExtra("cam3"));
            intent.removeExtra("cam3");
            this.camTag = "[Cam 4]";
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager is opened only for this lookup and closed right after; cam stays null if id
        // is null or find returns nothing.
        final DataSourceManager manager = new DataSourceManager(getActivity());
        manager.open();
        if (id != null) {
            cam = manager.find(id);
        }
        manager.close();

        // Returning here leaves mLibVLC and mMediaPlayer null, which onStart, onStop and onDestroy
        // each check before touching the player.
        if (cam == null) {
            Logger.e(TAG, "Unable to play cam with Id " + id + " not found !");
            return;
        }

        final ArrayList<String> options = new ArrayList<>();
        options.add("--no-drop-late-frames");
        options.add("--no-skip-frames");

        // RTSP is forced over TCP, and HTTP sources reconnect after a drop.
        options.add("--rtsp-tcp");
        options.add("--audio-time-stretch");
        options.add("--http-reconnect");

        // Credentials go into the LibVLC options only when the cam both has them and is marked as
        // secured RTSP.
        if (cam.hasCredentials() && cam.isSecuredRTSP()) {
            options.add("--rtsp-user=" + cam.getUsername());
            options.add("--rtsp-pwd=" + cam.getPassword());
        }

        mLibVLC = new LibVLC(getActivity(), options);
        mMediaPlayer = new MediaPlayer(mLibVLC);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player and LibVLC are created together in onCreate, so checking the player alone
        // also covers mLibVLC.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mLibVLC.release();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The label is set before the player check, so it is shown even when no camera was loaded.
        tagView = mVideoSurfaceFrame.findViewById(R.id.tag_text);
        tagView.setText(camTag);

        // Called before the player check because bindControl does its own cam null check.
        bindControl();

        if (mMediaPlayer == null) {
            return;
        }
        final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        if (mVideoSurface != null) {
            vlcVout.setVideoView(mVideoSurface);
        }
        // Attaching with this as the listener is what makes onNewVideoLayout fire once the
        // stream's size is known.
        vlcVout.attachViews(this);

        final Media media = new Media(mLibVLC, Uri.parse(cam.getUri()));
        // The player holds its own reference to the media, so the local one is released at once.
        mMediaPlayer.setMedia(media);
        media.release();

        // Events are only logged, at error level; an EncounteredError does not stop or retry
        // playback.
        mMediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                if (event.type == MediaPlayer.Event.Opening) {
                    Logger.e(TAG, camTag + "Opening");
                }
                if (event.type == MediaPlayer.Event.Buffering) {
                    Logger.e(TAG, camTag + "Buffering");
                }
                if (event.type == MediaPlayer.Event.Playing) {
                    Logger.e(TAG, camTag + "Playing");
                }
                if (event.type == MediaPlayer.Event.EncounteredError) {
                    Logger.e(TAG, camTag + "Stream Error");
                }
            }
        });

        mMediaPlayer.play();

        mMediaPlayer.setVolume(0);

        // onStop nulls the listener, so each start builds a fresh one.
        if (mOnLayoutChangeListener == null) {
            mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                private final Runnable mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateVideoSurfaces();
                    }
                };

                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only real bound changes count. Removing any pending runnable before posting
                    // collapses a burst of changes into a single resize.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                }
            };
        }

        mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The listener is removed before the player stops, so no resize is posted against detached
        // views.
        if(mOnLayoutChangeListener != null) {
            mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            mOnLayoutChangeListener = null;
        }

        if (mMediaPlayer != null) {
            // Stopping and detaching here pairs with the attach and setMedia in onStart.
            mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().detachViews();
        }
    }


    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onNewVideoLayout(IVLCVout vlcVout,
                                 int width,
                                 int height,
                                 int visibleWidth,
                                 int visibleHeight,
                                 int sarNum,
                                 int sarDen) {

        // Stores the values that updateVideoSurfaces reads, then resizes at once.
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
        updateVideoSurfaces();
    }

    private void updateVideoSurfaces() {
        final int screenWidth = getActivity().getWindow().getDecorView().getWidth();
        final int screenHeight = getActivity().getWindow().getDecorView().getHeight();

        // The decor view is zero-sized before the first layout pass; skipping here leaves the
        // layout listener to retry later.
        if (screenWidth * screenHeight == 0) {
            Logger.e(TAG, "Invalid surface size");
            return;
        }

        // Each fragment gets half the window in each dimension, e.g. a 1080x1920 window gives
        // 540x960, which is also the window size passed to VLC.
        final int finalWidth = screenWidth/2;
        final int finalHeight = screenHeight/2;

        mMediaPlayer.getVLCVout().setWindowSize(finalWidth, finalHeight);
        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
        // With no video size yet, both views fill their parents, and VLC's forced aspect ratio and
        // scale are cleared.
        if (mVideoWidth * mVideoHeight == 0) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoView.setLayoutParams(lp);
            lp = mVideoSurfaceFrame.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurfaceFrame.setLayoutParams(lp);
            changeMediaPlayerLayout(finalWidth, finalHeight);
            return;
        }

        // If the previous pass left both dimensions at MATCH_PARENT, the forced aspect ratio and
        // scale are cleared before the explicit sizes below replace them.
        if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            mMediaPlayer.setAspectRatio(null);
            mMediaPlayer.setScale(0);
        }

        double displayWidth = finalWidth;
        double displayHeight = finalHeight;

        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Swaps the sides when their order disagrees with the orientation, e.g. 960x540 while in
        // portrait becomes 540x960.
        if ((finalWidth > finalHeight && isPortrait) || (finalWidth < finalHeight && !isPortrait)) {
            displayWidth = finalHeight;
            displayHeight = finalWidth;
        }

        // Applies the sample aspect ratio to the visible width, e.g. 640 wide with SAR 4/3 becomes
        // about 853.3.
        double videoWidth = (mVideoSarDen == mVideoSarNum) ?
                mVideoVisibleWidth : mVideoVisibleWidth * (double) mVideoSarNum / mVideoSarDen;
        double videoHeight = mVideoVisibleHeight;
        double videoAspectRatio = videoWidth / videoHeight;

        double displayAspectRatio = displayWidth / displayHeight;

        // Letterboxes the video into the display box. A 540x960 box (ratio 0.5625) with 1280x720
        // video (ratio 1.78) keeps width 540, and the height becomes 540 / 1.78 = 303.75.
        if (displayAspectRatio < videoAspectRatio)
            displayHeight = displayWidth / videoAspectRatio;
        else
            displayWidth = displayHeight * videoAspectRatio;

        // The surface is enlarged by the ratio of full to visible size, so hidden margins fall
        // outside the frame. Height 736 with 720 visible gives ceil(303.75 * 736 / 720) = 311.
        lp.width  = (int) Math.ceil(displayWidth * mVideoWidth / mVideoVisibleWidth);
        lp.height = (int) Math.ceil(displayHeight * mVideoHeight / mVideoVisibleHeight);
        mVideoView.setLayoutParams(lp);

        lp = mVideoSurfaceFrame.getLayoutParams();
        // The frame is floored to the visible size, 540x303 in the example, and clips the larger
        // surface.
        lp.width  = (int) Math.floor(displayWidth);
        lp.height = (int) Math.floor(displayHeight);
        mVideoSurfaceFrame.setLayoutParams(lp);

        mVideoView.invalidate();
    }

    /**
     * Resets VLC to automatic fitting: no forced aspect ratio, and scale 0 means best fit to the
     * window.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        mMediaPlayer.setAspectRatio(null);
        mMediaPlayer.setScale(0);

    }

    /**
     * Swipes are bound only when the cam has a non-empty control value; otherwise the surface gets
     * no touch listener.
     */
    private void bindControl() {
        if (this.cam == null) {
            return;
        }
        final String control = cam.getControl();
        if (control == null || TextUtils.isEmpty(control)) {
            return;
        }

        // Bind cam listener for control
        mVideoView.setOnTouchListener(new OnSwipeTouchListener(getActivity().getApplicationContext()) {
            // Each swipe maps to the opposite move direction (up to DOWN, right to LEFT, left to
            // RIGHT, down to UP), and the toast names the direction actually sent.
            public void onSwipeTop(MotionEvent e, MotionEvent e1) {
                final Toast toast = Toast.makeText(getActivity().getApplicationContext(), camTag + "Move to Bottom", Toast.LENGTH_SHORT);
                toast.show();
                Runner.execute(new Move(cam, Command.MoveDirection.DOWN), new EventCommand() {
                    @Override
                    public void onBeforeSend() {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSuccess(String responseString) {
                    }

                    @Override
                    public void onError(int errorCode) {
                        // Only failures are acted on: the same toast is reused to show the
                        // translated error code.
                        toast.setText(camTag + Runner.errorCodeTranslate(errorCode));
                        toast.show();
                    }
                });
            }
            // Same pattern as above: a horizontal swipe to the right sends LEFT.
            public void onSwipeRight(MotionEvent e, MotionEvent e1) {
                final Toast toast = Toast.makeText(getActivity().getApplicationContext(), camTag + "Move to Left", Toast.LENGTH_SHORT);
                toast.show();
                Runner.execute(new Move(cam, Command.MoveDirection.LEFT), new EventCommand() {
                    @Override
                    public void onBeforeSend() {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSuccess(String responseString) {
                    }

                    @Override
                    public void onError(int errorCode) {
                        toast.setText(camTag + Runner.errorCodeTranslate(errorCode));
                        toast.show();
                    }

                });
            }
            // A horizontal swipe to the left sends RIGHT, and errors reuse the toast.
            public void onSwipeLeft(MotionEvent e, MotionEvent e1) {
                final Toast toast = Toast.makeText(getActivity().getApplicationContext(), camTag + "Move to Right", Toast.LENGTH_SHORT);
                toast.show();
                Runner.execute(new Move(cam, Command.MoveDirection.RIGHT), new EventCommand() {
                    @Override
                    public void onBeforeSend() {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSuccess(String responseString) {
                    }

                    @Override
                    public void onError(int errorCode) {
                        toast.setText(camTag + Runner.errorCodeTranslate(errorCode));
                        toast.show();
                    }

                });

            }
            // A downward swipe sends UP, and errors reuse the toast.
            public void onSwipeBottom(MotionEvent e, MotionEvent e1) {
                final Toast toast = Toast.makeText(getActivity().getApplicationContext(), camTag + "Move to Top", Toast.LENGTH_SHORT);
                toast.show();
                Runner.execute(new Move(cam, Command.MoveDirection.UP), new EventCommand() {
                    @Override
                    public void onBeforeSend() {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSuccess(String responseString) {
                    }

                    @Override
                    public void onError(int errorCode) {
                        toast.setText(camTag + Runner.errorCodeTranslate(errorCode));
                        toast.show();
                    }

                });
            }
        });
    }
}

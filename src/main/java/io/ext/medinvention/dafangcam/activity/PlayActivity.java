/*
 * Plays a camera's stream in a LibVLC player and, when the camera record has a non-empty control
 * value, also drives the camera through commands passed to Runner. onCreate loads the camera by
 * the intent's "id" from DataSourceManager, builds LibVLC with RTSP options, wires the buttons and
 * swipe gestures, and sends eleven state queries whose results are cached as boolean extras on the
 * activity's own intent; the configuration dialog callbacks write the same extra keys after
 * sending their commands. onStart attaches the surfaces and starts playback, onStop stops it, and
 * onDestroy releases the player, LibVLC and any media projection. updateVideoSurfaces sizes the
 * video whenever the frame's layout changes or VLC reports a new video layout. Screenshots come
 * from a camera GetImage command, or, without control, from a one-frame screen capture through
 * MediaProjection.
 */
package io.ext.medinvention.dafangcam.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import io.ext.medinvention.dafangcam.R;
import io.ext.medinvention.dafangcam.command.AudioTest;
import io.ext.medinvention.dafangcam.command.AutoNightVisionDetection;
import io.ext.medinvention.dafangcam.command.Calibrate;
import io.ext.medinvention.dafangcam.command.Command;
import io.ext.medinvention.dafangcam.command.EventCommand;
import io.ext.medinvention.dafangcam.command.GetImage;
import io.ext.medinvention.dafangcam.command.GetState;
import io.ext.medinvention.dafangcam.command.GetStateMotionTracking;
import io.ext.medinvention.dafangcam.command.MQTTControl;
import io.ext.medinvention.dafangcam.command.MQTTStatus;
import io.ext.medinvention.dafangcam.command.MotionDetection;
import io.ext.medinvention.dafangcam.command.MotionTracking;
import io.ext.medinvention.dafangcam.command.Move;
import io.ext.medinvention.dafangcam.command.OffLed;
import io.ext.medinvention.dafangcam.command.OnLed;
import io.ext.medinvention.dafangcam.command.Reboot;
import io.ext.medinvention.dafangcam.command.Recording;
import io.ext.medinvention.dafangcam.command.Shutdown;
import io.ext.medinvention.dafangcam.command.SoundOnStartup;
import io.ext.medinvention.dafangcam.data.Cam;
import io.ext.medinvention.dafangcam.data.DataSourceManager;
import io.ext.medinvention.dafangcam.fragment.ConfigurationDialogFragment;
import io.ext.medinvention.dafangcam.listener.OnSwipeTouchListener;
import io.ext.medinvention.dafangcam.runner.Runner;
import io.ext.medinvention.dafangcam.util.Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Receives VLC's video layout reports through OnNewVideoLayoutListener and the configuration
 * dialog's toggle and button events through ConfigurationDialogListener; both feed the same camera
 * held in cam.
 */
public class PlayActivity extends AppCompatActivity
        implements IVLCVout.OnNewVideoLayoutListener, ConfigurationDialogFragment.ConfigurationDialogListener {
    private static final String TAG = "PlayActivity";

    // Request code for requestPermissions
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL = 0;
    private static final boolean USE_SURFACE_VIEW = true;

    private static final boolean ENABLE_SUBTITLES = true;
    /**
     * Toggle Display.
     */
    private static final int SURFACE_BEST_FIT = 0;
    /**
     * The six SURFACE_ values are the display modes read by both updateVideoSurfaces and
     * changeMediaPlayerLayout; each has a matching case in both switches.
     */
    private static final int SURFACE_FIT_SCREEN = 1;
    private static final int SURFACE_FILL = 2;
    private static final int SURFACE_16_9 = 3;
    private static final int SURFACE_4_3 = 4;
    private static final int SURFACE_ORIGINAL = 5;
    /**
     * Selects the active display mode. It is static, so it is shared by every instance of this
     * activity, and nothing in this class assigns it after initialization, so BEST_FIT is the mode
     * in use.
     */
    private static int CURRENT_SIZE = SURFACE_BEST_FIT;
    /**
     * Screen Capture.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1;
    /**
     * Used only to post the coalesced layout-change update; the screen capture code creates its
     * own Handlers instead.
     */
    private final Handler mHandler = new Handler();
    /**
     * Passed to createVirtualDisplay so the mirrored capture renders at the real screen density.
     */
    private int mScreenDensity;
    private MediaProjectionManager mMediaProjectionManager;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjection mMediaProjection;
    /**
     * The projection grant from onActivityResult is kept here together with mResultData so later
     * captures can rebuild the projection without prompting the user again.
     */
    private int mResultCode;
    private Intent mResultData;
    /**
     * Member variables
     */
    private Cam cam;
    private FrameLayout mVideoSurfaceFrame = null;
    private SurfaceView mVideoSurface = null;
    private SurfaceView mSubtitlesSurface = null;
    private TextureView mVideoTexture = null;
    /**
     * The view actually sized and given touch listeners; onCreate points it at the SurfaceView.
     */
    private View mVideoView = null;
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * mVideoWidth, mVideoHeight and the visible sizes stay 0 until onNewVideoLayout runs, and a
     * zero product makes updateVideoSurfaces fall back to full-frame placement.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    /**
     * Sample aspect ratio numerator and denominator from VLC; when they are equal the pixels are
     * treated as square.
     */
    private int mVideoSarNum = 0;
    private int mVideoSarDen = 0;
    private DataSourceManager dbManager;
    /**
     * 0 means no recording is known to run; otherwise it holds the PID parsed from the camera's
     * recording state, and toggleIcon keeps blinking the icon while it is nonzero.
     */
    private int mRecordingPID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen density is read here for the virtual display used by screen capture.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenDensity = metrics.densityDpi;
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        setContentView(R.layout.activity_main);
        // init db
        dbManager = new DataSourceManager(this);
        // The database is opened only for the single lookup and closed right after, so the cam
        // object is the only copy kept.
        dbManager.open();
        Intent intent = getIntent();
        // A missing "id" extra yields 0, which goes through the same lookup and the same null
        // check as any unknown id.
        long id = intent.getLongExtra("id", 0);
        // check if cam exist
        cam = dbManager.find(id);
        dbManager.close();
        // Without a camera, onCreate returns before LibVLC and the player exist; onStart and
        // onDestroy check mMediaPlayer for null so they do nothing in that case.
        if (cam == null) {
            Logger.e(TAG, "Unable to play cam with Id " + id + " not found !");
            // Go back to ListActivity
            Intent listActivity = new Intent(getApplicationContext(), ListActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing ListActivity to the front and removes
            // activities stacked above it.
            startActivity(listActivity);
            return;
        }
        // libVLC creation
        ArrayList<String> options = new ArrayList<String>();
        // VLC options: keep late and skipped frames instead of dropping them, carry RTSP over TCP,
        // stretch audio timing, and reconnect HTTP streams.
        options.add("--no-drop-late-frames");
        options.add("--no-skip-frames");
        options.add("--rtsp-tcp");
        options.add("--audio-time-stretch");
        options.add("--http-reconnect");
        // RTSP user and password are passed as VLC options only when the camera has credentials
        // and is marked as secured RTSP; otherwise the stream is opened without them.
        if (cam.hasCredentials() && cam.isSecuredRTSP()) {
            options.add("--rtsp-user=" + cam.getUsername());
            options.add("--rtsp-pwd=" + cam.getPassword());
        }
        mLibVLC = new LibVLC(this, options);
        mMediaPlayer = new MediaPlayer(mLibVLC);
        mVideoSurfaceFrame = (FrameLayout) findViewById(R.id.video_surface_frame);
        ViewStub stub = (ViewStub) findViewById(R.id.surface_stub);
        // Inflating the stub replaces it in the layout with the SurfaceView it declares; the stub
        // reference is then reused for the subtitles stub.
        mVideoSurface = (SurfaceView) stub.inflate();
        stub = (ViewStub) findViewById(R.id.subtitles_surface_stub);
        mSubtitlesSurface = (SurfaceView) stub.inflate();
        // The subtitles surface is stacked above the video surface as a media overlay, and its
        // transparent pixel format lets the video show through.
        mSubtitlesSurface.setZOrderMediaOverlay(true);
        mSubtitlesSurface.getHolder().setFormat(PixelFormat.TRANSPARENT);
        // mVideoTexture is never assigned, so the SurfaceView is the video view and onStart always
        // takes its SurfaceView branch.
        mVideoView = mVideoSurface;
        // Flips the buttons from the visibility the layout gave them, so the first tap after start
        // shows or hides them from that state.
        toggleControl();
        // An empty or null control string marks a camera that is only watched: no recording,
        // configuration, movement or camera-side snapshot.
        final String control = cam.getControl();
        final Button screenShotButton = (Button) findViewById(R.id.shotBtn);
        final Button configButton = (Button) findViewById(R.id.configBtn);
        final Button recordingButton = (Button) findViewById(R.id.recordingBtn);
        final ImageView recordingIcon = (ImageView) findViewById(R.id.recordingIcon);
        screenShotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both storage permissions must be granted before either capture path runs;
                // otherwise a request is made and onRequestPermissionsResult clicks this button
                // again after a grant.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermission();
                } else {
                    // Without control, a press starts a screen capture, or stops one still in
                    // progress when a virtual display exists.
                    if (null == control || TextUtils.isEmpty(control)) {
                        if (mVirtualDisplay == null) {
                            startScreenCapture();
                        } else {
                            stopScreenCapture();
                        }
                    } else {
                        // With control, the camera itself provides the image through GetImage,
                        // which writes it into this file in the app's private files directory,
                        // named with the current time in milliseconds.
                        final Toast toast = Toast.makeText(getApplicationContext(), "Image saved in Gallery", Toast.LENGTH_SHORT);
                        final String imageName = "frameshot-" + System.currentTimeMillis() + ".jpeg";
                        final File image = new File(getApplicationContext().getFilesDir(), imageName);
                        EventCommand eventCommand = new EventCommand() {
                            @Override
                            public void onBeforeSend() {

                            }

                            @Override
                            public void onError(int http) {
                                toast.setText(Runner.errorCodeTranslate(http));
                                toast.show();
                            }

                            @Override
                            public void onSuccess(String result) {
                                // After the command succeeds the file is decoded and inserted into
                                // the gallery; insertImage returns null when the insert fails,
                                // which switches the toast to the failure text.
                                Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                                String url = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, imageName, "Frame shot from Dafang");
                                if (url == null) {
                                    toast.setText("Cannot take shot");
                                }
                                toast.show();
                            }

                            @Override
                            public void onComplete() {

                            }
                        };
                        // The toast is shown only from onSuccess or onError, so nothing appears
                        // while the image is being fetched.
                        Runner.execute(new GetImage(cam, image), eventCommand);
                    }
                }
            }
        });

        if (control != null && !TextUtils.isEmpty(control)) {
            recordingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Toast toast = Toast.makeText(getApplicationContext(), "Staring recording", Toast.LENGTH_SHORT);
                    // The label is chosen from mRecordingPID before the command is sent, matching
                    // the ON or OFF status passed below.
                    if (mRecordingPID != 0) {
                        toast.setText("Stopping recording");
                    }
                    toast.show();
                    // Starting or stopping is followed by a state query rather than trusting the
                    // command's result, because only the RECORDING state reveals the recording
                    // PID.
                    Runner.execute(new Recording(cam, mRecordingPID == 0 ? Command.RecordingStatus.ON : Command.RecordingStatus.OFF), new EventCommand() {
                        @Override
                        public void onBeforeSend() {
                        }

                        @Override
                        public void onError(int http) {
                            toast.setText(Runner.errorCodeTranslate(http));
                            toast.show();
                        }

                        @Override
                        public void onSuccess(final String result) {
                            Runner.execute(new GetState(cam, Command.ServiceType.RECORDING), new EventCommand() {
                                @Override
                                public void onBeforeSend() {
                                    // The button stays disabled from the state query's send until
                                    // its onComplete, so a second press cannot overlap the check.
                                    recordingButton.setEnabled(false);
                                }

                                @Override
                                public void onError(int http) {
                                }

                                @Override
                                public void onSuccess(String result) {
                                    // Extracts the PID from text such as "PID: 1234'>recording",
                                    // giving 1234; digits too large for an int make
                                    // Integer.valueOf throw NumberFormatException.
                                    Pattern pattern = Pattern.compile("PID:\\s+([0-9]+)'>recording");
                                    Matcher matcher = pattern.matcher(result);
                                    // mRecordingPID still holds its value from before the command:
                                    // 0 means a start was requested and a match is expected;
                                    // nonzero means a stop was requested and no match is expected.
                                    if (mRecordingPID == 0) {
                                        if (matcher.find()) {
                                            mRecordingPID = Integer.valueOf(matcher.group(1));
                                            recordingButton.setText("Stop recording");
                                            toggleIcon(recordingIcon);
                                        } else {
                                            toast.setText("Error on recording starting !");
                                            toast.show();
                                        }
                                    } else {
                                        // A PID still present after a stop request means the
                                        // recording is still running, so the state is left
                                        // unchanged and an error is shown.
                                        if (matcher.find()) {
                                            toast.setText("Error on recording stopping !");
                                            toast.show();
                                        } else {
                                            mRecordingPID = 0;
                                            recordingButton.setText("Start recording");
                                            toggleIcon(recordingIcon);
                                        }
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    recordingButton.setEnabled(true);
                                }
                            });
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                }
            });
            // The dialog is shown under the tag "ConfigurationDialogFragment", which
            // onMotionTrackingChange uses to find and dismiss it.
            configButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ConfigurationDialogFragment().show(getSupportFragmentManager(), "ConfigurationDialogFragment");
                }
            });
            // Swipe gestures move the camera opposite to the swipe, as the toast texts state: up
            // moves down, right moves left, left moves right, down moves up.
            mVideoView.setOnTouchListener(new OnSwipeTouchListener(getApplicationContext()) {
                @Override
                public void onSwipeTop(MotionEvent e1, MotionEvent e2) {
                    final Toast toast = Toast.makeText(getApplicationContext(), "Move to Bottom", Toast.LENGTH_SHORT);
                    toast.show();
                    Runner.execute(new Move(cam, Command.MoveDirection.DOWN), new EventCommand() {
                        @Override
                        public void onBeforeSend() {
                        }

                        @Override
                        public void onError(int http) {
                            toast.setText(Runner.errorCodeTranslate(http));
                            toast.show();
                        }

                        @Override
                        public void onSuccess(String result) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                }

                @Override
                public void onSwipeRight(MotionEvent e1, MotionEvent e2) {
                    final Toast toast = Toast.makeText(getApplicationContext(), "Move to Left", Toast.LENGTH_SHORT);
                    toast.show();
                    Runner.execute(new Move(cam, Command.MoveDirection.LEFT), new EventCommand() {
                        @Override
                        public void onBeforeSend() {
                        }

                        @Override
                        public void onError(int http) {
                            toast.setText(Runner.errorCodeTranslate(http));
                            toast.show();
                        }

                        @Override
                        public void onSuccess(String result) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                }

                @Override
                public void onSwipeLeft(MotionEvent e1, MotionEvent e2) {
                    final Toast toast = Toast.makeText(getApplicationContext(), "Move to Right", Toast.LENGTH_SHORT);
                    toast.show();
                    Runner.execute(new Move(cam, Command.MoveDirection.RIGHT), new EventCommand() {
                        @Override
                        public void onBeforeSend() {
                        }

                        @Override
                        public void onError(int http) {
                            toast.setText(Runner.errorCodeTranslate(http));
                            toast.show();
                        }

                        @Override
                        public void onSuccess(String result) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                }

                @Override
                public void onSwipeBottom(MotionEvent e1, MotionEvent e2) {
                    final Toast toast = Toast.makeText(getApplicationContext(), "Move to Top", Toast.LENGTH_SHORT);
                    toast.show();
                    Runner.execute(new Move(cam, Command.MoveDirection.UP), new EventCommand() {
                        @Override
                        public void onBeforeSend() {
                        }

                        @Override
                        public void onError(int http) {
                            toast.setText(Runner.errorCodeTranslate(http));
                            toast.show();
                        }

                        @Override
                        public void onSuccess(String result) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                }

                @Override
                public void onTap(MotionEvent e) {
                    // A tap shows or hides the overlay buttons in both touch listeners.
                    toggleControl();
                }
            });
        } else {
            // Without control only taps are handled, so swipes do nothing on a camera that is only
            // watched.
            mVideoView.setOnTouchListener(new OnSwipeTouchListener(getApplicationContext()) {
                @Override
                public void onTap(MotionEvent e) {
                    toggleControl();
                }
            });
        }
        if (null != control && !TextUtils.isEmpty(control)) {
            // The configuration button stays disabled until all eleven state queries below have
            // completed, so the dialog opens only after every cached extra has had a chance to be
            // filled.
            configButton.setEnabled(false);
            // Counts completed queries; each onComplete increments it and the one that sees 11
            // enables the button, whether the individual queries succeeded or failed.
            final AtomicInteger shared = new AtomicInteger(0);
            Runner.execute(new GetState(cam, Command.ServiceType.AUTO_NIGHT_DETECTION), new EventCommand() {
                @Override
                public void onBeforeSend() {
                }

                @Override
                public void onSuccess(String result) {
                    // The cached value is true when the response text contains "ON" anywhere
                    // (case-sensitive); a failed query leaves the extra unset.
                    getIntent().putExtra("autoNightVisionDetection", result.contains("ON"));
                }

                @Override
                public void onError(int http) {
                }

                @Override
                public void onComplete() {
                    shared.incrementAndGet();
                    // Eleven is the number of queries sent in this block: nine GetState calls for
                    // settings, one for RECORDING and one GetStateMotionTracking.
                    if (11 == shared.get()) {
                        configButton.setEnabled(true);
                    }
                }
            });
            Runner.execute(new GetState(cam, Command.ServiceType.LED_IR), new EventCommand() {
                @Override
                public void onBeforeSend() {
                }

                @Override
                public void onSuccess(String result) {
                    getIntent().putExtra("irLed", result.contains("ON"));
                }

                @Override
                public void onError(int http) {
                }

                @Override
                public void onComplete() {
                    shared.incrementAndGet();
                    if (11 == shared.get()) {
                        configButton.setEnabled(true);
                    }
                }
            });
            Runner.execute(new GetState(cam, Command.ServiceType.CUT_IR), new EventCommand() {
                @Override
                public void onBeforeSend() {
                }

                @Override
                public void onSuccess(String result) {
                    getIntent().putExtra("irCut", result.contains("ON"));
                }

                @Override
                public void onError(int http) {
                }

                @Override
                public void onComplete() {
                    shared.incrementAndGet();
                    if (11 == shared.get()) {
                        configButton.setEnabled(true);
                    }
                }
            });
            Runner.execute(new GetState(cam, Command.ServiceType.LED_BLUE), new EventCommand() {
                @Override
                public void onBeforeSend() {
                }

                @Override
                public void onSuccess(String result) {
                    getIntent().putExtra("blueLed", result.contains("ON"));
                }

                @Override
                public void onError(int http) {
                }

                @Override
                public void onComplete() {
                    shared.incrementAndGet();
                    if (11 == shared.get()) {
                        configButton.setEnabled(true);
                    }
                }
            });
            Runner.execute(new GetState(cam, Command.ServiceType.LED_YELLOW), new EventCommand() {
                @Override
                public void onBeforeSend() {
                }

                @Override
                public void onSuccess(String result) {
                    getIntent().putExtra("yellowLed", result.contains("ON"));
                }

                @Override
                public void onError(int http) {
                }

                @Override
                public void onComplete() {
                    shared.incrementAndGet();
                    if (11 == shared.get()) {
                        configButton.setEnabled(true);
                    }
                }
            });
            Runner.execute(new GetState(cam, Command.ServiceType.SOUND_ON_STARTUP), new EventCommand() {
                @Override
                public void onBeforeSend() {
                }

                @Override
                public void onSuccess(String result) {
                    getIntent().putExtra("sound", result.contains("ON"));
                }

                @Override
                public void onError(int http) {
                }

                @Override
                public void onComplete() {
                    shared.incrementAndGet();
                    if (11 == shared.get()) {
                        configButton.setEnabled(true);
                    }
                }
            });
            Runner.execute(new GetState(cam, Command.ServiceType.MOTION_DETECTION), new EventCommand() {
                @Override
                public void onBeforeSend() {
                }

                @Override
                public void onSuccess(String result) {
                    getIntent().putExtra("motionDetection", result.contains("ON"));
                }

                @Override
                public void onError(int http) {
                }

                @Override
                public void onComplete() {
                    shared.incrementAndGet();
                    if (11 == shared.get()) {
                        configButton.setEnabled(true);
                    }
                }
            });
            Runner.execute(new GetState(cam, Command.ServiceType.MQTT_CONTROL), new EventCommand() {
                @Override
                public void onBeforeSend() {
                }

                @Override
                public void onSuccess(String result) {
                    getIntent().putExtra("mqttControl", result.contains("ON"));
                }

                @Override
                public void onError(int http) {
                }

                @Override
                public void onComplete() {
                    shared.incrementAndGet();
                    if (11 == shared.get()) {
                        configButton.setEnabled(true);
                    }
                }
            });
            Runner.execute(new GetState(cam, Command.ServiceType.MQTT_STATUS), new EventCommand() {
                @Override
                public void onBeforeSend() {
                }

                @Override
                public void onSuccess(String result) {
                    getIntent().putExtra("mqttStatus", result.contains("ON"));
                }

                @Override
                public void onError(int http) {
                }

                @Override
                public void onComplete() {
                    shared.incrementAndGet();
                    if (11 == shared.get()) {
                        configButton.setEnabled(true);
                    }
                }
            });
            // This startup RECORDING query also sets the initial recording button text and PID,
            // and it counts toward the eleven completions.
            Runner.execute(new GetState(cam, Command.ServiceType.RECORDING), new EventCommand() {
                @Override
                public void onBeforeSend() {
                    recordingButton.setEnabled(false);
                }

                @Override
                public void onSuccess(String result) {
                    // Same PID pattern as the recording toggle; a match means the camera was
                    // already recording when this screen opened.
                    Pattern pattern = Pattern.compile("PID:\\s+([0-9]+)'>recording");
                    Matcher matcher = pattern.matcher(result);
                    if (matcher.find()) {
                        mRecordingPID = Integer.valueOf(matcher.group(1));
                        recordingButton.setText("Stop recording");
                    }
                    // Called whether or not a PID was found: with a PID it starts blinking the
                    // icon, and with 0 it hides it.
                    toggleIcon(recordingIcon);
                }

                @Override
                public void onError(int http) {
                }

                @Override
                public void onComplete() {
                    // Re-enables the recording button disabled in onBeforeSend, then adds this
                    // query to the shared count.
                    recordingButton.setEnabled(true);
                    shared.incrementAndGet();
                    if (11 == shared.get()) {
                        configButton.setEnabled(true);
                    }
                }
            });
            Runner.execute(new GetStateMotionTracking(cam), new EventCommand() {
                @Override
                public void onBeforeSend() {

                }

                @Override
                public void onSuccess(String result) {
                    // Motion tracking is read by looking for the exact text "\"motion_tracking\":
                    // true" in the response, so spacing differences in the reply read as false.
                    getIntent().putExtra("motionTracking", result.contains("\"motion_tracking\": true"));
                }

                @Override
                public void onError(int http) {

                }

                @Override
                public void onComplete() {
                    shared.incrementAndGet();
                    if (11 == shared.get()) {
                        configButton.setEnabled(true);
                    }
                }
            }
            );
        }
    }

    /**
     * While mRecordingPID is nonzero, each pass posts a runnable to the icon that runs 500 ms
     * later on the UI thread. It then flips visibility and calls itself again. The first pass
     * that sees the PID at 0 hides the icon, which ends the chain.
     */
    private void toggleIcon(final View icon) {
        // Runs on the UI thread so callers in command callbacks and in the delayed runnable can
        // change the view safely.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRecordingPID != 0) {
                    icon.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (icon.getVisibility() == View.VISIBLE) {
                                icon.setVisibility(View.GONE);
                            } else {
                                icon.setVisibility(View.VISIBLE);
                            }
                            toggleIcon(icon);
                        }
                    }, 500);
                } else {
                    icon.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Asks only for WRITE_EXTERNAL_STORAGE under PERMISSION_REQUEST_WRITE_EXTERNAL; both branches
     * send the same request whether or not a rationale would be shown.
     */
    private void requestPermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_WRITE_EXTERNAL);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Replays the screenshot press after a grant; the click handler checks both
                    // storage permissions again before capturing.
                    findViewById(R.id.shotBtn).performClick();
                }
            }
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released before the LibVLC instance it was created from, then the media
        // projection is stopped.
        super.onDestroy();
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        if (mLibVLC != null)
            mLibVLC.release();
        tearDownMediaProjection();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null when onCreate returned early for a missing camera, so nothing is attached or
        // played.
        if (mMediaPlayer == null)
            return;

        // The SurfaceView branch is taken whenever mVideoSurface exists, attaching subtitles too;
        // the texture branch is only reached without a SurfaceView.
        final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        if (mVideoSurface != null) {
            vlcVout.setVideoView(mVideoSurface);
            if (mSubtitlesSurface != null)
                vlcVout.setSubtitlesView(mSubtitlesSurface);
        } else
            vlcVout.setVideoView(mVideoTexture);
        // Registers this activity as the OnNewVideoLayoutListener, which drives onNewVideoLayout
        // and thus updateVideoSurfaces.
        vlcVout.attachViews(this);

        // A new Media is built from the camera URI on each start, so returning to the activity
        // after onStop reopens the stream from scratch.
        Media media = new Media(mLibVLC, Uri.parse(cam.getUri()));
        mMediaPlayer.setMedia(media);
        // LibVLC objects are reference counted; this drops only the local reference after the
        // player has taken the media.
        media.release();
        mMediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                // Events are logged with Logger.e at every level; only Opening and errors show a
                // toast.
                if (event.type == MediaPlayer.Event.Opening) {
                    Toast.makeText(getApplicationContext(), "Opening", Toast.LENGTH_SHORT).show();
                    Logger.e(TAG, "Opening");
                }
                if (event.type == MediaPlayer.Event.Buffering) {
                    Logger.e(TAG, "Buffering");
                }
                if (event.type == MediaPlayer.Event.Playing) {
                    Logger.e(TAG, "Playing");
                }
                // A stream error leaves this screen and returns to ListActivity.
                if (event.type == MediaPlayer.Event.EncounteredError) {
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                    Logger.e(TAG, "Stream Error");
                    Intent listActivity = new Intent(getApplicationContext(), ListActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(listActivity);
                }
            }
        });
        // play the media
        mMediaPlayer.play();

        // The listener is recreated after each onStop, which nulls it, and added on every start so
        // the frame's layout changes keep triggering resizing.
        if (mOnLayoutChangeListener == null) {
            mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                private final Runnable mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateVideoSurfaces();
                    }
                };

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        // Removing the pending runnable before posting collapses several layout
                        // changes in one pass into a single updateVideoSurfaces call.
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                }
            };
        }
        mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is removed before the player is stopped so no resize is posted against a
        // stopped player with detached views.
        if (mOnLayoutChangeListener != null) {
            mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            mOnLayoutChangeListener = null;

        }
        if (mMediaPlayer == null)
            return;
        // The player is stopped and the views detached here; onStart attaches them again and sets
        // new media.
        mMediaPlayer.stop();
        mMediaPlayer.getVLCVout().detachViews();
    }

    /**
     * Places the video through VLC's scale and aspect ratio instead of view sizes;
     * updateVideoSurfaces uses this only while the video dimensions are still unknown.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        /* Change the video placement using the MediaPlayer API */
        switch (CURRENT_SIZE) {
            // A null aspect ratio with scale 0 lets VLC fit the video to the window by itself.
            case SURFACE_BEST_FIT:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_FIT_SCREEN:
            case SURFACE_FILL: {
                // These two modes need the current track's size; with no video track yet the
                // layout is left as it is.
                Media.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
                if (vtrack == null)
                    return;
                // LeftBottom and RightTop orientations are rotated a quarter turn, so width and
                // height are swapped before comparing with the display.
                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
                if (CURRENT_SIZE == SURFACE_FIT_SCREEN) {
                    int videoW = vtrack.width;
                    int videoH = vtrack.height;

                    if (videoSwapped) {
                        int swap = videoW;
                        videoW = videoH;
                        videoH = swap;
                    }
                    // Applies a non-square sample aspect ratio to the width: a 720-wide track with
                    // SAR 4:3 becomes 960 wide.
                    if (vtrack.sarNum != vtrack.sarDen)
                        videoW = videoW * vtrack.sarNum / vtrack.sarDen;

                    float ar = videoW / (float) videoH;
                    float dar = displayW / (float) displayH;

                    float scale;
                    // The scale fills the display in the longer direction and overflows the other;
                    // a 1280x720 track on a 1920x1080 display has equal ratios, so scale = 1920 /
                    // 1280 = 1.5.
                    if (dar >= ar)
                        scale = displayW / (float) videoW; /* horizontal */
                    else
                        scale = displayH / (float) videoH; /* vertical */
                    mMediaPlayer.setScale(scale);
                    mMediaPlayer.setAspectRatio(null);
                } else {
                    // FILL forces the display's own ratio, for example "1920:1080", or the swapped
                    // ratio for rotated tracks, so the video is stretched to the window.
                    mMediaPlayer.setScale(0);
                    mMediaPlayer.setAspectRatio(!videoSwapped ? "" + displayW + ":" + displayH
                            : "" + displayH + ":" + displayW);
                }
                break;
            }
            case SURFACE_16_9:
                mMediaPlayer.setAspectRatio("16:9");
                mMediaPlayer.setScale(0);
                break;
            case SURFACE_4_3:
                mMediaPlayer.setAspectRatio("4:3");
                mMediaPlayer.setScale(0);
                break;
            // Scale 1 shows the video at its native pixel size.
            case SURFACE_ORIGINAL:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setScale(1);
                break;
        }
    }

    /**
     * Resizes the video view and its frame to the window size, the video layout and {@code CURRENT_SIZE}.
     */
    private void updateVideoSurfaces() {
        // The decor view's size is used as the window size; it is 0 before the first layout pass.
        int sw = getWindow().getDecorView().getWidth();
        final int sh = getWindow().getDecorView().getHeight();

        // A zero width or height means the window is not laid out yet, so nothing is sized.
        if (sw * sh == 0) {
            Logger.e(TAG, "Invalid surface size");
            return;
        }

        // VLC needs the window size for its own placement decisions, including the
        // MediaPlayer-based path below.
        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

        ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
        // Zero video dimensions mean onNewVideoLayout has not supplied sizes, so both views fill
        // their parent and VLC's scale and aspect ratio do the placement.
        if (mVideoWidth * mVideoHeight == 0) {
            /* Case of OpenGL vouts: handles the placement of the video using MediaPlayer API */
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoView.setLayoutParams(lp);
            lp = mVideoSurfaceFrame.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurfaceFrame.setLayoutParams(lp);
            changeMediaPlayerLayout(sw, sh);
            return;
        }

        // When the view still fills its parent from the path above, VLC's scale and aspect
        // settings are reset so only the view sizes below place the video and the two scalings do
        // not stack.
        if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            /* We handle the placement of the video using Android View LayoutParams */
            mMediaPlayer.setAspectRatio(null);
            mMediaPlayer.setScale(0);
        }

        double dw = sw, dh = sh;
        // If the decor size has not yet caught up with a rotation, for example 1920x1080 reported
        // while the configuration is portrait, width and height are swapped so the sizes match the
        // orientation.
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }

        // compute the aspect ratio
        double ar, vw;
        // With square pixels the visible width is used directly; otherwise it is stretched by the
        // sample aspect ratio.
        if (mVideoSarDen == mVideoSarNum) {
            /* No indication about the density, assuming 1:1 */
            vw = mVideoVisibleWidth;
            ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
        } else {
            /* Use the specified aspect ratio */
            vw = mVideoVisibleWidth * (double) mVideoSarNum / mVideoSarDen;
            // Video aspect ratio: a 1280x720 visible area with square pixels gives 1.778.
            ar = vw / mVideoVisibleHeight;
        }

        // compute the display aspect ratio
        double dar = dw / dh;

        // Each case shrinks or grows dw and dh to match the chosen mode; the view sizes below are
        // derived from them.
        switch (CURRENT_SIZE) {
            // Fits the whole video inside the window: on a 1080x1920 portrait window, dar 0.5625
            // is below 1.778, so dh = 1080 / 1.778 = 607.5 and dw stays 1080.
            case SURFACE_BEST_FIT:
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            // Covers the whole window with the video, the reverse comparison of best fit, so one
            // dimension exceeds the window and the frame below crops it.
            case SURFACE_FIT_SCREEN:
                if (dar >= ar)
                    dh = dw / ar; /* horizontal */
                else
                    dw = dh * ar; /* vertical */
                break;
            // The window's own sizes are kept, stretching the video to them.
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            // Native size: the visible height and the SAR-adjusted width.
            case SURFACE_ORIGINAL:
                dh = mVideoVisibleHeight;
                dw = vw;
                break;
        }

        // set display size
        lp.width = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
        // The video view is scaled up from the visible area to the full decoded size; with equal
        // sizes the best-fit example gives 1080 by ceil(607.5) = 608, and the subtitles view gets
        // the same size.
        lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
        mVideoView.setLayoutParams(lp);
        if (mSubtitlesSurface != null)
            mSubtitlesSurface.setLayoutParams(lp);

        // set frame size (crop if necessary)
        lp = mVideoSurfaceFrame.getLayoutParams();
        // The frame is floored to the visible area, 1080 by 607 in the example, and crops any
        // padding or overflow of the larger video view.
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        mVideoSurfaceFrame.setLayoutParams(lp);

        mVideoView.invalidate();
        if (mSubtitlesSurface != null)
            mSubtitlesSurface.invalidate();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth,
                                 int visibleHeight, int sarNum, int sarDen) {
        // All six values are stored before resizing because updateVideoSurfaces reads them
        // together.
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
        updateVideoSurfaces();
    }

    //-------------------------------------------------------- Screen Capture Region ----------------------------------------------------//

    private void startScreenCapture() {
        // The capture is sized from the video surface, so nothing starts without one.
        if (mVideoSurface == null) {
            return;
        }
        // A projection from an earlier grant is reused; the controls are hidden first, and the 500
        // ms delay gives the hidden buttons time to leave the screen before the virtual display
        // starts mirroring.
        if (mMediaProjection != null) {
            toggleControl();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setUpVirtualDisplay();
                }
            }, 500);
        } else if (mResultCode != 0 && mResultData != null) {
            // Rebuilds the projection from the stored grant when none is held, without asking the
            // user again.
            setUpMediaProjection();
            toggleControl();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setUpVirtualDisplay();
                }
            }, 500);
        } else {
            // With no projection and no stored grant, the system consent screen is shown and the
            // flow resumes in onActivityResult.
            startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        }
    }

    // onActivityResult used for screen capture detection
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // On refusal nothing is stored, so the next press shows the consent screen again.
            if (resultCode != RESULT_OK) {
                Toast.makeText(this,
                        "No no", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // The grant is stored for later captures, then the same hide-wait-capture sequence
                // as startScreenCapture runs.
                mResultCode = resultCode;
                mResultData = data;
                setUpMediaProjection();
                toggleControl();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setUpVirtualDisplay();
                    }
                }, 500);
            }
        }
    }

    /**
     * Mirrors the screen into an ImageReader sized to the video surface and saves the first frame
     * it delivers; the listener and the virtual display share one Handler on the calling thread.
     */
    private void setUpVirtualDisplay() {
        final Handler handler = new Handler();

        // maxImages is 1 because only a single frame is taken before the reader is closed.
        ImageReader imageReader =
                ImageReader.newInstance(
                        mVideoSurface.getWidth(),
                        mVideoSurface.getHeight(),
                        PixelFormat.RGBA_8888,
                        1);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = null;
                try {
                    // Reads the single RGBA plane of the newest frame; its row stride may exceed
                    // width times pixel stride.
                    image = reader.acquireNextImage();
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows in the plane may be padded past width * pixelStride. Example: width
                    // 1080, pixelStride 4, rowStride 4352 gives 32 padding bytes. The bitmap is
                    // then 1080 + 8 = 1088 pixels wide so copyPixelsFromBuffer lines up with the
                    // buffer; the bitmap is then cut back to the surface's width.
                    int rowPadding = rowStride - pixelStride * mVideoSurface.getWidth();

                    Bitmap bitmap = Bitmap.createBitmap(
                            mVideoSurface.getWidth() + rowPadding / pixelStride,
                            mVideoSurface.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    // Crops the padded bitmap back to the surface's width, dropping the padding
                    // columns.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, mVideoSurface.getWidth(), mVideoSurface.getHeight());

                    final String imageName = "frameshot-" + System.currentTimeMillis() + ".jpeg";
                    // Saved to the gallery directly from the bitmap, with the same name pattern as
                    // camera-side shots; a null URL means the insert failed.
                    String url = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, imageName, "Frame shot from Dafang");
                    String message = "Cannot take shot";
                    if (url != null) {
                        message = "Image saved in Gallery";
                    }
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                } catch (IllegalStateException e) {
                    Toast.makeText(getApplicationContext(), "Cannot take shot", Toast.LENGTH_SHORT).show();
                } finally {
                    // Runs after the first frame whether or not it was saved, including after
                    // IllegalStateException. The image and the reader are closed. Capture is one
                    // frame per press and the buttons are restored.
                    if (image != null)
                        image.close();
                    reader.close();
                    stopScreenCapture();
                }
            }
        }, handler);

        // The auto-mirror flag makes the virtual display mirror the screen at the surface's width,
        // height and screen density, feeding frames into the reader's surface.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCapture",
                mVideoSurface.getWidth(), mVideoSurface.getHeight(), mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, handler);

    }

    private void stopScreenCapture() {
        // Does nothing when no capture is active, so the controls are toggled back only when
        // startScreenCapture or onActivityResult hid them.
        if (mVirtualDisplay == null) {
            return;
        }
        mVirtualDisplay.release();
        mVirtualDisplay = null;
        // Restores the buttons hidden before the capture began.
        toggleControl();
    }

    private void setUpMediaProjection() {
        // Needs mResultCode and mResultData from a successful onActivityResult.
        mMediaProjection = mMediaProjectionManager.getMediaProjection(mResultCode, mResultData);
    }

    private void tearDownMediaProjection() {
        if (mMediaProjection != null) {
            // Stopping ends the projection, so the next capture after this needs a new projection.
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    //-------------------------------------------------------- Screen Capture Region ----------------------------------------------------//

    //-------------------------------------------------------- State UI Region --------------------------------------------------------//

    private void toggleControl() {
        // The screenshot button's visibility is the toggle state; the configuration and recording
        // buttons follow it only for cameras with control and stay untouched otherwise.
        final Button screenShotButton = (Button) findViewById(R.id.shotBtn);
        final Button configButton = (Button) findViewById(R.id.configBtn);
        final Button recordingButton = (Button) findViewById(R.id.recordingBtn);
        boolean control = false;
        // ctrl
        String ctrl = cam.getControl();
        if (null != ctrl && !TextUtils.isEmpty(ctrl)) {
            control = true;
        }
        // Visible means hide everything, otherwise show everything, so each call reverses the
        // previous one.
        if (screenShotButton.getVisibility() == View.VISIBLE) {
            if (control) {
                configButton.setVisibility(View.GONE);
                recordingButton.setVisibility(View.GONE);
            }
            screenShotButton.setVisibility(View.GONE);
        } else {
            if (control) {
                configButton.setVisibility(View.VISIBLE);
                recordingButton.setVisibility(View.VISIBLE);
            }
            screenShotButton.setVisibility(View.VISIBLE);
        }
    }

    //-------------------------------------------------------- State UI Region --------------------------------------------------------//

    //-------------------------------------------------------- State Config Region ---------------------------------------------------------//

    @Override
    public void onAutoNightVisionDetectionChange(boolean on) {
        // Sends the command without a callback and records the new value in the intent extra at
        // once, regardless of the command's outcome.
        if (on) {
            Runner.execute(new AutoNightVisionDetection(cam, Command.NightVisionStatus.ON));
        } else {
            Runner.execute(new AutoNightVisionDetection(cam, Command.NightVisionStatus.OFF));
        }
        // Same key as the startup query, so the cached value now reflects the user's choice.
        getIntent().putExtra("autoNightVisionDetection", on);
    }

    @Override
    public void onMotionTrackingChange(boolean on) {
        // Changing motion tracking leaves this screen: the progress text says the stream server
        // restarts, so the user is sent back to ListActivity when the command completes.
        MotionTracking motionTracking;
        if (on) {
            motionTracking = new MotionTracking(cam, Command.MotionStatus.ON);
        } else {
            motionTracking = new MotionTracking(cam, Command.MotionStatus.OFF);
        }
        // Not cancelable, so the user waits until the command completes before the screen changes.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Waiting for RTSPServer restarting...");
        pDialog.setCancelable(false);

        Runner.execute(motionTracking, new EventCommand() {
            @Override
            public void onBeforeSend() {
                // Found by the tag used when the dialog was shown; it is dismissed before the
                // progress dialog appears.
                DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("ConfigurationDialogFragment");
                // Dismiss !
                dialogFragment.getDialog().dismiss();
                pDialog.show();
            }

            @Override
            public void onError(int http) {

            }

            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onComplete() {
                // Runs after success or failure alike, so the return to ListActivity happens
                // either way.
                pDialog.dismiss();
                Intent listActivity = new Intent(getApplicationContext(), ListActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(listActivity);
            }
        });
        // The extra is written right after the command is started, before its result arrives.
        getIntent().putExtra("motionTracking", on);
    }

    @Override
    public void onIRLedChange(boolean on) {
        // The IR LED is switched with OnLed or OffLed on the IR type; the other LED setters below
        // follow the same pattern with their own types and extra keys.
        if (on) {
            Runner.execute(new OnLed(cam, Command.LedType.IR));
        } else {
            Runner.execute(new OffLed(cam, Command.LedType.IR));
        }
        getIntent().putExtra("irLed", on);
    }

    @Override
    public void onIRCutChange(boolean on) {
        if (on) {
            Runner.execute(new OnLed(cam, Command.LedType.IR_CUT));
        } else {
            Runner.execute(new OffLed(cam, Command.LedType.IR_CUT));
        }
        getIntent().putExtra("irCut", on);
    }

    @Override
    public void onBlueLedChange(boolean on) {
        if (on) {
            Runner.execute(new OnLed(cam, Command.LedType.BLEU));
        } else {
            Runner.execute(new OffLed(cam, Command.LedType.BLEU));
        }
        getIntent().putExtra("blueLed", on);
    }

    @Override
    public void onYellowChange(boolean on) {
        if (on) {
            Runner.execute(new OnLed(cam, Command.LedType.YELLOW));
        } else {
            Runner.execute(new OffLed(cam, Command.LedType.YELLOW));
        }
        getIntent().putExtra("yellowLed", on);
    }

    /**
     * Sound on startup, motion detection and the MQTT settings follow the same send-then-cache
     * pattern as the LED setters.
     */
    @Override
    public void onSoundChange(boolean on) {
        if (on) {
            Runner.execute(new SoundOnStartup(cam, Command.SoundOnStartupStatus.ON));
        } else {
            Runner.execute(new SoundOnStartup(cam, Command.SoundOnStartupStatus.OFF));
        }
        getIntent().putExtra("sound", on);
    }

    @Override
    public void onMotionDetectionChange(boolean on) {
        if (on) {
            Runner.execute(new MotionDetection(cam, Command.MotionStatus.ON));
        } else {
            Runner.execute(new MotionDetection(cam, Command.MotionStatus.OFF));
        }
        getIntent().putExtra("motionDetection", on);
    }

    @Override
    public void onMQTTStatusChange(boolean on) {
        if (on) {
            Runner.execute(new MQTTStatus(cam, Command.MQTTStatus.ON));
        } else {
            Runner.execute(new MQTTStatus(cam, Command.MQTTStatus.OFF));
        }
        getIntent().putExtra("mqttStatus", on);
    }

    /**
     * MQTT control reuses the MQTTStatus enum for its ON and OFF values.
     */
    @Override
    public void onMQTTControlChange(boolean on) {
        if (on) {
            Runner.execute(new MQTTControl(cam, Command.MQTTStatus.ON));
        } else {
            Runner.execute(new MQTTControl(cam, Command.MQTTStatus.OFF));
        }
        getIntent().putExtra("mqttControl", on);
    }

    @Override
    public void onCalibrateClick() {
        final Toast toast = Toast.makeText(getApplicationContext(), "Calibrating", Toast.LENGTH_SHORT);
        // The "Calibrating" toast appears only after the camera reports success; on error its text
        // is replaced with the translated HTTP error.
        Runner.execute(new Calibrate(cam), new EventCommand() {
            @Override
            public void onBeforeSend() {

            }

            @Override
            public void onSuccess(String result) {
                toast.show();
            }

            @Override
            public void onError(int http) {
                toast.setText(Runner.errorCodeTranslate(http));
                toast.show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onAudioTestClick() {
        final Toast toast = Toast.makeText(getApplicationContext(), "Audio testing", Toast.LENGTH_SHORT);
        Runner.execute(new AudioTest(cam), new EventCommand() {
            @Override
            public void onBeforeSend() {

            }

            @Override
            public void onSuccess(String result) {
                toast.show();
            }

            @Override
            public void onError(int http) {
                toast.setText(Runner.errorCodeTranslate(http));
                toast.show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onRebootClick() {
        // The toast is shown before sending; a later error reuses it to show the translated HTTP
        // error code.
        final Toast toast = Toast.makeText(getApplicationContext(), "Reboot", Toast.LENGTH_SHORT);
        toast.show();
        Runner.execute(new Reboot(cam), new EventCommand() {
            @Override
            public void onBeforeSend() {

            }

            @Override
            public void onSuccess(String result) {
                Intent listActivity = new Intent(getApplicationContext(), ListActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // After a successful reboot, ListActivity receives this camera's id under "open".
                listActivity.putExtra("open", cam.getId());
                startActivity(listActivity);
            }

            @Override
            public void onError(int http) {
                toast.setText(Runner.errorCodeTranslate(http));
                toast.show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onShutdownClick() {
        final Toast toast = Toast.makeText(getApplicationContext(), "Shutdown", Toast.LENGTH_SHORT);
        toast.show();
        Runner.execute(new Shutdown(cam), new EventCommand() {
            @Override
            public void onBeforeSend() {

            }

            @Override
            public void onSuccess(String result) {
                Intent listActivity = new Intent(getApplicationContext(), ListActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // After a successful shutdown, ListActivity receives this camera's id under
                // "focus" instead of "open".
                listActivity.putExtra("focus", cam.getId());
                startActivity(listActivity);
            }

            @Override
            public void onError(int http) {
                toast.setText(Runner.errorCodeTranslate(http));
                toast.show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    //-------------------------------------------------------- State Config Region ---------------------------------------------------------//
}

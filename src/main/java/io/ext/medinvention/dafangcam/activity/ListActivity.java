/*
 * Lists stored Cams from a DataSourceManager cursor and turns gestures on rows into navigation.
 * The row binder reloads each Cam by the cursor's column 0 and draws tag texts and a preview
 * image. The "#<id>" text it puts in the id view is the only link from a row view back to its Cam;
 * goToPlay, goToUpdate, goToRemoteContent and findCamRows all parse or match it. A tap plays the
 * Cam, a long press or left swipe opens update, and a right swipe opens remote content. The
 * "message", "open" and "focus" extras show a snackbar, autoplay a Cam after 3 s, or focus its row
 * after 0.5 s.
 */
package io.ext.medinvention.dafangcam.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.ext.medinvention.dafangcam.R;
import io.ext.medinvention.dafangcam.command.Command;
import io.ext.medinvention.dafangcam.command.EventCommand;
import io.ext.medinvention.dafangcam.command.StartV4l2RTSPServer;
import io.ext.medinvention.dafangcam.command.StopV4l2RTSPServer;
import io.ext.medinvention.dafangcam.data.Cam;
import io.ext.medinvention.dafangcam.data.DataSourceManager;
import io.ext.medinvention.dafangcam.fragment.MultiPlayerDialogFragment;
import io.ext.medinvention.dafangcam.listener.OnSwipeTouchListener;
import io.ext.medinvention.dafangcam.runner.Runner;
import io.ext.medinvention.dafangcam.util.Logger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Activity listing the Cams
 */

public class ListActivity extends AppCompatActivity {

    private static final String TAG = "ListActivity";
    private DataSourceManager dbManager;

    private ListView listView;

    private SimpleCursorAdapter adapter;

    /**
     * Paired by position with to. SimpleCursorAdapter needs each name to exist as a cursor column.
     * The binder ignores the column value for the id, uri, control, secured and secured_rtsp views
     * and reads the Cam instead. So "username" and the second "_id" only have to exist; their
     * values are never shown.
     */
    final String[] from = new String[]{"_id", "name", "uri", "control", "username", "_id", "preview"};

    final int[] to = new int[]{R.id.id, R.id.name, R.id.uri, R.id.control, R.id.secured, R.id.secured_rtsp, R.id.cam_preview};


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        this.dbManager = new DataSourceManager(this);
        this.dbManager.open();
        // This cursor feeds the adapter for the life of the activity; its columns must include
        // every name in from.
        Cursor cursor = this.dbManager.fetch();


        listView = (ListView) findViewById(R.id.list_view);
        // The empty view is shown in place of the list while the adapter has no rows.
        listView.setEmptyView(findViewById(R.id.empty));


        adapter = new SimpleCursorAdapter(this, R.layout.activity_view, cursor, from, to, 0);

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Runs once for each of the seven views in to, so every row costs seven lookups by
                // the long in the cursor's column 0.
                Cam cam = dbManager.find(cursor.getLong(0));
                // A Cam that can't be found falls back to the adapter's default binding, which
                // shows the raw column value.
                if (cam == null) {
                    return false;
                }
                // goToPlay, goToUpdate and goToRemoteContent drop the "#" with substring(1) and
                // parse the rest, and findCamRows matches this exact text, so the format must stay
                // in step with them.
                if (view.getId() == R.id.id) {
                    ((TextView) view).setText("#" + cam.getId());
                    return true;

                }

                 else if (view.getId() == R.id.uri) {
                    if (cam.getUri() != null && !TextUtils.isEmpty(cam.getUri())) {

                        try {
                            URL url = new URL(cam.getUri().replace("rtsp", "http"));
                            ((TextView) view).setText((-1 != url.getPort()) ? url.getHost() + ":" + url.getPort() : url.getHost());
                        } catch (MalformedURLException e) {
                            ((TextView) view).setText("");
                        }

                    }
                    return true;

                } else if (view.getId() == R.id.control) {
                    // A row view may be reused from another cam, so each tag is set or cleared.
                    if (cam.getControl() != null && !TextUtils.isEmpty(cam.getControl())) {
                        ((TextView) view).setText("#dafang");
                    } else {
                        ((TextView) view).setText("");
                    }
                    return true;
                } else if (view.getId() == R.id.secured) {
                    // hasCredentials decides the tag; the "username" column bound to this view is
                    // not read.
                    if (cam.hasCredentials()) {
                        ((TextView) view).setText("#secured");
                    } else {
                        ((TextView) view).setText("");
                    }
                    return true;
                } else if (view.getId() == R.id.secured_rtsp) {
                    if (cam.isSecuredRTSP()) {
                        ((TextView) view).setText("#securedrtsp");
                    } else {
                        ((TextView) view).setText("");
                    }
                    return true;
                } else if (view.getId() == R.id.cam_preview) {
                    // Here columnIndex is the "preview" column; the image is set only when the stored
                    // path names an existing file, and cleared before.
                    ((ImageView) view).setImageDrawable(null);
                    // Only this branch uses the cursor value: columnIndex here is the "preview"
                    // column.
                    String previewPath = cursor.getString(columnIndex);
                    if (!TextUtils.isEmpty(previewPath)) {
                        try {
                            File file = new File(previewPath);
                            if (file.exists()) {
                                ((ImageView) view).setImageURI(Uri.fromFile(file));
                            }
                        } catch (Exception ignored) {
                            // not an image file
                        }
                    }
                    return true;
                }

                // false hands the view to SimpleCursorAdapter's default text binding; the name
                // view always ends here, so it shows the name column as stored.
                return false;
            }
        });
        adapter.notifyDataSetChanged();

        listView.setAdapter(adapter);

        // One dialog shared by the tap and "open" paths; goToPlay shows it only while it restarts
        // the server.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Waiting for RTSPServer restarting...");
        pDialog.setCancelable(false);

        listView.setOnTouchListener(new OnSwipeTouchListener(getApplicationContext()) {
            @Override
            public void onSwipeLeft(MotionEvent start, MotionEvent end) {
                // pointToPosition gives an adapter position, and subtracting the first visible
                // position turns it into a child index. A point on no row gives -1, the index
                // falls out of range, and getChildAt returns null.
                int startPosition = listView.pointToPosition((int) start.getX(), (int) start.getY());
                View firstView = listView.getChildAt(startPosition - listView.getFirstVisiblePosition());
                int endPosition = listView.pointToPosition((int) end.getX(), (int) end.getY());
                View lastView = listView.getChildAt(endPosition - listView.getFirstVisiblePosition());

                // Both ends must land on the same row view, so a swipe that crosses rows or leaves
                // the list does nothing.
                if (null != firstView && firstView == lastView) {
                    goToUpdate(firstView);
                }
            }

            @Override
            public void onSwipeRight(MotionEvent start, MotionEvent end) {
                int startPosition = listView.pointToPosition((int) start.getX(), (int) start.getY());
                View firstView = listView.getChildAt(startPosition - listView.getFirstVisiblePosition());
                int endPosition = listView.pointToPosition((int) end.getX(), (int) end.getY());
                View lastView = listView.getChildAt(endPosition - listView.getFirstVisiblePosition());

                if (null != firstView && firstView == lastView) {
                    goToRemoteContent(firstView);
                }
            }

            @Override
            public void onTap(MotionEvent e) {
                int position = listView.pointToPosition((int) e.getX(), (int) e.getY());
                View firstView = listView.getChildAt(position - listView.getFirstVisiblePosition());
                if (null != firstView) {
                    // A tap plays the Cam, restarting its RTSP server first when goToPlay calls
                    // for it.
                    goToPlay(pDialog, firstView);
                }
            }

            @Override
            public void onLongClick(MotionEvent e) {
                int position = listView.pointToPosition((int) e.getX(), (int) e.getY());
                View firstView = listView.getChildAt(position - listView.getFirstVisiblePosition());
                if (null != firstView) {
                    // A long press opens the same update screen as a left swipe.
                    goToUpdate(firstView);
                }
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.createCam);
        // The button opens CreateActivity, which returns here with a "message" extra after saving.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent create_intent = new Intent(getApplicationContext(), CreateActivity.class);
                startActivity(create_intent);
            }
        });

        // Shows the confirmation CreateActivity passes in. The extra is removed from getIntent()
        // after use, so later reads of the intent no longer see it.
        if (getIntent().hasExtra("message")) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.mainview), getIntent().getStringExtra("message"), Snackbar.LENGTH_SHORT);
            View snackbarView = snackbar.getView();
            TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.warning));
            snackbar.show();
            getIntent().removeExtra("message");
        }
        // "open" carries a Cam id. findCamRows can only find row views that exist, so the lookup
        // runs 3 s later, once the list has had time to create them; a Cam whose row is not on
        // screen is not played.
        if (getIntent().hasExtra("open")) {
            pDialog.show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final long camId = getIntent().getLongExtra("open", 0);
                    ArrayList<View> camViewMatching = findCamRows(camId);
                    // Play starts only on a single match.
                    // The dialog shown for the wait is up again only if goToPlay restarts the server.
                    pDialog.dismiss();
                    if (1 == camViewMatching.size()) {
                        goToPlay(pDialog, camViewMatching.get(0));
                    }
                    getIntent().removeExtra("open");
                }
            }, 3 * 1000); // after 3 second (or 3000 miliseconds), the task will be active.
        }

        // Same delayed lookup as "open", but it only gives focus to the single matching row, after
        // 0.5 s.
        if (getIntent().hasExtra("focus")) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final long camId = getIntent().getLongExtra("focus", 0);
                    ArrayList<View> camViewMatching = findCamRows(camId);
                    if (1 == camViewMatching.size()) {
                        camViewMatching.get(0).requestFocus();
                    }
                    getIntent().removeExtra("focus");
                }
            }, 500); // after 0.5 second (or 500 miliseconds), the task will be active.
        }
    }

    /**
     * The list's views whose text is exactly "#<camId>". findViewsWithText matches
     * case-insensitive substrings, so "#1" also hits "#12"; those are dropped.
     */
    private ArrayList<View> findCamRows(long camId) {
        ArrayList<View> camViewMatching = new ArrayList<View>();
        // Searches only the ListView's current children, so only rows that have views at this
        // moment can match.
        findViewById(R.id.list_view).findViewsWithText(camViewMatching, "#" + camId, View.FIND_VIEWS_WITH_TEXT);
        for (Iterator<View> it = camViewMatching.iterator(); it.hasNext(); )
            if (!("#" + camId).equals(((TextView) it.next()).getText().toString())) it.remove();
        return camViewMatching;
    }

    /**
     * Resolves the row's Cam from its "#<id>" text. A Cam with a control URI and auto restart gets
     * its V4L2 RTSP server stopped and started again before PlayActivity opens; any other Cam
     * opens PlayActivity at once.
     */
    private void goToPlay(final ProgressDialog pDialog, View firstView) {
        TextView camId = (TextView) firstView.findViewById(R.id.id);
        this.dbManager = new DataSourceManager(this);
        this.dbManager.open();
        // substring(1) drops the "#" written by the binder; text that is not a number after it
        // makes Long.valueOf throw NumberFormatException.
        final Cam cam = this.dbManager.find(Long.valueOf(camId.getText().toString().substring(1)));
        if (null == cam) {
            Logger.e(TAG, "Can't go to play, Cam with Id " + camId.getText().toString() + " not found !");
            return;
        }

        final Intent play_intent = new Intent(getApplicationContext(), PlayActivity.class);
        play_intent.putExtra("id", cam.getId());
        String control = cam.getControl();
        if (null != control && !TextUtils.isEmpty(control) && cam.isAutoRestartServer()) {
            pDialog.show();

            // Start is issued from the stop's onComplete, so it runs after the stop whatever its
            // outcome; errors from both commands are ignored.
            Runner.execute(new StopV4l2RTSPServer(cam), new EventCommand() {
                @Override
                public void onSuccess(String responseMessage) {
                }

                @Override
                public void onError(int code) {
                }

                @Override
                public void onComplete() {
                    // Stream type: H264 only when the stored server type equals H264's name; any
                    // other value, null included, gives MJPEG.
                    Runner.execute(new StartV4l2RTSPServer(cam, Command.RTSPStreamType.H264.toString().equals(cam.getServerType()) ? Command.RTSPStreamType.H264 : Command.RTSPStreamType.MJPEG), new EventCommand() {
                        @Override
                        public void onSuccess(String responseMessage) {
                        }

                        @Override
                        public void onError(int code) {
                        }

                        @Override
                        public void onComplete() {
                            pDialog.dismiss();
                            // PlayActivity opens from the start's onComplete, after the restart
                            // has finished; it gets the Cam id in the "id" extra.
                            startActivity(play_intent);
                        }

                        @Override
                        public void onBeforeSend() {
                        }
                    });
                }

                @Override
                public void onBeforeSend() {
                }
            });

        } else {

            startActivity(play_intent);
        }
    }

    /**
     * Resolves the Cam from the row's "#<id>" text as goToPlay does, then opens UpdateActivity
     * with its id in the "id" extra.
     */
    private void goToUpdate(View view) {
        TextView camId = (TextView) view.findViewById(R.id.id);
        dbManager = new DataSourceManager(this);
        dbManager.open();
        Cam cam = dbManager.find(Long.valueOf(camId.getText().toString().substring(1)));
        if (null == cam) {
            Logger.e(TAG, "Can't go to update, Cam with Id " + camId.getText().toString() + " not found !");
            return;
        }

        Intent update_intent = new Intent(getApplicationContext(), UpdateActivity.class);
        update_intent.putExtra("id", cam.getId());
        startActivity(update_intent);
    }

    /**
     * Same id lookup as goToUpdate, but it opens RemoteContentActivity.
     */
    private void goToRemoteContent(View view) {
        TextView camId = (TextView) view.findViewById(R.id.id);
        dbManager = new DataSourceManager(this);
        dbManager.open();
        Cam cam = dbManager.find(Long.valueOf(camId.getText().toString().substring(1)));
        if (null == cam) {
            Logger.e(TAG, "Can't go to remote content, Cam with Id " + camId.getText().toString() + " not found !");
            return;
        }

        Intent remote_content_intent = new Intent(getApplicationContext(), RemoteContentActivity.class);
        remote_content_intent.putExtra("id", cam.getId());
        startActivity(remote_content_intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item shows an about dialog built from the HTML string resource.
        if (item.getItemId() == R.id.info){
            View aboutView = LayoutInflater.from(this).inflate(R.layout.prompt_view, null);
            AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(this);
            aboutDialogBuilder
                    .setView(aboutView);
            TextView textView = (TextView) aboutView.findViewById(R.id.textView);
            // Setting LinkMovementMethod makes the links in the HTML body respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(Html.fromHtml(getResources().getString( R.string.about_body)));
            aboutDialogBuilder.setTitle(getResources().getString( R.string.app_name));
            // display dialog as Info
            aboutDialogBuilder
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();

        }
        // The multi item opens MultiPlayerDialogFragment; both items then fall through to the
        // superclass handler.
        if (item.getItemId() == R.id.multi){
                    MultiPlayerDialogFragment multi = new MultiPlayerDialogFragment();
                    multi.show(getSupportFragmentManager(), "MultiPlayerDialogFragment");
        }
        return super.onOptionsItemSelected(item);
    }

}

/*
 * Shows a camera's remote storage as a tree and lets the user download files from it. onCreate
 * loads the Cam named by the "id" intent extra and starts ListActivity if the cam is missing or
 * has no control value. Otherwise it installs an empty tree and asks the camera whether its FTP
 * server runs, starting it if not; only after that succeeds does it call load. load hands basePath
 * to GetContentTask, which fetches the listing off the UI thread and rebuilds the tree, while
 * download hands a node's RemoteFile to DownloadTask. Both tasks swap treeHeader to a wait message
 * and put the saved text back when done.
 */
package io.ext.medinvention.dafangcam.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import io.ext.medinvention.dafangcam.R;
import io.ext.medinvention.dafangcam.command.Command;
import io.ext.medinvention.dafangcam.command.EventCommand;
import io.ext.medinvention.dafangcam.command.FTP;
import io.ext.medinvention.dafangcam.command.GetState;
import io.ext.medinvention.dafangcam.data.Cam;
import io.ext.medinvention.dafangcam.data.DataSourceManager;
import io.ext.medinvention.dafangcam.holder.TreeHolder;
import io.ext.medinvention.dafangcam.runner.Runner;
import io.ext.medinvention.dafangcam.util.Logger;
import io.ext.medinvention.dafangcam.util.RemoteDirectory;
import io.ext.medinvention.dafangcam.util.RemoteFile;
import io.ext.medinvention.dafangcam.util.RemoteImage;
import io.ext.medinvention.dafangcam.util.RemoteLoader;
import io.ext.medinvention.dafangcam.util.RemoteNode;
import io.ext.medinvention.dafangcam.util.RemoteVideo;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

public class RemoteContentActivity extends AppCompatActivity {
    private final static String TAG = "RemoteContentActivity";
    /**
     * Directory on the camera whose content load lists; it is public, static and not final, so any
     * change affects every later load.
     */
    public static String basePath = "/system/sdcard/DCIM";
    private DataSourceManager dbManager;
    private ViewGroup containerView;
    private TextView treeHeader;
    private Cam cam;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_content);
        dbManager = new DataSourceManager(this);
        dbManager.open();
        // A missing extra yields 0, which is passed to find like any other id.
        long id = getIntent().getLongExtra("id", 0);
        cam = dbManager.find(id); // fetch camera
        // The database is closed right after the single lookup, so the activity holds no open
        // connection afterwards.
        dbManager.close();

        // A cam without a control value is handled exactly like a cam that was not found.
        if (cam == null || TextUtils.isEmpty(cam.getControl())) {
            Logger.e(TAG, "Unable to access cam with Id " + id + " not found / without control !");
            // This activity is not finished here; it only starts ListActivity with CLEAR_TOP.
            startActivity(new Intent(getApplicationContext(), ListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            containerView = (ViewGroup) findViewById(R.id.container);
            treeHeader = (TextView) findViewById(R.id.treeHeader);
            treeHeader.setText(cam.getName());
            // Placeholder tree shown until GetContentTask replaces the container's views.
            final TreeNode root = TreeNode.root(); // create root element
            AndroidTreeView tView = new AndroidTreeView(this, root);
            tView.setDefaultAnimation(true);
            tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
            tView.setDefaultViewHolder(TreeHolder.class);
            containerView.addView(tView.getView());

            // Check if FTP server status is on
            final ProgressDialog pDialog = new ProgressDialog(this);
            pDialog.setMessage("Waiting for Checking FTP Server...");
            // Not cancelable, so it stays up until one of the callbacks below dismisses it.
            pDialog.setCancelable(false);
            Runner.execute(new GetState(cam, Command.ServiceType.FTP_SERVER), new EventCommand() {
                public void onBeforeSend() {
                    pDialog.show();
                }

                public void onSuccess(final String s) {
                    // The server counts as running only if the reply contains "PID:", whitespace,
                    // digits and then "'>ftp_server"; for example "PID: 1234'>ftp_server" matches,
                    // and any other reply triggers a start command.
                    Boolean isStarted = Pattern.compile("PID:\\s+([0-9]+)'>ftp_server").matcher(s).find();
                    if (!isStarted) { // start FTP Server
                        // The dialog stays open across both commands; this second callback set is
                        // the one that dismisses it.
                        Runner.execute(new FTP(cam, Command.FTPServerStatus.ON), new EventCommand() {
                            public void onBeforeSend() {
                                pDialog.setMessage("Try to start FTP Server");
                            }
                            public void onSuccess(final String s) {
                                pDialog.dismiss();
                                // The listing is fetched only after the start command reported
                                // success; on error nothing is loaded.
                                load(cam);
                            }
                            public void onError(final int code) {
                                pDialog.dismiss();
                                Toast.makeText(RemoteContentActivity.this.getApplicationContext(), "Error on starting FTP Server !", Toast.LENGTH_LONG).show();
                            }
                            public void onComplete() {
                            }
                        });
                    } else {
                        pDialog.dismiss();
                        load(cam);
                    }
                }
                public void onError(final int code) {
                    pDialog.dismiss();
                    Toast.makeText(RemoteContentActivity.this.getApplicationContext(), "Error on getting status of FTP Server !", Toast.LENGTH_LONG).show();
                }
                public void onComplete() {
                }
            });
        }
    }
    /**
     * The node's value must be an IconTreeItem whose node is a RemoteFile, otherwise the cast
     * throws; the header text is saved first so DownloadTask can restore it.
     */
    public void download(TreeNode node) {
        String treeHeaderStr = (String) treeHeader.getText();
        treeHeader.setText("Downloading, please wait ...");
        new DownloadTask(cam, treeHeaderStr).execute((RemoteFile) ((TreeHolder.IconTreeItem) node.getValue()).node);
    }

    private void load(Cam cam) {
        String treeHeaderStr = (String) treeHeader.getText();
        treeHeader.setText("Loading, please wait ...");
        // fetch remote content
        RemoteDirectory remoteDirectory = new RemoteDirectory(cam.getName(), basePath);
        new GetContentTask(cam, this, treeHeaderStr).execute(remoteDirectory);
    }
    private class GetContentTask extends AsyncTask<RemoteDirectory, Void, List<RemoteNode>> {
        private Context context;
        private RemoteLoader remoteLoader;
        private String originalText;
        /**
         * Set in doInBackground and read in onPostExecute, so it holds the directory that was
         * actually listed.
         */
        private RemoteDirectory directory;

        public GetContentTask(Cam cam, Context context, String originalText) {
            this.context = context;
            this.originalText = originalText;
            this.remoteLoader = new RemoteLoader(cam);
        }

        @Override
        protected List<RemoteNode> doInBackground(RemoteDirectory... remoteDirectory) {
            directory = remoteDirectory[0];
            // A null result marks a failed fetch, which onPostExecute reports with a toast.
            return remoteLoader.getContent(remoteDirectory[0]);
        }

        @Override
        protected void onPostExecute(List<RemoteNode> FTPContent) {
            // create the root node of treeview
            TreeNode root = TreeNode.root();
            // The camera node is added even when the fetch failed, so the tree still shows an
            // empty root folder.
            TreeNode node = new TreeNode(new TreeHolder.IconTreeItem(R.string.ic_camera, cam.getName(), directory));
            AndroidTreeView tView = new AndroidTreeView(context, root);

            if (FTPContent == null) {
                Toast.makeText(RemoteContentActivity.this.getApplicationContext(), "Error on getting FTP content !", Toast.LENGTH_LONG).show();
            } else {
                addChildren(node, FTPContent);
            }
            root.addChild(node);

            // config tree
            tView.setDefaultAnimation(true);
            tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
            tView.setDefaultViewHolder(TreeHolder.class);
            // Drops the placeholder tree from onCreate, or the tree from an earlier load, before
            // adding the new one.
            containerView.removeAllViews();
            containerView.addView(tView.getView());
            treeHeader.setText(originalText);
        }

        /**
         * Walks the list depth first, recursing into each directory before attaching it, so the
         * whole listing is built in one pass.
         */
        private void addChildren(TreeNode node, List<RemoteNode> remoteNodes) {
            // foreach node
            for (int i = 0; i < remoteNodes.size(); i++) {
                // Within files, the nested checks pick the icon: photo for images, camera for
                // videos, generic file for anything else.
                if (remoteNodes.get(i) instanceof RemoteFile) { // create File or Image or Video node
                    if (remoteNodes.get(i) instanceof RemoteImage) {
                        node.addChild(new TreeNode(new TreeHolder.IconTreeItem(R.string.ic_photo, remoteNodes.get(i).getName(), remoteNodes.get(i))));
                    } else if (remoteNodes.get(i) instanceof RemoteVideo) {
                        node.addChild(new TreeNode(new TreeHolder.IconTreeItem(R.string.ic_videocam, remoteNodes.get(i).getName(), remoteNodes.get(i))));
                    } else {
                        node.addChild(new TreeNode(new TreeHolder.IconTreeItem(R.string.ic_drive_file, remoteNodes.get(i).getName(), remoteNodes.get(i))));
                    }
                }
                // A separate check rather than an else, so an entry is tested as a directory
                // regardless of the file branch.
                if (remoteNodes.get(i) instanceof RemoteDirectory) { // create Directory node
                    TreeNode nodeFolder = new TreeNode(new TreeHolder.IconTreeItem(R.string.ic_folder, remoteNodes.get(i).getName(), remoteNodes.get(i)));
                    addChildren(nodeFolder, ((RemoteDirectory) remoteNodes.get(i)).getChildrens());
                    node.addChild(nodeFolder);
                }
            }
        }
    }
    private class DownloadTask extends AsyncTask<RemoteFile, Void, File> {
        private RemoteLoader remoteLoader;
        private String originalText;

        public DownloadTask(Cam cam, String originalText) {
            this.originalText = originalText;
            this.remoteLoader = new RemoteLoader(cam);
        }

        @Override
        protected File doInBackground(RemoteFile... remoteFiles) {
            // A null File means the download failed; onPostExecute turns it into the failure
            // message.
            return remoteLoader.download(remoteFiles[0]);
        }

        @Override
        protected void onPostExecute(File file) {
            String message;
            if (file == null) {
                message = "File doesn't be downloaded, please check log for more information !";
            } else {
                message = "Your file was downloaded and saved at : " + file.getAbsolutePath();
            }
            Toast.makeText(RemoteContentActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            // Restores the header text captured when download was called.
            treeHeader.setText(originalText);
        }
    }
}

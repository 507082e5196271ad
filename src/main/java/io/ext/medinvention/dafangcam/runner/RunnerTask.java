/*
 * Performs one HTTP request for an AbstractCommand on a background thread and reports the outcome
 * to an optional EventCommand on the UI thread. doInBackground builds the request from the
 * command: its URI, its credentials and an optional POST body. Auth failures, redirects and
 * exceptions are mapped to the status codes declared here; otherwise the command parses the
 * response body. onPreExecute, onPostExecute and onCancelled then call the EventCommand's
 * onBeforeSend, then onSuccess or onError, and finally onComplete.
 */
package io.ext.medinvention.dafangcam.runner;

import android.os.AsyncTask;

import io.ext.medinvention.dafangcam.command.AbstractCommand;
import io.ext.medinvention.dafangcam.command.EventCommand;
import io.ext.medinvention.dafangcam.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class RunnerTask extends AsyncTask<AbstractCommand, Void, RunnerResponse> {

    private static final String TAG = "RunnerTask";

    /**
     * Negative values mark failures detected by this task and zero marks cancellation; a
     * successful call carries the real HTTP status instead. Runner.errorCodeTranslate turns these
     * into messages.
     */
    public static int URLFORMAT = -1;
    public static int IOERROR = -2;
    public static int APPERROR  = -3;
    public static int FORBIDDEN = -4;
    public static int SSLERROR = -5;
    public static int CANCEL = 0;
    public static int REDIRECTION = -6;

    /**
     * Null when the no-argument constructor is used, in which case every callback below is
     * skipped.
     */
    private EventCommand eventCommand;

    public RunnerTask(EventCommand eventCommand) {
        this.eventCommand = eventCommand;
    }

    public RunnerTask() {}

    @Override
    protected RunnerResponse doInBackground(AbstractCommand... commands) {
            InputStream is = null;
            // Only the first command is run, and any further commands passed to execute are
            // ignored.
            AbstractCommand command = commands[0];

        try {
            URL url = new URL(command.getURI());

            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            if (command.mustDisableSSL() && conn instanceof HttpsURLConnection)
                disableSSLChecking((HttpsURLConnection) conn);
            // The connect timeout is 5 s and each read gets 10 s; a timeout surfaces as an
            // IOException and so becomes IOERROR.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", "dafang-app-v0.1");

            // The credentials are sent unchanged after "Basic ", so getCredentials must already
            // return the encoded user:password token.
            if (command.getCredentials() != null)
                conn.setRequestProperty("Authorization", "Basic " + command.getCredentials());

            // A non-null body switches the request to POST, and otherwise the default GET is sent.
            // The body is written before getResponseCode, which is the call that sends the request
            // and reads the status.
            if (command.getData() != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream outputStream = conn.getOutputStream();
                outputStream.write(command.getData().getBytes());
            }

            int response = conn.getResponseCode();

            // Both 401 and 403 are reported as FORBIDDEN, without reading a body.
            if (HttpURLConnection.HTTP_FORBIDDEN == response || HttpURLConnection.HTTP_UNAUTHORIZED == response) {
                conn.disconnect();
                return new RunnerResponse("Unauthorized/Forbidden", FORBIDDEN);
            }


            // HttpURLConnection follows same-protocol redirects itself, so these codes arrive here
            // mainly when the Location changes scheme. The target is logged and reported rather
            // than followed.
            if (HttpURLConnection.HTTP_MOVED_PERM == response
                    || HttpURLConnection.HTTP_MOVED_TEMP == response
                    || HttpURLConnection.HTTP_SEE_OTHER == response) {

                String newUrl = conn.getHeaderField("Location");
                conn.disconnect();

                Logger.e(TAG, "Redirection to : " + newUrl);

                return new RunnerResponse("Redirection to : " + newUrl, REDIRECTION);
            }

            is = conn.getInputStream();
            // Other error statuses reach getInputStream, which throws IOException for 4xx and 5xx
            // codes, so they end up as IOERROR.
            String content = command.parseResponse(is);

            conn.disconnect();
            // The real status is kept in the response, which lets onPostExecute treat a 2xx here
            // as success.
            return new RunnerResponse(content, response, is);
        }
        catch(MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so this catch has to stay ahead
            // of the IOException one.
            return new RunnerResponse("Malformed URL : "+e.getMessage(), URLFORMAT);
        } catch (KeyManagementException | NoSuchAlgorithmException | CertPathValidatorException e) {
            return new RunnerResponse("SSL ERROR : "+e.getMessage(), SSLERROR);
        } catch (IOException e) {
            // Certificate failures that arrive wrapped in an IOException are recognised by their
            // message text and still reported as SSLERROR.
            if (e.getMessage() != null && e.getMessage().contains("CertPathValidatorException"))
                return new RunnerResponse("SSL ERROR : "+e.getMessage(), SSLERROR);

            return new RunnerResponse("IO ERROR : "+e.getMessage(), IOERROR);
        } catch (Exception e) {
            // Any remaining exception, such as a runtime error from parseResponse, becomes
            // APPERROR.
            return new RunnerResponse("ERROR : "+e.getMessage(), APPERROR);
        }
    }


    private static final HostnameVerifier ACCEPT_ALL_HOSTS = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return true;
        }
    };

    private static void disableSSLChecking(HttpsURLConnection conn) throws KeyManagementException, NoSuchAlgorithmException {
        conn.setSSLSocketFactory(trustAllSocketFactory());
        conn.setHostnameVerifier(ACCEPT_ALL_HOSTS);
    }

    protected static void disableSSLChecking() throws KeyManagementException, NoSuchAlgorithmException {
        HttpsURLConnection.setDefaultSSLSocketFactory(trustAllSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(ACCEPT_ALL_HOSTS);
    }

    private static SSLSocketFactory trustAllSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {

        TrustManager[] trustAllCerts = new TrustManager[] {
                new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkClientTrusted(
                            X509Certificate[] certs, String authType) throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(
                            X509Certificate[] certs, String authType) throws CertificateException {
                    }
                }
        };

        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustAllCerts, new SecureRandom());
        return sslContext.getSocketFactory();
    }


    @Override
    protected void onPreExecute() {
        try {
            // Runs on the UI thread before doInBackground; if the callback throws, the error is
            // only logged and the request still runs.
            if (eventCommand != null) eventCommand.onBeforeSend();
        } catch (Exception e) {
            Logger.e(TAG, "ERROR on before send : "+e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(RunnerResponse response) {
        // Negative codes carry an error description as their content, which is written to the log.
        if (response.getCode() < 0)
            Logger.e(TAG, response.getContent());

        try {
            if (eventCommand != null) {
                // onSuccess is called only when the content is non-null and the status is 2xx.
                // Every code set by this task is zero or negative, so it goes to onError; for
                // example FORBIDDEN calls onError(-4). A 200 with null content from parseResponse
                // calls onError(200).
                if (response.getContent() == null || response.getCode() >= 300 || response.getCode() < 200)
                    eventCommand.onError(response.getCode());
                else
                    eventCommand.onSuccess(response.getContent());
            }
        } catch (Exception e) {
            Logger.e(TAG, "ERROR on post execute : "+e.getMessage());
        }

        try {
            // Runs after either branch above, even when that branch threw.
            if (eventCommand != null) eventCommand.onComplete();
        } catch (Exception e) {
            Logger.e(TAG, "ERROR on complete : "+e.getMessage());
        }
    }

    @Override
    protected void onCancelled() {
        // When the task is cancelled, onPostExecute is not run, so the callback only gets
        // onError(CANCEL) and never onComplete.
        if (eventCommand != null) eventCommand.onError(CANCEL);
    }
}

/*
 * Stand-in for a Dafang camera, a device that is not here. It answers the app's scripts over HTTP
 * (or HTTPS with a self-signed certificate made at start), keeps the state that the commands
 * change, serves /system/sdcard/DCIM over FTP on port 21 (Apache FtpServer) and accepts TCP
 * connections on an RTSP port so that a stream can be opened.
 *
 *   Camera --port 8080 --rtsp 8554 [--user admin --password secret] [--https]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * Answers HTTP requests for the camera's CGI scripts, or HTTPS ones when a key made by keytool is
 * in place, and logs each request in requests; it keeps the on/off flags for LEDs, IR, RTSP
 * streams and scripts in states, which the constructor seeds with blue_led, ir_cut and rtsp_h264
 * on. handle checks Basic authorization when a user is set and serves a newly drawn JPEG for
 * currentpic.cgi; for any other script it calls answer, and action for action.cgi, under the
 * object's lock, and replies 400 when they return null. Motion tracking is kept apart from states:
 * set_region_of_interest sets it, and state("motion_tracking") reads it back. A daemon thread logs
 * "rtsp" for each connection and then closes it. An Apache FtpServer on the fixed port 21 serves a
 * temporary folder holding pictures, a 4096-byte zero-filled video, a log and a dated subfolder.
 * WithCamera starts it with port 0, so the system picks free ports that controlUrl and rtspUri
 * report, and close stops the HTTP, RTSP and FTP servers.
 */
public class Camera implements Closeable {

    /** The scripts that scripts.cgi starts and stops; their state goes by the name with underscores. */
    private static final List<String> SCRIPTS = Arrays.asList(
            "auto-night-detection", "sound-on-startup", "mqtt-status", "mqtt-control", "recording", "ftp_server");
    /** What action.cgi turns on and off with name_on and name_off. */
    private static final List<String> SWITCHES = Arrays.asList("yellow_led", "blue_led", "ir_led", "ir_cut", "motion_detection");
    private static final List<String> ACKNOWLEDGED = Arrays.asList(
            "motor_left", "motor_right", "motor_up", "motor_down", "motor_calibrate", "audio_test", "reboot", "shutdown");

    /** Every request, as script and query, in the order it came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Boolean> states = new LinkedHashMap<>();
    private final Map<String, Integer> pids = new HashMap<>();
    private int nextPid = 1000;
    private boolean motionTracking;
    private int pictures;

    private final String user;
    private final String password;
    private final boolean https;
    private final HttpServer http;
    private final ServerSocket rtsp;
    private final FtpServer ftp;

    private Camera(int port, int rtspPort, String user, String password, boolean https) throws Exception {
        this.user = user;
        this.password = password;
        this.https = https;
        for (String name : SWITCHES) {
            states.put(name, false);
        }
        for (String name : SCRIPTS) {
            states.put(name.replace('-', '_'), false);
        }
        states.put("blue_led", true);
        states.put("ir_cut", true);
        states.put("rtsp_h264", true);
        states.put("rtsp_mjpeg", false);

        Path root = Files.createTempDirectory("camera");
        http = https ? HttpsServer.create(new InetSocketAddress(port), 0) : HttpServer.create(new InetSocketAddress(port), 0);
        if (https) {
            ((HttpsServer) http).setHttpsConfigurator(new HttpsConfigurator(selfSigned(root)));
        }
        http.createContext("/", this::handle);
        http.start();

        rtsp = new ServerSocket(rtspPort);
        Thread accept = new Thread(() -> {
            while (!rtsp.isClosed()) {
                try (Socket client = rtsp.accept()) {
                    requests.add("rtsp");
                } catch (IOException closed) {
                    // the camera was closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();

        ftp = ftp(fill(root), user, password);
    }

    public static Camera start(int port, int rtspPort, String user, String password, boolean https) throws Exception {
        return new Camera(port, rtspPort, user, password, https);
    }

    public String controlUrl() {
        return (https ? "https" : "http") + "://127.0.0.1:" + http.getAddress().getPort() + "/cgi-bin/action.cgi";
    }

    public String rtspUri() {
        return "rtsp://127.0.0.1:" + rtsp.getLocalPort() + "/unicast";
    }

    public synchronized boolean state(String name) {
        return name.equals("motion_tracking") ? motionTracking : states.get(name);
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        rtsp.close();
        ftp.stop();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String script = path.substring(path.lastIndexOf('/') + 1);
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? script : script + "?" + query);
        Map<String, String> params = parameters(query);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        String expected = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (expected != null && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"camera\"");
            send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (script.equals("currentpic.cgi")) {
            send(exchange, 200, "image/jpeg", picture(++pictures));
            return;
        }
        String answer;
        synchronized (this) {
            answer = answer(script, params.get("cmd"), params, parameters(body));
        }
        if (answer == null) {
            send(exchange, 400, "text/plain", ("Unknown command: " + script + " " + query).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "text/html", answer.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The camera's answer to one script, or null for a command it does not know. */
    private String answer(String script, String cmd, Map<String, String> params, Map<String, String> form) {
        switch (script) {
            case "state.cgi":
                return states.containsKey(cmd) ? (states.get(cmd) ? "ON" : "OFF") : null;
            case "scripts.cgi":
                if (cmd == null) {
                    StringBuilder listing = new StringBuilder("<html><body><ul>\n");
                    for (String name : SCRIPTS) {
                        Integer pid = pids.get(name);
                        listing.append(pid == null
                                ? "<li><a href='scripts.cgi?cmd=start&script=" + name + "'>" + name + "</a></li>\n"
                                : "<li><a href='scripts.cgi?cmd=stop&script=" + name + "' title='PID: " + pid + "'>" + name + "</a></li>\n");
                    }
                    return listing.append("</ul></body></html>").toString();
                }
                String name = params.get("script");
                if (!SCRIPTS.contains(name) || !(cmd.equals("start") || cmd.equals("stop"))) {
                    return null;
                }
                boolean start = cmd.equals("start");
                states.put(name.replace('-', '_'), start);
                if (start) {
                    pids.put(name, nextPid++);
                } else {
                    pids.remove(name);
                }
                return cmd + " " + name + ": OK";
            case "getMotionInfo.cgi":
                return "{\n\"motion_indicator_color\": 2,\n\"motion_tracking\": " + motionTracking + ",\n\"motion_timeout\": -1\n}";
            case "status.cgi":
                return "<html><head><title>Fang Hacks</title></head><body><h1>Fang Hacks</h1><pre>" + states + "</pre></body></html>";
            case "network.cgi":
                return "<pre>wlan0: inet 127.0.0.1</pre>";
            case "action.cgi":
                return action(cmd, form);
            default:
                return null;
        }
    }

    private String action(String cmd, Map<String, String> form) {
        if (cmd == null) {
            return null;
        }
        if (ACKNOWLEDGED.contains(cmd)) {
            return cmd + ": OK";
        }
        if (cmd.endsWith("_on") || cmd.endsWith("_off")) {
            String name = cmd.substring(0, cmd.lastIndexOf('_'));
            if (!SWITCHES.contains(name)) {
                return null;
            }
            states.put(name, cmd.endsWith("_on"));
            return cmd + ": OK";
        }
        switch (cmd) {
            case "h264_start":
            case "mjpeg_start":
                states.put("rtsp_h264", cmd.equals("h264_start"));
                states.put("rtsp_mjpeg", cmd.equals("mjpeg_start"));
                return cmd + ": OK";
            case "rtsp_stop":
                states.put("rtsp_h264", false);
                states.put("rtsp_mjpeg", false);
                return cmd + ": OK";
            case "toggle-rtsp-nightvision-on":
            case "toggle-rtsp-nightvision-off":
                boolean night = cmd.endsWith("-on");
                states.put("ir_led", night);
                states.put("ir_cut", !night);
                return cmd + ": OK";
            case "set_region_of_interest":
                motionTracking = "true".equals(form.get("motion_tracking"));
                return cmd + ": OK";
            case "showlog":
                return "<pre>" + String.join("\n", requests) + "</pre>";
            default:
                return null;
        }
    }

    private static Map<String, String> parameters(String encoded) {
        Map<String, String> parameters = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                parameters.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A JPEG picture whose colours change with each one taken. */
    static byte[] picture(int number) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(Color.HSBtoRGB(number * 0.1f, 0.6f, 0.8f)));
        graphics.fillRect(0, 0, 320, 180);
        graphics.setColor(Color.DARK_GRAY);
        graphics.fillRect(20 + (number * 30) % 240, 60, 60, 60);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The camera's SD card: a few pictures, a video, a log and a folder of the day before. */
    private static Path fill(Path root) throws IOException {
        Path dcim = Files.createDirectories(root.resolve("ftp/system/sdcard/DCIM"));
        Files.write(dcim.resolve("snapshot-1.jpg"), picture(1));
        Files.write(dcim.resolve("snapshot-2.jpg"), picture(2));
        Files.write(dcim.resolve("record-1.mp4"), new byte[4096]);
        Files.write(dcim.resolve("motion.log"), "motion detected\n".getBytes(StandardCharsets.UTF_8));
        Path day = Files.createDirectories(dcim.resolve("2026-12-16"));
        Files.write(day.resolve("snapshot-3.jpg"), picture(3));
        Files.write(day.resolve("snapshot-1.jpg"), picture(4));
        return root.resolve("ftp");
    }

    private static FtpServer ftp(Path home, String user, String password) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        if (user != null) {
            BaseUser account = new BaseUser();
            account.setName(user);
            account.setPassword(password);
            account.setHomeDirectory(home.toString());
            factory.getUserManager().save(account);
        }
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /** A TLS context with a self-signed certificate that keytool makes at start. */
    private static SSLContext selfSigned(Path dir) throws Exception {
        File store = dir.resolve("camera.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "camera", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=localhost",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "camera", "-keypass", "camera")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "camera".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "camera".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            options.put(args[i], args[i].equals("--https") ? "" : args[++i]);
        }
        Camera camera = start(Integer.parseInt(options.getOrDefault("--port", "8080")),
                Integer.parseInt(options.getOrDefault("--rtsp", "8554")),
                options.get("--user"), options.get("--password"), options.containsKey("--https"));
        System.out.println("Control URL: " + camera.controlUrl());
        System.out.println("RTSP URI:    " + camera.rtspUri());
        System.out.println("FTP:         port 21, /system/sdcard/DCIM");
    }
}

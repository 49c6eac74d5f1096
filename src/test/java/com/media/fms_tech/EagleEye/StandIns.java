package com.media.fms_tech.EagleEye;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The stand-ins that the tests share, started once per test JVM by stubs/start-standins.sh and
 * stopped when it ends: the portal on PORTAL, the camera on 8554, the streaming server on 1935.
 */
public final class StandIns {
    public static final String PORTAL = "http://127.0.0.1:18080";
    public static final File UPLOADS = new File("target/standins/uploads").getAbsoluteFile();
    public static final File RECORDED_STREAMS = new File("target/standins/rec").getAbsoluteFile();

    private StandIns() {
    }

    /** Starts them unless this JVM already did (a system property survives Robolectric's sandboxes). */
    public static synchronized void start() throws Exception {
        if (System.getProperty("standins.started") != null)
            return;
        Process process = new ProcessBuilder("bash", "stubs/start-standins.sh").inheritIO().start();
        if (process.waitFor() != 0)
            throw new IllegalStateException("the stand-ins did not start");
        System.setProperty("standins.started", "true");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                new ProcessBuilder("bash", "stubs/stop-standins.sh").inheritIO().start().waitFor();
            } catch (Exception ignored) {
            }
        }));
    }

    /** A request to the portal, e.g. admin("POST", "/admin/hub/streamRequest", "[\"v1\",\"1\"]"); returns the body. */
    public static String portal(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(PORTAL + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            in.transferTo(text);
            return text.toString(StandardCharsets.UTF_8);
        }
    }
}

/*
 * Sends one multipart/form-data POST built by hand. Send_Now writes the title and description
 * parts through writeField. It optionally streams the file part in 64 KiB chunks and finishes with
 * the closing boundary. It then checks the status code and logs the response body. Each part
 * starts with "--" + BOUNDARY + CRLF, and the body ends with "--" + BOUNDARY + "--".
 */
package com.media.fms_tech.EagleEye;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs one multipart/form-data request to the upload URL: the title and description fields and,
 * when a stream is given, the file part "uploadedfile". Without a stream only the fields go, which
 * the portal takes as a notice.
 */
public class HttpFileUpload {
    private static final String TAG = "HttpFileUpload";
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    /**
     * Must not occur inside any field value or file content, or the body would be split at that
     * point.
     */
    private static final String BOUNDARY = "*****EagleEyeBoundary*****";

    private String urlString;
    private String title;
    private String description;

    public HttpFileUpload(String urlString, String title, String description) {
        this.urlString = urlString;
        this.title = title;
        this.description = description;
    }

    /**
     * Closes the given stream. A response other than 2xx throws an IOException with its code.
     */
    public void Send_Now(FileInputStream fileInputStream) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        // Chunked mode streams the file without knowing its length and without buffering all of
        // it.
        conn.setChunkedStreamingMode(64 * 1024);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
        try {
            writeField(dos, "title", title);
            writeField(dos, "description", description);
            if (fileInputStream != null) {
                dos.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
                // The file part's filename is the title.
                dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + title + "\"" + LINE_END);
                dos.writeBytes("Content-Type: application/octet-stream" + LINE_END + LINE_END);
                byte[] buffer = new byte[64 * 1024];
                int bytesRead;
                while ((bytesRead = fileInputStream.read(buffer)) != -1)
                    dos.write(buffer, 0, bytesRead);
                dos.writeBytes(LINE_END);
            }
            // The closing delimiter is written even when there is no file part.
            dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);
            dos.flush();
        } finally {
            // The given stream is closed even when writing fails, so the caller must not reuse it.
            if (fileInputStream != null)
                fileInputStream.close();
            dos.close();
        }

        int code = conn.getResponseCode();
        // Any 2xx passes: 201 / 100 is 2. A 404 gives 4 and throws.
        if (code / 100 != 2)
            throw new IOException("Upload to " + urlString + " answered " + code);
        InputStream is = conn.getInputStream();
        StringBuilder response = new StringBuilder();
        int ch;
        while ((ch = is.read()) != -1)
            response.append((char) ch);
        is.close();
        Log.d(TAG, "Response: " + response);
    }

    /**
     * Writes one part: the "--BOUNDARY" line, its Content-Disposition header, a blank line, the
     * value and a CRLF.
     */
    private void writeField(DataOutputStream dos, String name, String value) throws IOException {
        dos.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END + LINE_END);
        dos.writeBytes(value + LINE_END);
    }
}

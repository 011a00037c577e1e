package com.obrevik.nussadanraramp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's figures from its Shoutcast server's status page, "/7.html" on the
 * stream's host and port. Any failure gives {@link ShoutcastInfo#getUnknown()}.
 */
public class InfoFetchTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MS = 5000;

    public InfoFetchTask(OnInfoFetchCompletedListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // Resolving "/7.html" against the stream URL keeps its scheme, host and port and drops
            // its path and query. For example, a stream at /live on port 8000 gives /7.html on
            // port 8000.
            connection = (HttpURLConnection) new URL(new URL(params[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers send the stream itself, not the page, to non-browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.getUnknown();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // A cancelled task stops reading but still parses what it has read so far.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    body.write(buffer, 0, n);
                }
            }
            return parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.getUnknown();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses "current listeners,server status,peak,max,unique listeners,bitrate,song title", with
     * any HTML tags around it removed. The title is the rest of the line and may hold commas.
     */
    private static ShoutcastInfo parse(String page) {
        // The limit of 7 keeps commas inside the title. Six fields with no title give an empty
        // title.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return ShoutcastInfo.getUnknown();
        }
        ShoutcastInfo info = new ShoutcastInfo(fields.length == 7 ? fields[6].trim() : "");
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.serverStatus = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        return info;
    }
}

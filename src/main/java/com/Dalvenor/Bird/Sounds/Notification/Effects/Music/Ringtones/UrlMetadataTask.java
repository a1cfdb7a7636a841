/*
 * Fetches a stream server's 7.html status page on a background thread and parses its
 * comma-separated fields into a StreamMetadata. Any failure at any step yields
 * StreamMetadata.empty().
 */
package com.Dalvenor.Bird.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from the 7.html page at the root of its server: current listeners,
 * status, peak, maximum and unique listeners, bitrate and song title, comma separated.
 */
public class UrlMetadataTask extends MetadataTask<String> {
    UrlMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            // Only the first uri is used; any others passed in are ignored.
            URL stream = new URL(uris[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Stream servers answer this page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and reading each give up after 10 seconds; the timeout raises an
            // IOException, which yields empty().
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, count);
                }
            }
            return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static StreamMetadata parse(String page) {
        // Tags are removed before splitting, and the limit of 7 keeps any commas inside the title
        // together. "<body>3,1,10,100,5,128,Artist, Song</body>" gives a title of "Artist, Song".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A page with fewer than seven fields counts as unreadable.
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        StreamMetadata metadata = new StreamMetadata();
        // Field 0 holds the current listeners and field 1 the status, an order different from the
        // field declarations.
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.streamTitle = fields[6].trim();
        return metadata;
    }
}

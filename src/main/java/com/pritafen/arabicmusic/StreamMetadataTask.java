package com.pritafen.arabicmusic;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast v1 status page (/7.html) of a live station and parses it into a
 * LoadResult. The page is found by resolving "7.html" against the station's stream URL:
 * http://host:port/st/stream gives http://host:port/st/7.html.
 * <p>
 * Its body holds 7 comma-separated fields: currentlisteners, streamstatus, peaklisteners,
 * maxlisteners, uniquelisteners, bitrate, songtitle (the song title may itself hold commas).
 */
final class StreamMetadataTask extends TrackInfoTask<String, LoadResult> {

    /**
     * Receives the result on the main thread. Neither method is called once the task is cancelled.
     */
    interface LoadListener {
        /**
         * @param result the station status, or LoadResult.empty() when the page was unusable
         */
        void onLoaded(LoadResult result);

        /**
         * Called before onLoaded(LoadResult.empty()) when the page could not be used.
         *
         * @param url the stream URL the task was started with
         * @param code -1 HTTP error, -2 other I/O failure, -3 page not in the 7.html format
         */
        void onError(String url, int code);
    }

    private static final int ERROR_HTTP = -1;
    private static final int ERROR_IO = -2;
    private static final int ERROR_FORMAT = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int TIMEOUT_MILLIS = 15000;
    // SHOUTcast v1 servers answer 7.html only to browsers; other clients get the stream.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36";

    private final LoadListener listener;
    private String streamUrl;
    private int errorCode;

    StreamMetadataTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL statusUrl = new URL(new URL(streamUrl), "7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            LoadResult result = parse(read(connection.getInputStream()));
            if (result == null) {
                errorCode = ERROR_FORMAT;
            }
            return result;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            listener.onError(streamUrl, errorCode);
            // The empty result lets the listener close the progress dialog.
            result = LoadResult.empty();
        }
        listener.onLoaded(result);
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder page = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }

    /**
     * @return the status in the page's body, or <b>null</b> if the body is not 7 fields of which
     *         the first 6 are numbers
     */
    private static LoadResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}

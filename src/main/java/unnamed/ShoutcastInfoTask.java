/*
 * Fetches a Shoutcast server's status page off the main thread and passes the raw text, or null,
 * to its Listener for ShoutcastInfo.parse to read. The page address reuses the stream URL's
 * protocol, host and port with a fixed path. The listener's calls arrive on the main thread in
 * AsyncTask order: onPreExecute, then either onPostExecute or, after a cancel, onCancelled.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the Shoutcast server a live stream comes from, and hands
 * it back as it is for ShoutcastInfo to parse. The page is null when it could not be fetched.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, String> {

    /**
     * Only onPostExecute must be implemented, and it receives null whenever the page could not be
     * fetched.
     */
    public interface Listener {
        default void onPreExecute() {
        }

        void onPostExecute(String html);

        default void onCancelled() {
        }
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onPreExecute();
    }

    @Override
    protected String doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrls[0]);
            // A URL with no explicit port gives -1 here, which the URL constructor takes as the
            // protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server sends the stream itself to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten-second limits keep a silent server from holding the worker thread indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 counts as no page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Cancelling the task stops the read between buffers.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            // The connection is released on every path, including the early null return for a
            // non-200 status.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String html) {
        listener.onPostExecute(html);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}

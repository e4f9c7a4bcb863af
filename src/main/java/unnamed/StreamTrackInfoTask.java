/*
 * Reads a remote track's title, artist, album and year off the main thread through
 * MediaMetadataRetriever. It passes them, or null, to a TrackInfoTask.Listener.
 */
package unnamed;

import android.media.MediaMetadataRetriever;

import com.mivorio.dev711371.app906305.MetaData;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags embedded in the file at a URL.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, MetaData> {
    private final Listener listener;

    public StreamTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onPreExecute();
    }

    @Override
    protected MetaData doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map selects the overload that accepts a network URL. Only the first
            // URL given is read.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on success and on failure alike.
            try {
                retriever.release();
            } catch (IOException e) {
                // the lookup is over either way
            }
        }
    }

    @Override
    protected void onPostExecute(MetaData metaData) {
        listener.onPostExecute(metaData);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}

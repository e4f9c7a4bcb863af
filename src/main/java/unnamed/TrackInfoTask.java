/*
 * Base for AsyncTasks that look up track info. It fixes the progress type to Void and supplies the
 * Listener and the tag-reading helpers that StreamTrackInfoTask uses.
 */
package unnamed;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.mivorio.dev711371.app906305.MetaData;

/**
 * A lookup of a track's info off the main thread, which the screen can cancel while its progress
 * dialog shows.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Told of a tag lookup on the main thread. The result is null when the track's tags could not
     * be read.
     */
    public interface Listener {
        default void onPreExecute() {
        }

        /**
         * Called instead of onCancelled when the task runs to its end.
         */
        void onPostExecute(MetaData metaData);

        default void onCancelled() {
        }
    }

    /**
     * Reads the tags of the retriever's track; a tag it lacks is an empty string.
     */
    static MetaData readTags(MediaMetadataRetriever retriever) {
        // Each of the four fields goes through tag, so none of them is ever null.
        MetaData metaData = new MetaData();
        metaData.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        metaData.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metaData.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metaData.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metaData;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trimming also makes a tag made only of spaces read as empty.
        return value != null ? value.trim() : "";
    }
}

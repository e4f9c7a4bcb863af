/*
 * An asset descriptor goes in and its tags come out on the main thread through the listener, which
 * also hears about the start and any cancellation.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.mivorio.dev711371.app906305.MetaData;

import java.io.IOException;

/**
 * Reads the tags embedded in an asset's file.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, MetaData> {
    private final Listener listener;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onPreExecute();
    }

    @Override
    protected MetaData doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read, and the offset and length limit the retriever to
            // this asset inside the packaged file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Data that cannot be read gives null, so the listener gets null rather than an error.
            return null;
        } finally {
            try {
                retriever.release();
                // The descriptor is closed here, so callers must not reuse it once the task has
                // run.
                files[0].close();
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

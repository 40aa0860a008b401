package com.velnenor.xperiatransfermobile2.ios.iossync.app;

import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile2.ios.backup.Backups;
import com.velnenor.xperiatransfermobile2.ios.backup.music.MusicParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class that parses information from backup files and transfer it back to any listener.
 * This is built using a listener design pattern.
 * To use it, add a listener with addCallback and call parse methods on it.
 *
 * It doesn't do any kind of caching.
 * The caller needs to ensure that we don't parse the same information several times.
 */
public class IOSBackupHelper {
    private static final boolean DEBUG = false;

    private List<Callback> mCallbacks = new ArrayList<Callback>();

    /**
     * Interface intended to receive callbacks from the IOSBackupHelper.
     */
    public interface Callback {
        /**
         * Callback signaling that parseMusic has been completed.
         *
         * @param result Newly created music parser.
         */
        public void onParsedMusic(MusicParser result);

        /**
         * Callback signaling that a list of backups has been parsed.
         *
         * @param backups The list of backups
         */
        public void onParsedBackups(List<Backups.Backup> backups);
    }

    /** Add a listener. */
    public void addCallback(Callback cb) {
        mCallbacks.add(cb);
    }

    /**
     * Parse the given path and notify any callback.
     * @param backupPath The path where the music is stored.
     */
    public void parseMusic(final String backupPath) {
        // Runs on a background thread; the listeners are called from onPostExecute, so they run on
        // the thread that owns the task, normally the main thread.
        AsyncTask<String, Void, MusicParser> task = new AsyncTask<String, Void, MusicParser>() {
            @Override
            protected MusicParser doInBackground(String... args) {
                MusicParser parser = new MusicParser(args[0]);
                // Reads the tracks here so that this slow work is done off the main thread before
                // listeners get the parser.
                parser.getTracks();
                return parser;
            }
            @Override
            protected void onPostExecute(MusicParser parser) {
                signalMusicParsed(parser);
            }
        };
        task.execute(backupPath);
    }

    /** Tell any interested listener that music has been parsed. */
    public void signalMusicParsed(MusicParser parser) {
        // Uses an index loop over the live list, so a callback added while this loop runs is also
        // called in this pass.
        for (int i = 0; i < mCallbacks.size(); i++) {
            mCallbacks.get(i).onParsedMusic(parser);
        }
    }

    public void onDestroy() {
    }
}

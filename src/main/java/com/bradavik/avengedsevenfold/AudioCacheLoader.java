/*
 * Runs on the IntentService worker thread, which takes one request at a time. Each request opens
 * the named file in the app's private files, reads it as text, parses it into an AudioCacheMap and
 * hands that map to AudioCacheService under the same file name. It then answers with a local
 * broadcast. readFile is static so AudioCacheUpdater can read cache files the same way.
 */
package com.bradavik.avengedsevenfold;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into {@link AudioCacheService#putCacheMap} and
 * answers with LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is relayed in every answer.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.bradavik.avengedsevenfold.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.bradavik.avengedsevenfold.extra.MERGE_AND_DELETE";

    private static final String BROADCAST_LOADED = "com.bradavik.avengedsevenfold.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.bradavik.avengedsevenfold.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.bradavik.avengedsevenfold.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to false when absent. The flag is not used here; it is only copied into the
        // reply.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        String action;
        try {
            // openFileInput throws FileNotFoundException for an absent file, so that case gets its
            // own answer. Java needs that subclass caught before IOException. putCacheMap runs
            // only after a full parse, so a failed load leaves the service without a map for this
            // file.
            AudioCacheMap map = AudioCacheMap.fromJson(new JSONObject(readFile(openFileInput(filename))));
            AudioCacheService.putCacheMap(filename, map);
            action = BROADCAST_LOADED;
        }
        catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        }
        catch (IOException | JSONException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent reply = new Intent(action);
        // The default category on the reply means only filters that also list it will match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Reads to the end in 8 KB chunks and decodes everything at once as UTF-8. The stream is
     * closed even when a read fails. An empty file gives "", which JSONObject rejects, so the
     * loader answers ERROR.
     */
    static String readFile(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }
}

package com.bradavik.avengedsevenfold;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded KEY as DOWNLOADED and pinned in the cache file named by AUDIO_CACHE_FILENAME,
 * a file that is not the service's current one, and answers with SAVED or ERROR carrying every
 * extra it was given.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bradavik.avengedsevenfold.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.bradavik.avengedsevenfold.extra.KEY";

    private static final String BROADCAST_SAVED = "com.bradavik.avengedsevenfold.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.bradavik.avengedsevenfold.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, so it has to go to the foreground at once
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);

        String action = BROADCAST_ERROR;
        try {
            // A map still held for that file is the one a later save writes, so it is updated
            // instead of a fresh copy read from the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.fromJson(new JSONObject(AudioCacheLoader.readFile(openFileInput(filename))));
                }
                catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeFile(this, filename, map);
            action = BROADCAST_SAVED;
        }
        catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

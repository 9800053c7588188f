/*
 * Persists the cache map that AudioCacheService holds for a file name, running as a foreground
 * IntentService. onCreate shows the cache notification before any request is handled. Each request
 * looks up the map, turns it into JSON and writes it over the private file of that name, then
 * sends a local broadcast naming the file. writeFile and startInForeground are static so
 * AudioCacheUpdater uses the same write and the same notification.
 */
package com.bradavik.avengedsevenfold;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes {@link AudioCacheService#getCacheMap} of the FILENAME extra to that file in the app's
 * private files and answers with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.bradavik.avengedsevenfold.extra.FILENAME";

    private static final String BROADCAST_SAVED = "com.bradavik.avengedsevenfold.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.bradavik.avengedsevenfold.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, so it has to go to the foreground at once
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // ERROR stays the answer when the service holds no map for the name or when writing
        // throws.
        String action = BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                writeFile(this, filename, map);
                action = BROADCAST_SAVED;
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The JSON bytes are built before the file is opened, so a JSONException leaves the
        // existing file untouched. MODE_PRIVATE replaces the file's old content once it is opened.
        byte[] bytes = map.toJson().toString().getBytes("UTF-8");
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        }
        finally {
            // Closed in finally so the file handle is released even when the write throws.
            out.close();
        }
    }

    /**
     * Shows the cache notification on the "audio_cache" channel, creating the channel if needed.
     */
    static void startInForeground(Service service) {
        // Notification channels exist from API 26 on. On older versions NotificationCompat ignores
        // the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when absent, so later services reuse the one already
            // registered.
            if (notificationManager.getNotificationChannel("audio_cache") == null) {
                NotificationChannel channel = new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // AudioCacheSaver and AudioCacheUpdater pass the same notification id here, so while both
        // run they share one notification rather than showing two.
        service.startForeground(R.id.audio_download_notification, notification);
    }
}

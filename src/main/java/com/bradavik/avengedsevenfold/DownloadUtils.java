package com.bradavik.avengedsevenfold;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public class DownloadUtils {

    public interface ProgressListener {
        /**
         * The number of bytes between two progress reports; asked once the total is known.
         */
        int getProgressStep();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long current);
    }

    /**
     * Streams fromUri into target. A response that is not 2xx, or whose MIME type is one of
     * unacceptableMimeTypes, is refused with an IOException before the file is created. The file is
     * removed again when the download fails part way or the listener stops it.
     */
    public static void download(String fromUri, File target, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            // compare the base type only, without parameters such as charset
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }

            int step = 0;
            if (listener != null) {
                listener.setTotalBytes(connection.getContentLength());
                step = listener.getProgressStep();
            }

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                long current = 0;
                long nextReport = step;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    current += count;
                    // report once each time another multiple of the step is passed
                    if (step > 0 && current >= nextReport) {
                        nextReport = (current / step + 1) * step;
                        if (listener.onProgress(current)) {
                            break;
                        }
                    }
                }
                complete = count == -1;
            }
            finally {
                in.close();
                out.close();
                if (!complete) {
                    target.delete();
                }
            }
        }
        finally {
            connection.disconnect();
        }
    }
}

/*
 * Work starts as soon as the constructor runs. An AsyncTask calls download in the background and
 * hands success and message to the callback in onPostExecute. download reads the page through
 * open, which rejects HTTP codes of 400 and up. It then takes the media address from metaContent
 * and streams the media into a new timestamped file. Every failure it raises is an IOException,
 * which the task turns into a "Download failed: " message. Any other exception is not caught by
 * the task.
 */
package braranex.instasaver.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import braranex.instasaver.callback.ResultCallback;

/**
 * Saves the photo or video of a post link. The post page is read off the main thread, its og:video
 * meta tag is taken before og:image, and the file is written under InstaSaver/ISVideos (.mp4) or
 * InstaSaver/ISImages (.jpg). The callback runs on the main thread with the saved path, or with a
 * short reason on failure.
 */
public class Downloader {

    @SuppressLint("StaticFieldLeak")
    public Downloader(Context context, final String url, final ResultCallback callback) {
        // Started from the constructor, so creating a Downloader is enough to begin and no
        // reference needs to be kept.
        new AsyncTask<Void, Void, Void>() {
            // Stays false unless download returns normally.
            boolean success;
            String message;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // On success, the message is the absolute path of the saved file.
                    message = download(url);
                    success = true;
                } catch (IOException e) {
                    // e.getMessage() supplies texts such as "server answered 404" or "no photo or
                    // video found at this link", after the fixed prefix that callers can match.
                    message = "Download failed: " + e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                callback.onResult(success, message);
            }
        }.execute();
    }

    private static String download(String url) throws IOException {
        String page;
        // The \A delimiter makes the whole stream a single token, so the page is read in one
        // piece. An empty body gives an empty page, which then finds no tags.
        try (Scanner scanner = new Scanner(open(url), "UTF-8").useDelimiter("\\A")) {
            page = scanner.hasNext() ? scanner.next() : "";
        }
        // Video is preferred, so a page carrying both tags saves the video rather than its
        // picture.
        String mediaUrl = metaContent(page, "og:video");
        boolean video = mediaUrl != null;
        if (!video)
            mediaUrl = metaContent(page, "og:image");
        if (mediaUrl == null)
            throw new IOException("no photo or video found at this link");

        File folder = new File(AppConstants.externalStoragePath
                + (video ? "/InstaSaver/ISVideos/" : "/InstaSaver/ISImages/"));
        // isDirectory is checked first because mkdirs also returns false for a folder that already
        // exists. Only a folder that is missing and cannot be made counts as an error.
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("cannot create " + folder);
        // Names look like InstaSaver_<millis>.jpg, with the current time in milliseconds.
        File file = new File(folder, "InstaSaver_" + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
        // try-with-resources closes both streams even when a read or a write throws.
        try (InputStream in = open(mediaUrl); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        }
        return file.getAbsolutePath();
    }

    private static InputStream open(String link) throws IOException {
        // HttpURLConnection follows same-protocol redirects by default, so the code checked below
        // is the code of the final page.
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        int code = connection.getResponseCode();
        // Codes of 400 and up become an IOException here. Only lower codes return a stream.
        if (code >= 400)
            throw new IOException("server answered " + code);
        return connection.getInputStream();
    }

    /**
     * Returns the content of the first meta tag with the given property, or null when there is none.
     */
    private static String metaContent(String page, String property) {
        // Finds the first meta tag whose property attribute, in double quotes, equals the given
        // value. The callers pass only og:video and og:image, whose characters all match literally
        // in the pattern.
        Matcher tag = Pattern.compile("<meta[^>]*property=\"" + property + "\"[^>]*>").matcher(page);
        if (!tag.find())
            return null;
        // content is looked up only inside the matched tag, so it may come before or after
        // property.
        Matcher content = Pattern.compile("content=\"([^\"]*)\"").matcher(tag.group());
        // Only &amp; is unescaped. For example, a?x=1&amp;y=2 becomes a?x=1&y=2, and other
        // entities stay as written.
        return content.find() ? content.group(1).replace("&amp;", "&") : null;
    }
}

/*
 * addParam collects form fields, and execute sends them as the body of one request on a background
 * AsyncTask. The status code and body go to ResponseParser, and whatever it returns goes to
 * ResponseCallback, both on the main thread. Replies with codes of 400 and up are read from the
 * error stream, so the parser sees the server's error text together with its real code.
 */
package braranex.instasaver.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * One form-encoded request, sent off the main thread. The parser and then the callback run on the
 * main thread. A request that fails reaches the parser with code -1 and the error's text.
 */
public class ApiRequest {

    /**
     * POST is the only value, and its name() is passed directly to setRequestMethod.
     */
    public enum HttpMethod { POST }

    private final String url;
    private final HttpMethod method;
    private final ResponseParser parser;
    private final ResponseCallback callback;
    /**
     * Built up by addParam and read inside execute, so every parameter must be added before
     * execute is called.
     */
    private final StringBuilder form = new StringBuilder();

    public ApiRequest(Context context, String url, HttpMethod method, ResponseParser parser, ResponseCallback callback) {
        this.url = url;
        this.method = method;
        this.parser = parser;
        this.callback = callback;
    }

    public void addParam(String key, String value) {
        try {
            // The & goes only between pairs. For example, addParam("a","1") followed by
            // addParam("b","x y") gives a=1&b=x+y.
            if (form.length() > 0)
                form.append('&');
            // The only checked exception here is UnsupportedEncodingException, and UTF-8 never
            // raises it.
            form.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (IOException ignored) {
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void execute() {
        new AsyncTask<Void, Void, Void>() {
            // Stays -1 when the connection fails before a status arrives.
            int code = -1;
            String response;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method.name());
                    // setDoOutput must be true before getOutputStream can send the form body.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    code = connection.getResponseCode();
                    // getErrorStream can return null when an error reply has no body, which is why
                    // the null check below exists.
                    InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    response = "";
                    if (in != null) {
                        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                            // \A reads the whole reply as one token, and an empty body leaves the
                            // empty string.
                            response = scanner.hasNext() ? scanner.next() : "";
                        }
                    }
                } catch (IOException e) {
                    code = -1;
                    // The exception's toString, which is its class name and message, becomes the
                    // text the parser sees with code -1.
                    response = String.valueOf(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The parser gets -1 and the exception text on failure, and the status and body
                // otherwise.
                callback.onResponse(parser.parse(code, response));
            }
        }.execute();
    }
}

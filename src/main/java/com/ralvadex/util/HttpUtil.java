/*
 * Sends one HTTP request described by an HttpInfo and returns the response body as bytes, using
 * one lazily created instance that holds the app's User-Agent string and installs a response
 * cache. The static execute creates or reuses that instance, then the private execute maps the
 * method text to HttpMethod, sets headers, writes the payload for POST and PUT, stores the status
 * back into the HttpInfo and reads either the normal or the error stream. The nested
 * X509TrustManager hands every certificate check to the platform default manager.
 */
package com.ralvadex.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralvadex.ws.client.model.common.HttpInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpUtil {

    /**
     * Stays null if the package lookup in the constructor fails.
     */
    private String userAgent;
    private Context context;
    private static HttpUtil instance;

    private HttpUtil(Context context) {
        this.context = context;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example, versionName "1.2" and versionCode 5 give "android/<package
            // name>/1.2/5".
            userAgent = "android/" + info.packageName + "/" + info.versionName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The constructor only runs from getInstance, so this happens once, on the first request.
        this.enableHttpResponseCache();
    }

    public static class TrustAllManager implements TrustManager, X509TrustManager {
        // Certificate checks are delegated to the platform's default trust manager.
        private X509TrustManager getDefaultTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            // Reached only when the factory yields no X509TrustManager at all.
            throw new CertificateException("No default X509TrustManager available");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            getDefaultTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            getDefaultTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return getDefaultTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                // An empty array is returned instead of propagating the lookup failure, since this
                // method cannot throw a checked exception.
                return new X509Certificate[0];
            }
        }
    }

    private void enableHttpResponseCache() {
        try {
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            File httpCacheDir = new File(context.getCacheDir(), "http");
            // installed via reflection; silently skipped where the class is not available
            Class.forName("android.net.http.HttpResponseCache").getMethod("install", File.class, long.class).invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception httpResponseCacheNotAvailable) {
        }
    }

    /**
     * The first Context passed is kept for the life of the process; later calls with another
     * Context reuse it.
     */
    private static HttpUtil getInstance(Context context) {
        if (instance == null) {
            instance = new HttpUtil(context);
        }
        return instance;
    }

    public static byte[] execute(Context context, HttpInfo info) throws IOException {
        return getInstance(context).execute(info);
    }

    private byte[] execute(HttpInfo req) throws IOException {
        HttpURLConnection connection = null;
        try {
            // A method text that asEnum does not map gives null, and the request is abandoned with
            // a null result before any connection is opened.
            final HttpMethod method = TextUtil.asEnum(HttpMethod.class, req.getMethod());
            final String data = req.getPayload();
            if (method == null) {
                Log.w(LogUtil.getTag(), "Invalid request method=" + req.getMethod());
                return null;
            }
            URL url = req.getUrl();
            Log.d(LogUtil.getTag(), "HTTP " + method.name() + ": " + url);
            Log.d(LogUtil.getTag(), "Payload : " + data);
            connection = (HttpURLConnection) url.openConnection();
            try {
                // Headers from the request are set after this, so a User-Agent entry there
                // replaces this value.
                connection.setRequestProperty("User-Agent", userAgent);
                Log.d(LogUtil.getTag(), "[User-Agent: " + userAgent + "]");
                if (req.getHeaders() != null) {
                    for (String header : req.getHeaders().keySet()) {
                        connection.setRequestProperty(header, req.getHeaders().get(header));
                        Log.d(LogUtil.getTag(), "[" + header + ": " + req.getHeaders().get(header) + "]");
                    }
                }
                connection.setDoInput(true);
                connection.setRequestMethod(method.name());
                if (method.equals(HttpMethod.POST) || method.equals(HttpMethod.PUT)) {
                    connection.setDoOutput(true);
                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(data);
                    // Closing the writer flushes the buffered UTF-8 bytes before the response code
                    // is requested.
                    writer.close();
                    os.close();
                }

                int status = 0;
                try {
                    status = connection.getResponseCode(); // retried once if the first attempt fails
                } catch (IOException notDoneYet) {
                    // This second attempt is not caught here, so a repeated failure reaches the
                    // outer IOException handler and is rethrown.
                    status = connection.getResponseCode();
                }
                req.setStatus(status); // set status
                String contentType = connection.getContentType();
                int length = connection.getContentLength();
                Log.d(LogUtil.getTag(), "HTTP response: status=" + status + ", content-type:"
                        + contentType + ", content-length:" + length);
                if (status != HttpURLConnection.HTTP_OK) {
                    Log.w(LogUtil.getTag(), "HTTP request failed with status: " + status);
                    Log.w(LogUtil.getTag(), connection.getResponseMessage());
                }
                // Any 2xx status reads the normal body: 204 logs the warning above but still reads
                // getInputStream, while 404 or 500 reads getErrorStream.
                if (status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_MULT_CHOICE) {
                    return StreamUtil.readAsBytes(connection.getInputStream());
                } else {
                    return StreamUtil.readAsBytes(connection.getErrorStream());
                }
            } finally {
                if (connection != null) {
                    try {
                        // Runs after the return value has been read, because the return expression
                        // is evaluated before the finally block.
                        connection.disconnect();
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (IOException ex) {
            // I/O failures are logged and rethrown to the caller, while any other exception is
            // only logged and the method falls through to return null.
            Log.w(LogUtil.getTag(), "Unable to write/read service call.", ex);
            throw ex;
        } catch (Exception ex) {
            Log.w(LogUtil.getTag(), "Unable to do web service.", ex);
        }
        return null;
    }

    /**
     * Constant names must match the request's method text for asEnum, and name() is sent verbatim
     * as the HTTP method.
     */
    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }
}

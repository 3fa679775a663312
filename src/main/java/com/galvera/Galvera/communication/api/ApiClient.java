package com.galvera.Galvera.communication.api;

import com.galvera.Galvera.auth.Auth;
import com.galvera.Galvera.config.LayoutConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Requests to the platform's API. Each request runs on its own worker thread; its outcome is
 * posted to the main looper. Paths are resolved against the API URL of LayoutConfig, and a logged
 * in user's access token is sent as a Bearer token.
 */
public final class ApiClient {

    public enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * A path starting with "http" is used as it is; any other is appended to the API URL.
     */
    public static String toUrl(String path) {
        // Any path beginning with "http", "https" included, is taken as a full URL.
        if (path.startsWith("http")) {
            return path;
        }
        // The trailing slash is dropped so a path starting with "/" gets a single slash: "api/" +
        // "/videos" gives "api/videos".
        return LayoutConfig.getConfigValue("kGalveraAPIURLKey").replaceAll("/$", "") + path;
    }

    public static String buildUrl(String base, Map<String, String> params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
        }
        // Values are URL-encoded as UTF-8 and follow the map's iteration order. Example: {"q": "a
        // b"} gives base + "?q=a+b". An empty map gives base + "?".
        return base + "?" + URLEncodedUtils.format(pairs, "UTF-8");
    }

    public static HttpUriRequest createRequest(HttpMethod method, String path) {
        String url = toUrl(path);
        HttpUriRequest request;
        switch (method) {
            case POST:
                request = new HttpPost(url);
                break;
            case PUT:
                request = new HttpPut(url);
                break;
            case DELETE:
                request = new HttpDelete(url);
                break;
            // Any method not listed above gets a GET.
            default:
                request = new HttpGet(url);
                break;
        }
        // The token is read when the request is built, so a login that finishes later does not
        // reach this request.
        if (Auth.isLoggedIn()) {
            request.setHeader("Authorization", "Bearer " + Auth.getCredentials().accessToken);
        }
        return request;
    }

    /**
     * The body as a string, "" when the response has none.
     */
    public static String readBody(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
    }

    /**
     * Sends the JSON object (none when null) as the request body.
     */
    public static void request(HttpMethod method, String path, JSONObject json, ApiCallback callback) {
        // The body is sent with the content type application/json and the UTF-8 charset.
        request(method, path, json == null ? null : new StringEntity(json.toString(), ContentType.APPLICATION_JSON), callback);
    }

    /**
     * Sends the entity (none when null; only POST and PUT carry one). A status of 400 or more is a
     * failure; any other answer is parsed as JSON and handed to onSuccess.
     */
    public static void request(HttpMethod method, String path, HttpEntity entity, final ApiCallback callback) {
        // Built on the caller's thread, so the URL, method and Authorization header are fixed
        // before the worker starts.
        final HttpUriRequest request = createRequest(method, path);
        // Passing an entity with GET or DELETE makes this cast throw ClassCastException on the
        // caller's thread.
        if (entity != null) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpResponse response = new DefaultHttpClient().execute(request);
                    // The body is read before the status check so a failure can carry it as the
                    // exception's message.
                    String body = readBody(response);
                    int status = response.getStatusLine().getStatusCode();
                    if (status >= 400) {
                        throw new HttpResponseException(status, body);
                    }
                    // Gives a JSONObject or JSONArray for those bodies, but a bare string, number
                    // or boolean parses too. An empty body throws and goes to onFailure.
                    final Object result = new JSONTokener(body).nextValue();
                    LayoutConfig.createMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    // Network, status and parse errors alike reach onFailure on the main looper;
                    // no Exception escapes the worker.
                    LayoutConfig.createMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends the request on a worker thread and hands the raw HttpResponse, whatever its status, to
     * onHttpResponse.
     */
    public static void execute(final HttpUriRequest request, final UploadRequestCallback callback) {
        // Unlike request, there is no status check and no parsing: a 4xx or 5xx goes to
        // onHttpResponse. The entity is not read here, so the callback reads it on the main
        // looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only an exception from execute itself, such as a network error, goes to
                    // onFailure.
                    final HttpResponse response = new DefaultHttpClient().execute(request);
                    LayoutConfig.createMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onHttpResponse(response);
                        }
                    });
                } catch (final Exception e) {
                    LayoutConfig.createMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }
}

/*
 * Runs one HTTP request per instance and delivers the response text to a CallbackListener through
 * a shared static Handler. A get, post, put, delete or bitmap call stores the request fields and
 * queues the instance with HttpAsyncConnectionManager.push; run later reads those fields, so they
 * must be set before it starts. run performs a GET or a form or string POST, unzips gzip bodies,
 * and ends by calling didComplete. Every outcome, including failures, reaches the listener as a
 * DID_SUCCEED message whose text is either the body or "fail".
 */
package com.chinaums.util;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.chinaums.dhjt.GlobalData;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

@SuppressLint("HandlerLeak")
public class HttpAsyncConnection implements Runnable {
    private int method;
    private String url;
    /**
     * Form pairs for POST; when non-null, run sends them instead of stringData.
     */
    private List<NameValuePair> data;
    private List<NameValuePair> header;
    /**
     * Raw POST body, used by run only when data is null.
     */
    private String stringData;
    private CallbackListener listener;
    /**
     * Message codes for the handler; sendMessage only ever sends DID_SUCCEED.
     */
    public static final int DID_START = 0;
    public static final int DID_ERROR = 1;
    public static final int DID_SUCCEED = 2;

    private static final int GET = 0, POST = 1, PUT = 2, DELETE = 3, BITMAP = 4;

    /**
     * The no-argument Handler binds to the Looper of the thread that first initializes this class,
     * so callBack runs on that thread rather than on the worker.
     */
    private static final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HttpAsyncConnection.DID_START:
                    break;
                case HttpAsyncConnection.DID_ERROR:
                    break;
                // Errors arrive here too, as the text "fail", because sendMessage uses this code
                // for every result.
                case HttpAsyncConnection.DID_SUCCEED: {
                    CallbackListener l = (CallbackListener) msg.obj;
                    Bundle data = msg.getData();
                    // A null listener or bundle drops the result silently.
                    if (l != null && data != null) {
                        System.out.println("data--->" + data.toString());
                        // Key must match the one written in sendMessage.
                        String stringData = data.getString("callbackkey");
                        l.callBack(stringData);
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Sets the form-based fields and queues the instance; stringData keeps whatever value it
     * already had.
     */
    public void create(int method, String url, List<NameValuePair> data, CallbackListener listener, List<NameValuePair> header) {
        this.method = method;
        this.url = url;
        this.data = data;
        this.listener = listener;
        this.header = header;
        HttpAsyncConnectionManager.getInstance().push(this);
    }

    /**
     * The header list is empty, so run's header loop adds nothing beyond the two default headers.
     */
    public void create(int method, String url, String data, CallbackListener listener) {
        this.method = method;
        this.url = url;
        this.stringData = data;
        this.listener = listener;
        this.header = new ArrayList<NameValuePair>();
        HttpAsyncConnectionManager.getInstance().push(this);
    }

    /**
     * GET ignores the empty body and the headers.
     */
    public void get(String url, CallbackListener listener) {
        this.create(GET, url, "", listener);
    }

    public void post(String url, List<NameValuePair> data, CallbackListener listener) {
        this.create(POST, url, data, listener, new ArrayList<NameValuePair>());
    }

    public void post(String url, List<NameValuePair> data, CallbackListener listener, List<NameValuePair> header) {
        this.create(POST, url, data, listener, header);
    }

    public void post(String url, String data, CallbackListener listener) {
        this.create(POST, url, data, listener);
    }

    public void put(String url, List<NameValuePair> data) {
        this.create(PUT, url, data, listener, new ArrayList<NameValuePair>());
    }

    public void delete(String url) {
        this.create(DELETE, url, "", listener);
    }

    public void bitmap(String url) {
        this.create(BITMAP, url, "", listener);
    }

    public void run() {
        // Builds a new client for every run and publishes it and the worker thread id through
        // GlobalData; the run keeps its own client, as another run may publish its own meanwhile.
        HttpClient client = HttpAsyncConnection.getHttpClient();
        GlobalData._httpAsyncClient = client;
        GlobalData._currentThreadId = Thread.currentThread().getId();
        HttpResponse response;

        try {
            switch (method) {
                case GET: {

                    HttpGet get = new HttpGet(url);
                    response = client.execute(get);
                    // The body is read only for statuses 200 to 399; a 404, for example, yields
                    // "fail".
                    this.sendMessage(isHttpSuccessExecuted(response) ? EntityUtils.toString(response.getEntity()) : "fail");
                }
                break;
                case POST: {
                    HttpPost post = new HttpPost(url);
                    // Form pairs are URL-encoded in UTF-8; pairs a=1 and b=2 become the body
                    // a=1&b=2.
                    if (data != null) {
                        UrlEncodedFormEntity form = new UrlEncodedFormEntity(data, "UTF-8");
                        post.setEntity(form);
                    } else {
                        StringEntity stringEntity = new StringEntity(stringData, "UTF-8");
                        post.setEntity(stringEntity);
                    }
                    // Asking for gzip is why the success branch below checks Content-Encoding
                    // before reading.
                    post.addHeader("Accept-Encoding", "gzip,deflate,sdch");
                    post.addHeader("User-Agent", "DHJTAndroidApp/" + GlobalData._version);
                    // addHeader appends rather than replaces, so a caller header named User-Agent
                    // produces a second User-Agent header.
                    if (header != null) {
                        for (int i = 0; i < header.size(); i++) {
                            NameValuePair nvp = header.get(i);
                            post.addHeader(nvp.getName(), nvp.getValue());
                        }
                    }
                    response = client.execute(post);

                    if (isHttpSuccessExecuted(response)) {
                        String stringResponse = "";
                        HttpEntity httpEntity = response.getEntity();
                        // A gzip body is read line by line; readLine drops line breaks, so a
                        // two-line body "a\nb" comes back as "ab", and the reader decodes with the
                        // platform default charset.
                        if (httpEntity.getContentEncoding() != null && httpEntity.getContentEncoding().getValue() != null && httpEntity.getContentEncoding().getValue().contains("gzip")) {
                            InputStream is = httpEntity.getContent();
                            GZIPInputStream gzipis = new GZIPInputStream(is);
                            BufferedReader reader = new BufferedReader(new InputStreamReader(gzipis));
                            StringBuffer buffer = new StringBuffer();
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                buffer.append(line);
                            }
                            reader.close();
                            stringResponse = buffer.toString();
                        } else {

                            // EntityUtils uses the charset from the response's content type,
                            // falling back to ISO-8859-1 when none is given.
                            stringResponse = EntityUtils.toString(response.getEntity());
                        }
                        this.sendMessage(stringResponse);
                    } else {

                        MyLog.d("httpclient", "Http is not SuccessExecuted");
                        this.sendMessage("fail");
                    }
                }
                break;
                case PUT:
                    break;
                case DELETE:
                    break;
                case BITMAP:
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            MyLog.log(e);
            this.sendMessage("fail");
        }
        // Runs after success and after a caught exception, releasing this run's connections before
        // the manager is told the request is done.
        client.getConnectionManager().shutdown();
        HttpAsyncConnectionManager.getInstance().didComplete(this);
    }

    private void sendMessage(String data) {
        // The listener travels as msg.obj, which handleMessage casts back to CallbackListener.
        Message msg = Message.obtain(HttpAsyncConnection.handler, HttpAsyncConnection.DID_SUCCEED, listener);
        Bundle b = new Bundle();
        b.putString("callbackkey", data);
        msg.setData(b);
        HttpAsyncConnection.handler.sendMessage(msg);
    }

    public interface CallbackListener {
        void callBack(String data);
    }

    /**
     * Both the connect timeout and the read timeout are 15000 ms (15 seconds).
     */
    public static DefaultHttpClient getHttpClient() {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
        HttpConnectionParams.setSoTimeout(httpParams, 15000);
        return new DefaultHttpClient(httpParams);
    }

    /**
     * True for 200 to 399 inclusive: 200 and 304 pass, while 199 and 404 fail.
     */
    public static boolean isHttpSuccessExecuted(HttpResponse httpResponse) {
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        return statusCode > 199 && statusCode < 400;
    }
}

/*
 * Sends HTTP requests through OkHttp with a retry loop, layers text and JSON decoding over the raw
 * response, and offers helpers that append query parameters or split a URL into parts. Every send,
 * post and get wrapper ends in sendRequest, which builds a new client per call from static
 * timeout, retry and certificate settings and enqueues the call. Timeout, retry count, activity
 * and certificate name are static and shared by all callers, and the timeout variants overwrite
 * the shared timeout before sending. A custom certificate is loaded only after both setActivity
 * and setCertName; otherwise default validation applies.
 */
package app.http;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONObject;

public class HttpUtils {

    /**
     * Compared with the 1-based attempt number: with 10, failures on attempts 1 to 10 each trigger
     * a resend and a failure on attempt 11 reports null, so up to 11 requests go out.
     */
    private static int retryCount = 10;
    /**
     * Seconds, applied to connect, read and write timeouts of every client built after it is set.
     */
    private static long defaultTimeout = 10;
    /**
     * Used only to open certName from the app's assets each time a client is built.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity activity;
    private static String certName;

    public static void sendRequest(final String url, final byte[] postData, final int attempt, final ResponseCallback responseCall) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.connectTimeout(HttpUtils.defaultTimeout, TimeUnit.SECONDS);
        client.readTimeout(HttpUtils.defaultTimeout, TimeUnit.SECONDS);
        client.writeTimeout(HttpUtils.defaultTimeout, TimeUnit.SECONDS);
        //证书处理
        try {
            // A null activity or certName, or a missing asset, throws here and is swallowed, so
            // the client keeps OkHttp's default certificate and hostname checks.
            client = applyCertificates(client, activity.getAssets().open(certName));
        } catch (Exception e) {
            //没有证书时使用系统默认校验
        }
        OkHttpClient okHttpClient = client.build();
        //开始请求
        Request.Builder request = new Request.Builder();
        request.url(url);

        // Without a body the builder keeps OkHttp's default GET, so every empty post and get
        // helper below sends a GET; a body is sent as a POST typed application/msgpack.
        if (postData != null) {
            logWarning("send post data = " + Arrays.toString(postData));
            request.post(RequestBody.create(MediaType.parse("application/msgpack"), postData));
        }
        okHttpClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The resend reuses the same arguments from OkHttp's callback thread, and only the
                // last failure reaches the callback, with a null response, so callbacks must
                // accept null.
                if (attempt <= HttpUtils.retryCount) {
                    sendRequest(url, postData, attempt + 1, responseCall);
                } else {
                    logError("send error: url = " + url, e);
                    if (responseCall != null) {
                        responseCall.onResponse(null);
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The callback receives the open response; without one it is closed here so the
                // connection is released.
                if (responseCall != null) {
                    responseCall.onResponse(response);
                } else {
                    response.close();
                }
            }
        });
    }

    public static void postNoResponseWithTimeout(String url, byte[] byteData, long timeout) {
        postWithTimeout(url, byteData, timeout, null);
    }

    public static void postWithTimeout(String url, byte[] postData, long timeout, ResponseCallback responseCall) {
        // The shared timeout is changed before sending, so it also applies to every later request
        // that does not set its own.
        HttpUtils.setTimeout(timeout);
        postWithCallback(url, postData, responseCall);
    }

    public static void postWithCallback(String url, byte[] postData, ResponseCallback responseCall) {
        HttpUtils.sendRequest(url, postData, 1, responseCall);
    }

    public static void setActivity(Activity activity) {
        HttpUtils.activity = activity;
    }

    public static void setCertName(String certName) {
        HttpUtils.certName = certName;
    }

    /**
     * Each stream is read as an X.509 certificate into an empty in-memory PKCS12 store from the BC
     * provider, and a TLS socket factory is built whose trust manager trusts that store. Any
     * failure is logged and the builder keeps its default socket factory, but the hostname
     * verifier below is installed in every case.
     */
    private static OkHttpClient.Builder applyCertificates(OkHttpClient.Builder clientBuild, InputStream... certificates) {
        try {
            //添加证书
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
            // Loading from null initializes an empty store, so entries can be added without a
            // backing file.
            keyStore.load(null);
            int index = 0;
            for (InputStream certificate : certificates) {
                // Aliases are the stream positions, "0", "1" and so on, so every certificate gets
                // its own entry.
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(certificate));
                //关闭证书流
                if (certificate != null) {
                    try {
                        certificate.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            //证书初始化
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            sslContext.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // OkHttp's sslSocketFactory needs the X509TrustManager alongside the factory, taken
            // here from the first trust manager.
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
            if (null != trustManager)
                clientBuild.sslSocketFactory(sslSocketFactory, trustManager);
        } catch (Exception e) {
            logError("setCertificates error", e);
        }
        //套用证书
        clientBuild.hostnameVerifier((hostname, session) -> {
            // The host name is checked against the leaf certificate with OkHttp's standard
            // verifier; a session with no peer certificates, or an unverified peer, is rejected by
            // returning false.
            try {
                Certificate[] peerCertificates = session.getPeerCertificates();
                if (peerCertificates != null && peerCertificates.length > 0) {
                    X509Certificate x = (X509Certificate) peerCertificates[0];
                    return OkHostnameVerifier.INSTANCE.verify(hostname, x);
                }
            } catch (SSLPeerUnverifiedException e) {
                logError("setCertificates hostnameVerifier error: ", e);
            }
            return false;
        });
        return clientBuild;
    }

    /**
     * Shared by every later request, including retries already in flight, since each retry reads
     * it again.
     */
    public static void setRetryCount(int retryCount) {
        HttpUtils.retryCount = retryCount;
    }

    public static void setTimeout(long timeout) {
        HttpUtils.defaultTimeout = timeout;
    }

    public static String addParam(String url, String key, String value) {
        return addParamWithEncoding(url, key, value, true);
    }

    public static String addParamWithEncoding(String url, String key, String value, boolean encoding) {
        // Only strings containing an http or https scheme get the pair; any other string is
        // returned unchanged with a warning. Adding k=a b to a URL that already has a ? gives
        // ...&k=a+b, since URLEncoder writes spaces as plus; a null value makes encode throw, so
        // the raw value is used.
        if (url.contains("http://") || url.contains("https://")) {
            url += url.contains("?") ? "&" : "?";
            if (encoding) {
                try {
                    url += key + "=" + URLEncoder.encode(value, "utf-8");
                } catch (Exception e) {
                    url += key + "=" + value;
                }
            } else {
                url += key + "=" + value;
            }
        } else {
            logWarning("url addParam error: url = " + url);
        }
        return url;
    }

    /**
     * Pairs are appended in the map's iteration order, each encoded.
     */
    public static String addParams(String url, Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            url = addParamWithEncoding(url, entry.getKey(), entry.getValue(), true);
        }
        return url;
    }

    /**
     * getString turns non-string JSON values into text; an exception stops the loop and returns
     * the URL with the pairs added so far.
     */
    public static String addJsonParams(String url, JSONObject params) {
        try {
            Iterator<String> it = params.keys();
            while(it.hasNext()) {
                String key = it.next();
                url = addParam(url, key, params.getString(key));
            }
        } catch (Exception e) {
            logError("url addParams error: url = " + url, e);
        }
        return url;
    }

    /**
     * Text that does not parse as a JSON object is logged and delivered as onJson(null).
     */
    private static void dispatchJson(String tag, String text, String url, JsonCallback dictCall) {
        if (dictCall != null) {
            try {
                dictCall.onJson(new JSONObject(text));
            } catch (Exception e) {
                logError(tag + " error: url = " + url, e);
                dictCall.onJson(null);
            }
        }
    }

    /**
     * A null response, which sendRequest gives after its retries run out, or a missing body
     * becomes a fixed failure JSON string instead of an exception; a JSON caller then receives an
     * object whose result is false.
     */
    private static void dispatchText(String tag, Response response, String url, TextCallback httpCall) {
        if (httpCall != null) {
            try {
                ResponseBody body = response != null ? response.body() : null;
                if (body != null) {
                    httpCall.onText(body.string());
                } else {
                    logWarning(tag + " error: url = " + url);
                    httpCall.onText("{\"result\":false,\"msg\":\"to text error!\"}");
                }
            } catch (Exception e) {
                logError(tag + " error: url = " + url, e);
                httpCall.onText("{\"result\":false,\"msg\":\"to text error!\"}");
            }
        }
    }

    private static void logWarning(String info) {
        logError(info, null);
    }

    private static void logError(String info, Exception e) {
        Log.e("SampleSdk", "OKHttp " + info, e);
    }

    //发送空数据
    public static void sendEmpty(String url) {
        // The send and post helpers below only combine body, timeout and callback differently;
        // each ends in postWithCallback.
        postEmpty(url);
    }

    public static void sendEmptyWithTimeout(String url, long timeout) {
        postEmptyWithTimeout(url, timeout);
    }

    public static void sendEmptyWithTimeoutCallback(String url, long timeout, ResponseCallback responseCall) {
        postEmptyWithTimeoutCallback(url, timeout, responseCall);
    }

    public static void sendEmptyWithCallback(String url, ResponseCallback responseCall) {
        postWithCallback(url, null, responseCall);
    }

    //发送二进制数据
    public static void sendPostBytes(String url, byte[] postData) {
        postNoCallback(url, postData);
    }

    public static void postSilently(String url, byte[] postData, long timeout) {
        postNoResponseWithTimeout(url, postData, timeout);
    }

    public static void postWithTimeoutCallback(String url, byte[] postData, long timeout, ResponseCallback responseCall) {
        postWithTimeout(url, postData, timeout, responseCall);
    }

    public static void postBytesWithCallback(String url, byte[] postData, ResponseCallback responseCall) {
        postWithCallback(url, postData, responseCall);
    }

    public static void postNoCallback(String url, byte[] postData) {
        postWithCallback(url, postData, null);
    }

    public static void postEmpty(String url) {
        postWithCallback(url, null, null);
    }

    public static void postEmptyWithTimeout(String url, long timeout) {
        postNoResponseWithTimeout(url, null, timeout);
    }

    public static void postEmptyWithTimeoutCallback(String url, long timeout, ResponseCallback responseCall) {
        postWithTimeout(url, null, timeout, responseCall);
    }

    public static void postEmptyWithCallback(String url, ResponseCallback responseCall) {
        postWithCallback(url, null, responseCall);
    }

    //发送字符串数据
    public static void postText(String url, byte[] postData, TextCallback httpCall) {
        // Passing the shared default through the timeout variant stores it again, so the call uses
        // whatever timeout is shared at that moment.
        postTextWithTimeout(url, postData, defaultTimeout, httpCall);
    }

    public static void postTextWithTimeout(String url, byte[] postData, long timeout, TextCallback httpCall) {
        HttpUtils.postWithTimeout(url, postData, timeout, (response) -> {
            dispatchText("postText", response, url, httpCall);
        });
    }

    //发送Json数据
    public static void postJson(String url, byte[] postData, JsonCallback dictCall) {
        postJsonWithTimeout(url, postData, defaultTimeout, dictCall);
    }

    public static void postJsonWithTimeout(String url, byte[] postData, long timeout, JsonCallback dictCall) {
        // Decoding is chained: the raw response becomes text in dispatchText, and that text
        // becomes a JSONObject in dispatchJson.
        postTextWithTimeout(url, postData, timeout, (text) -> {
            dispatchJson("postJson", text, url, dictCall);
        });
    }

    //获取字符串数据
    public static void getText(String url, TextCallback httpCall) {
        getTextWithTimeout(url, defaultTimeout, httpCall);
    }

    public static void getTextWithTimeout(String url, long timeout, TextCallback httpCall) {
        // No body is attached, so sendRequest sends this as a GET.
        postEmptyWithTimeoutCallback(url, timeout, (response) -> {
            dispatchText("getText", response, url, httpCall);
        });
    }

    //获取Json数据
    public static void getJson(String url, JsonCallback dictCall) {
        getJsonWithTimeout(url, defaultTimeout, dictCall);
    }

    public static void getJsonWithTimeout(String url, long timeout, JsonCallback dictCall) {
        getTextWithTimeout(url, timeout, (text) -> {
            dispatchJson("getJson", text, url, dictCall);
        });
    }

    //拆解url
    public static Map<String, Map<String, String>> parseUrl(String urlTmp) {
        //结果整理
        Map<String, Map<String, String>> dict = new HashMap<>();
        Map<String, String> urlInfo = new HashMap<>();
        //分离参数
        String[] arr1 = urlTmp.split("[?]"); //第一个是路径，第二个是请求参数串
        // Only the text before the first ? is treated as the path, and any text after a second ?
        // is ignored.
        String baseUrl = arr1[0];
        if (baseUrl.endsWith(File.separator)) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1); //去掉末尾的分隔符
        }
        //分解路径信息
        int index = baseUrl.lastIndexOf(File.separator);
        if (index >= 0 && !baseUrl.startsWith("://", index - 2)) {
            // Only a last segment containing a dot counts as a file, and only then is it cut from
            // path.
            String fullName = baseUrl.substring(index + 1); //文件全名
            if (fullName.contains(".")) {
                urlInfo.put("fullname", fullName);
                // The split is on every dot, so a.tar.gz gives filename a and format tar.
                String[] arr2 = fullName.split("\\.");
                urlInfo.put("filename", arr2[0]);
                urlInfo.put("format", arr2[1]);
                baseUrl = baseUrl.substring(0, index); //只保留路径
            }
        }
        urlInfo.put("path", baseUrl);
        //分解协议
        boolean supportProtocol = false;
        // :/// is tested before :// so that a scheme followed by three slashes leaves no leading
        // slash on the remainder.
        if (baseUrl.contains(":///")) {
            String[] arr2 = baseUrl.split(":///");
            urlInfo.put("scheme", arr2[0]);
            baseUrl = arr2[1];
            supportProtocol = true;
        } else if (baseUrl.contains("://")) {
            String[] arr2 = baseUrl.split("://");
            urlInfo.put("scheme", arr2[0]);
            baseUrl = arr2[1];
            supportProtocol = true;
        }
        if (supportProtocol) {
            //分解主机信息
            index = baseUrl.indexOf(File.separator);
            // Everything after the first separator past the scheme becomes directory, and the part
            // before it is host with an optional port.
            if (index > -1) {
                String t = baseUrl;
                //取出网址部分
                baseUrl = t.substring(0, index);
                urlInfo.put("directory", t.substring(index + 1)); //相对路径
            }
            //分解端口信息
            if (baseUrl.contains(":")) {
                String[] arr = baseUrl.split(":");
                try {
                    baseUrl = arr[0];
                } catch (Exception ignored) {
                }
                try {
                    urlInfo.put("port", arr[1]);
                } catch (Exception ignored) {
                }
            }
            urlInfo.put("host", baseUrl);
        } else {
            //相对路径
            urlInfo.put("directory", baseUrl);
        }
        dict.put("info", urlInfo);
        //参数串制作成字典
        try {
            // A URL without ? makes arr1[1] throw, so no param entry is added.
            Map<String, String> param = new HashMap<>();
            String[] arr = arr1[1].split("&");
            for (String s : arr) {
                String[] arr2 = s.split("=");
                // A pair without = maps its key to an empty string, and a later duplicate key
                // overwrites an earlier one.
                param.put(arr2[0], arr2.length > 1 ? arr2[1] : "");
            }
            dict.put("param", param);
        } catch (Exception ignored) {
        }
        return dict;
    }
}

/*
 * Sends one HTTP or HTTPS request, POST by default, over either the default route or a given
 * Network, and returns an HttpResult. The result's code is set to 0 only on a 200; every other
 * outcome puts an ErrorMessages string in data. Each outcome is also recorded against reqId
 * through ReportRecorder. A 302 is followed by calling dispatch again with a higher redirectCount,
 * and the server decides the next method. HTTPS requests may swap the host for an IP while
 * configureSsl keeps certificate checks and SNI on the host name; fetchWithRedirect is a separate
 * GET that follows at most one 302 and reports only through ReportRecorder.
 */
package cn.com.chinatelecom.account.api.http;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.CtAuth;
import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.util.DeviceHelper;
import cn.com.chinatelecom.account.api.util.ErrorMessages;
import cn.com.chinatelecom.account.api.util.NetworkHelper;
import cn.com.chinatelecom.account.api.util.ReportRecorder;
import cn.com.chinatelecom.account.api.util.ResponseParser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * @Description http请求工具类
 */

public class CtHttpClient {

    /**
     * Used as the log tag for every CtAuth.info and CtAuth.warn call in this class.
     */
    private static final String TAG = CtHttpClient.class.getSimpleName();

    private static boolean isHttps(String url) {
        return url.startsWith("https");
    }

    /**
     * Starts every request with method 1, so the first hop is always POST and redirectCount
     * usually starts from the caller's value, such as 0.
     */
    public static HttpResult request(Context context, String urlString, String postInfo, CtSetting ctSetting, Network network, boolean defaultNetwork, int redirectCount, String stepName, String reqId, boolean isIpRequest, boolean netWorkFailedRequestConfig) {
        // 默认是POST请求
        return dispatch(context, urlString, postInfo, ctSetting, network, defaultNetwork, redirectCount, stepName, reqId, 1, isIpRequest, netWorkFailedRequestConfig);
    }

    /**
     * Method 0 means GET and any other value means POST. isIpRequest and
     * netWorkFailedRequestConfig reach only requestHttps; a plain http URL drops them. Because
     * redirects come back through here, a 302 can switch between http and https.
     */
    private static HttpResult dispatch(Context context, String url, String postInfo, CtSetting ctSetting, Network network, boolean defaultNetwork, int redirectCount, String stepName, String reqId, int method, boolean isIpRequest, boolean netWorkFailedRequestConfig) {
        if (isHttps(url)) {
            return requestHttps(context, url, postInfo, ctSetting, network, defaultNetwork, redirectCount, stepName, reqId, method, isIpRequest, netWorkFailedRequestConfig);
        } else {
            return requestHttp(context, url, postInfo, ctSetting, network, defaultNetwork, redirectCount, stepName, reqId, method);
        }
    }

    //Http请求
    private static HttpResult requestHttp(Context context, String urlString, String postInfo, CtSetting ctSetting, Network network, boolean defaultNetwork, int redirectCount, String stepName, String reqId, int method) {
        // Resources are declared outside the try so the finally block can close whatever was
        // opened before a failure.
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        BufferedReader reader = null;
        DataOutputStream os = null;
        // Only the 200 branch assigns code; error paths fill data and leave code as HttpResult
        // sets it.
        HttpResult httpResult = new HttpResult();

        try {
            // Read on every call, so each redirect hop checks the current default network again.
            boolean isDefaultNet = NetworkHelper.isDefaultNetwork(context);
            int conn = CtSetting.getConnTimeout(ctSetting);
            int read = CtSetting.getReadTimeout(ctSetting);

            // 重定向后的请求，启用路由切换
            if (redirectCount > 0 && !isDefaultNet && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CtHttpClient.routeToHost(context, urlString);
            }

            URL url = new URL(urlString);
            // Network.openConnection exists only from API 21, so a null network or an older device
            // falls back to the default route.
            if (network == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // 默认路由的请求
                connection = (HttpURLConnection) url.openConnection();
            } else {
                // 指定网络的请求
                connection = (HttpURLConnection) network.openConnection(url);
            }
            connection.setRequestProperty("accept", "*/*");

            // POST needs doOutput so that getOutputStream below is allowed; GET leaves the
            // connection's defaults.
            if (method == 0)
                connection.setRequestMethod("GET");
            else {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
            }

            connection.setConnectTimeout(conn);
            connection.setReadTimeout(read);
            connection.setUseCaches(false);
            // 302请求额外处理，不能自动重定向
            if (!isDefaultNet && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                connection.setInstanceFollowRedirects(false);
            }
            connection.addRequestProperty("Accept-Charset", "UTF-8");
            // The reqId header ties this request to the ReportRecorder entry keyed by the same id;
            // deviceId comes from DeviceHelper on every hop.
            connection.addRequestProperty("reqId", reqId);
            connection.addRequestProperty("deviceId", DeviceHelper.getDeviceId(context));
            // 有正文数据则写入
            if (!TextUtils.isEmpty(postInfo)) {
                os = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
                // The body is always encoded as UTF-8, matching the Accept-Charset header.
                byte[] data = postInfo.getBytes("UTF-8");
                os.write(data);
                os.flush();
                // The stream is closed before reading the status; the finally block may close it
                // again.
                os.close();
            } else {
                connection.connect();
            }

            // This sends the request if needed and blocks up to the read timeout for the status
            // line.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { // 响应码200
                inputStream = connection.getInputStream();
                // Each line gets a trailing "\n", so a body "a\r\nb" becomes "a\nb\n".
                // InputStreamReader with no charset uses the platform default, which is UTF-8 on
                // Android.
                StringBuilder sb = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                // 成功
                httpResult.code = 0;
                // 数据部分
                httpResult.data = sb.toString();

                // On success the error detail passed to ReportRecorder.record is null.
                ReportRecorder.record(reqId, httpResult.data, null);
                // 获取响应数据部分字段
                ResponseInfo responseInfo = ResponseParser.parse(context, connection, defaultNetwork);
                if (responseInfo != null) {
                    httpResult.extra = responseInfo.extra;
                    httpResult.headerData = responseInfo.headerData;
                    ReportRecorder.get(reqId).setReportInfo(responseInfo.reportInfo);
                }
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) { // 响应码302时，再次请求
                // 最多10次重定向
                if (redirectCount < 10) {
                    // The Location value is passed unchanged as the next URL.
                    String webLocation = connection.getHeaderField("Location");
                    // 获取响应数据部分字段
                    ResponseInfo info = ResponseParser.parseRedirect(connection);
                    // 决定重定向请求的方式
                    if (!TextUtils.isEmpty(info.methodFlag) && !info.methodFlag.equals("0")) {
                        method = 1;
                    } else {
                        method = 0;
                    }
                    ReportRecorder.get(reqId).setReportInfo(info.reportInfo);
                    CtAuth.info(TAG, " method : " + method);
                    // The redirected hop sends no body, uses stepName "redirect", and passes false
                    // for both IP flags, so a redirected HTTPS request never swaps in an IP. Its
                    // result is returned as is, and this method's finally block still disconnects
                    // the current connection.
                    return dispatch(context, webLocation, null, ctSetting, network, defaultNetwork, redirectCount + 1, "redirect", reqId, method, false, false);
                } else {
                    // The error text names the redirect limit, and code is not set, so callers see
                    // a failure.
                    httpResult.data = ErrorMessages.build(80001, "请求网络异常-Redirect more than 10 times");
                    ReportRecorder.record(reqId, httpResult.data, "Redirect more than 10 times");
                }
            } else {
                // Any status other than 200 or 302 becomes an error that includes stepName and the
                // code, so the failing step can be seen in the message.
                String responseCodeError = " Http response code :" + responseCode;
                httpResult.data = ErrorMessages.build(80002,
                        "响应码错误-" + stepName + "-code : " + responseCode);
                CtAuth.info(TAG, responseCodeError);
                ReportRecorder.record(reqId, httpResult.data, responseCodeError);
            }
        } catch (SocketTimeoutException e) {
            httpResult.data = ErrorMessages.build(80005,
                    "Socket超时异常-" + stepName + "-" + e.getMessage());
            CtAuth.warn(TAG, "SocketTimeoutException-" + stepName + "-" + e.getMessage(), e);
            String errorMsg = "SocketTimeoutException ：" + e.getMessage();
            ReportRecorder.record(reqId, httpResult.data, errorMsg);
        } catch (UnknownHostException e) {
            httpResult.data = ErrorMessages.build(80006,
                    "域名解析异常-" + stepName + "-" + e.getMessage());
            CtAuth.warn(TAG, "UnknownHostException-" + stepName + "-" + e.getMessage(), e);
            String errorMsg = "UnknownHostException ：" + e.getMessage();
            ReportRecorder.record(reqId, httpResult.data, errorMsg);
        } catch (IOException e) {
            httpResult.data = ErrorMessages.build(80007, "IO异常-" + stepName + "-" + e.getMessage());
            CtAuth.warn(TAG, "IOException-" + stepName + "-" + e.getMessage(), e);
            String errorMsg = "IOException ：" + e.getMessage();
            ReportRecorder.record(reqId, httpResult.data, errorMsg);
        } catch (Throwable e) {
            httpResult.data = ErrorMessages.build(80001,
                    "请求网络异常-" + stepName + "-" + e.toString());
            CtAuth.warn(TAG, "Throwable-" + stepName + "-" + e.getMessage(), e);
            String errorMsg = "Throwable ：" + e.getMessage();
            ReportRecorder.record(reqId, httpResult.data, errorMsg);
        } finally {
            // Closing the reader also closes the stream it wraps; the second close is harmless, as
            // is closing a body that was already written.
            try {
                if (reader != null)
                    reader.close();
                if (inputStream != null)
                    inputStream.close();
                if (os != null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null)
                connection.disconnect();
        }
        return httpResult;
    }

    //Https请求
    private static HttpResult requestHttps(Context context, String urlString, String postInfo, CtSetting ctSetting,
                                           Network network, boolean defaultNetwork, int redirectCount, String stepName, String reqId, int method, boolean isIpRequest, boolean netWorkFailedRequestConfig) {
        HttpResult httpResult = new HttpResult();
        InputStream inputStream = null;
        BufferedReader reader = null;
        DataOutputStream os = null;

        HttpsURLConnection connection = null;
        // Records whether the host was swapped for an IP. It drives the Host header, configureSsl
        // and the ipRequestFailed flag.
        boolean switchToIPFlag = false;
        try {
            boolean isDefaultNet = NetworkHelper.isDefaultNetwork(context);
            int conn = CtSetting.getConnTimeout(ctSetting);
            int read = CtSetting.getReadTimeout(ctSetting);

            // IP请求时用IP替换域名
            String ip = IpResolver.getIp();
            // The swap needs API 17 because configureSsl calls
            // SSLCertificateSocketFactory.setHostname. String.replace swaps every occurrence of
            // the host text in the URL, including any in the path or query.
            if (isIpRequest && ip != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                switchToIPFlag = true;
                urlString = urlString.replace(NetworkHelper.getHost(), ip);
            }

            // 重定向后的请求，启用路由切换
            if (redirectCount > 0 && !isDefaultNet && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CtHttpClient.routeToHost(context, urlString);
            }
            URL url = new URL(urlString);

            if (network == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // 默认路由的请求
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                // 指定网络的请求
                connection = (HttpsURLConnection) network.openConnection(url);
            }
            connection.setRequestProperty("accept", "*/*");

            // The Host header keeps the name the server expects even though the URL holds an IP.
            // The verifier and socket factory must be set here, before the connection opens,
            // because HttpsURLConnection rejects them once it is connected.
            if (switchToIPFlag) {
                connection.addRequestProperty("Host", NetworkHelper.getHost());
                configureSsl(connection, NetworkHelper.getHost());
            }

            if (method == 0)
                connection.setRequestMethod("GET");
            else {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
            }

            connection.setConnectTimeout(conn);
            connection.setReadTimeout(read);
            connection.setUseCaches(false);
            // 302请求额外处理，不能自动重定向
            if (!isDefaultNet && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                connection.setInstanceFollowRedirects(false);
            }
            connection.addRequestProperty("Accept-Charset", "UTF-8");
            connection.addRequestProperty("reqId", reqId);
            connection.addRequestProperty("deviceId", DeviceHelper.getDeviceId(context));
            // As in requestHttp, only the first hop has a body; redirects pass null and connect
            // directly.
            if (!TextUtils.isEmpty(postInfo)) {
                os = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
                byte[] data = postInfo.getBytes("UTF-8");
                os.write(data);
                os.flush();
                os.close();
            } else {
                connection.connect();
            }

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                StringBuilder sb = new StringBuilder();
                // 设置字符流
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                // 成功
                httpResult.code = 0;
                // 数据部分
                httpResult.data = sb.toString();
                ReportRecorder.record(reqId, httpResult.data, null);
                // 获取响应数据部分字段
                ResponseInfo info = ResponseParser.parse(context, connection, defaultNetwork);

                if (info != null) {
                    httpResult.extra = info.extra;
                    httpResult.headerData = info.headerData;
                    // Report info from the parsed response is attached to the same reqId entry as
                    // the recorded body.
                    ReportRecorder.get(reqId).setReportInfo(info.reportInfo);
                }
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                // 最多10次重定向
                if (redirectCount < 10) {

                    // The next hop uses the Location value unchanged; the redirect limit works as
                    // in requestHttp.
                    String webLocation = connection.getHeaderField("Location");
                    // 获取响应数据部分字段
                    ResponseInfo responseInfo = ResponseParser.parseRedirect(connection);
                    ReportRecorder.get(reqId).setReportInfo(responseInfo.reportInfo);
                    // Empty or "0" selects GET for the next hop, and any other flag selects POST.
                    if (!TextUtils.isEmpty(responseInfo.methodFlag) && !responseInfo.methodFlag.equals("0")) {
                        method = 1;
                    } else {
                        method = 0;
                    }

                    CtAuth.info(TAG, "method : " + method);
                    // Both IP flags are false here, so a redirected hop neither swaps in an IP nor
                    // can set ipRequestFailed.
                    return dispatch(context, webLocation, null, ctSetting, network, defaultNetwork, redirectCount + 1,
                            "redirect", reqId, method, false, false);
                } else {
                    httpResult.data = ErrorMessages.build(80001, "请求网络异常-Redirect more than 10 times");
                    ReportRecorder.record(reqId, httpResult.data, "Redirect more than 10 times");
                }
            } else {
                // Statuses other than 200 and 302 are reported with stepName, but they do not set
                // ipRequestFailed; only the exception paths below do.
                httpResult.data = ErrorMessages.build(80002,
                        "响应码错误-" + stepName + "-code : " + responseCode);
                CtAuth.info(TAG, "response code ：" + responseCode);
                ReportRecorder.record(reqId, httpResult.data, "response code ：" + responseCode);
            }
        } catch (SocketTimeoutException e) {
            // ipRequestFailed is set only when this hop used an IP and the caller passed
            // netWorkFailedRequestConfig as false. The same test repeats in each catch below.
            if (!netWorkFailedRequestConfig && switchToIPFlag) {
                httpResult.ipRequestFailed = true;
            }
            httpResult.data = ErrorMessages.build(80005,
                    "Socket超时异常-" + stepName + "-" + e.getMessage());
            CtAuth.warn(TAG, "SocketTimeoutException-" + stepName + "-" + e.getMessage(), e);
            String errorMsg = "SocketTimeoutException : " + e.getMessage();
            ReportRecorder.record(reqId, httpResult.data, errorMsg);
        } catch (UnknownHostException e) {
            if (!netWorkFailedRequestConfig && switchToIPFlag) {
                httpResult.ipRequestFailed = true;
            }
            httpResult.data = ErrorMessages.build(80006,
                    "域名解析异常-" + stepName + "-" + e.getMessage());
            CtAuth.warn(TAG, "UnknownHostException-" + stepName + "-" + e.getMessage(), e);
            String errorMsg = "UnknownHostException : " + e.getMessage();
            ReportRecorder.record(reqId, httpResult.data, errorMsg);
        } catch (IOException e) {
            if (!netWorkFailedRequestConfig && switchToIPFlag) {
                httpResult.ipRequestFailed = true;
            }
            httpResult.data = ErrorMessages.build(80007, "IO异常-" + stepName + "-" + e.getMessage());
            CtAuth.warn(TAG, "IOException-" + stepName + "-" + e.getMessage(), e);
            String errorMsg = "IOException : " + e.getMessage();
            ReportRecorder.record(reqId, httpResult.data, errorMsg);
        } catch (Throwable e) {
            if (!netWorkFailedRequestConfig && switchToIPFlag) {
                httpResult.ipRequestFailed = true;
            }
            httpResult.data = ErrorMessages.build(80001,
                    "请求网络异常-" + stepName + "-" + e.toString());
            CtAuth.warn(TAG, "Throwable-" + stepName + "-" + e.getMessage(), e);
            String errorMsg = "Throwable : " + e.getMessage();
            ReportRecorder.record(reqId, httpResult.data, errorMsg);
        } finally {
            try {
                if (reader != null)
                    reader.close();
                if (inputStream != null)
                    inputStream.close();
                if (os != null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Disconnecting runs even when a nested redirect result is being returned.
            if (connection != null)
                connection.disconnect();
        }
        return httpResult;
    }

    // 按IP连接时，证书校验和SNI仍使用原域名
    private static void configureSsl(HttpsURLConnection urlConnection, final String host) {
       // The hostname argument here would be the IP from the URL, so it is ignored. The session is
       // checked by the default verifier against the original host instead.
       urlConnection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                return hv.verify(host, sslSession);
            }
        });
        // Only the layered createSocket overload, which wraps an existing connected socket, builds
        // anything. The other overloads return null, and both cipher-suite queries return empty
        // arrays.
        urlConnection.setSSLSocketFactory(new SSLSocketFactory() {
            @Override
            public String[] getDefaultCipherSuites() {
                return new String[0];
            }

            @Override
            public String[] getSupportedCipherSuites() {
                return new String[0];
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public Socket createSocket(Socket socket, String peerHost, int port, boolean autoClose) {
                SSLSocket ss = null;
                try {
                    // Passing 0 as the handshake timeout means the factory applies no handshake
                    // timeout.
                    SSLCertificateSocketFactory factory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);
                    // The original host is passed instead of peerHost, which would be the IP, so
                    // the TLS layer works with the domain name.
                    ss = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
                    // Every protocol the socket supports is enabled, not just its default set.
                    ss.setEnabledProtocols(ss.getSupportedProtocols());
                    // setHostname turns on SNI for host. It needs API 17, which is why
                    // requestHttps checks the version before calling configureSsl.
                    factory.setHostname(ss, host);
                } catch (Throwable throwable) {
                    // On any failure the stack trace is printed and ss is still null when it is
                    // returned.
                    throwable.printStackTrace();
                }
                return ss;
            }

            @Override
            public Socket createSocket(String peerHost, int port) {
                return null;
            }

            @Override
            public Socket createSocket(String peerHost, int port, InetAddress localAddress, int localPort) {
                return null;
            }

            @Override
            public Socket createSocket(InetAddress address, int port) {
                return null;
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
                return null;
            }
        });
    }

    /**
     * 让某个Url的请求可以走移动网络(HIPRI)
     */
    public static void routeToHost(Context context, String url) {
        // A null or empty URL returns at once without touching the ConnectivityManager.
        if (TextUtils.isEmpty(url)) return;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // compareTo returns 0 only when the HIPRI network state is exactly CONNECTED. If
            // getNetworkInfo returns null, the resulting exception is caught below and only
            // logged.
            int connectionStatus = connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE_HIPRI).getState().compareTo(
                    NetworkInfo.State.CONNECTED);

            if (0 == connectionStatus) {

                // requestRouteToHost takes the IPv4 address as an int, so the host is pulled from
                // the URL and converted by AddressUtil.
                int hostAddress = AddressUtil.hostToInt(AddressUtil.extractHost(url));
                // The route method is reached by reflection. A missing method, a failed invoke or
                // a null return ends in the catch, which logs and returns normally.
                Class<?> connectivityManagerClass = Class
                        .forName("android.net.ConnectivityManager");
                Method requestRouteToHostMethod = connectivityManagerClass
                        .getMethod("requestRouteToHost", int.class, int.class);

                ((Boolean) requestRouteToHostMethod
                        .invoke(connectivityManager,
                                ConnectivityManager.TYPE_MOBILE_HIPRI,
                                hostAddress)).booleanValue();
            }
        } catch (Throwable e) {
            CtAuth.warn(TAG, "http doPost > requestUrlToRoute error", e);
        }
    }

    /**
     * Plain GET with timeouts from CtSetting and no settings object, and no reqId or deviceId
     * headers. The outcome goes onto the ReportRecorder entry through setters. On failure
     * httpResult.data is never assigned, so the error is read from ReportRecorder.get(reqId), not
     * from the returned result.
     */
    public static HttpResult fetchWithRedirect(Context context, String targetUrl, Network network, String reqId) {
        HttpURLConnection httpConn = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String result = "";

        HttpResult httpResult = new HttpResult();

        int connTimeout = CtSetting.getConnTimeout(null);
        int readTimeout = CtSetting.getReadTimeout(null);
        try {
            URL url = new URL(targetUrl);
            if (network == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // 默认路由的请求
                httpConn = (HttpURLConnection) url.openConnection();
            } else {
                // 指定网络的请求
                httpConn = (HttpURLConnection) network.openConnection(url);
            }
            httpConn.setRequestProperty("accept", "*/*");
            httpConn.setRequestProperty("connection", "Keep-Alive");
            httpConn.setRequestMethod("GET");
            httpConn.setDoOutput(false);
            httpConn.setDoInput(true);
            httpConn.setConnectTimeout(connTimeout);
            httpConn.setReadTimeout(readTimeout);
            httpConn.setUseCaches(false);
            httpConn.addRequestProperty("Accept-Charset", "UTF-8");
            // An explicit connect is needed because GET writes no body that would connect
            // implicitly.
            httpConn.connect();

            // 对响应码进行判断
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                String webLocation = httpConn.getHeaderField("Location");
                // 重新定位正确地URL
                URL locationUrl = new URL(webLocation);
                // The first connection is disconnected before httpConn is reassigned; the finally
                // block then disconnects only the second.
                httpConn.disconnect();
                // The second hop uses the same routing and request settings as the first, rebuilt
                // for the new connection.
                if (network == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // 默认路由的请求
                    httpConn = (HttpURLConnection) locationUrl.openConnection();
                } else {
                    // 指定网络的请求
                    httpConn = (HttpURLConnection) network.openConnection(locationUrl);
                }
                httpConn.setRequestProperty("accept", "*/*");
                httpConn.setRequestProperty("connection", "Keep-Alive");
                httpConn.setRequestMethod("GET");
                httpConn.setDoOutput(false);
                httpConn.setDoInput(true);
                httpConn.setConnectTimeout(connTimeout);
                httpConn.setReadTimeout(readTimeout);
                httpConn.setUseCaches(false);
                httpConn.addRequestProperty("Accept-Charset", "UTF-8");
                httpConn.connect();
            }
            // After a redirect this reads the second connection's status; otherwise it repeats the
            // first call's cached value.
            int responseCode = httpConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { // 响应码200
                // 获得服务器返回来的流
                is = httpConn.getInputStream();
                isr = new InputStreamReader(is);
                br = new BufferedReader(isr);
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Lines are joined with no separator, so a body "a\nb" becomes "ab". This
                    // differs from request, which keeps "\n".
                    result += line;
                }

                // 成功
                httpResult.code = 0;
                // 获取数据部分
                httpResult.data = result;
                // Success is marked on the report entry with setCode(0) instead of
                // ReportRecorder.record, and no report info is attached.
                ReportRecorder.get(reqId).setCode(0);
                // 获取响应数据部分字段
                ResponseInfo info = ResponseParser.parse(context, httpConn, true);
                if (info != null) {
                    httpResult.extra = info.extra;
                    httpResult.headerData = info.headerData;
                }
            } else {
                CtAuth.info(TAG, "redirect 30002 Http response code : " + responseCode);
                String responseCodeError = "redirect Http response code ：" + responseCode;
                // Setters are chained on the report entry, and httpResult keeps no error text.
                ReportRecorder.get(reqId).setErrorDetail(responseCodeError)
                        .setCode(80002).setMessage("响应码错误-response code : " + responseCode);
            }
        } catch (SocketTimeoutException e) {
            // Each catch records its own error detail and a fixed message without the step name.
            // The subclasses come before IOException, as in request.
            CtAuth.warn(TAG, "SocketTimeoutException : " + e.getMessage(), e);
            ReportRecorder.get(reqId).setErrorDetail("SocketTimeoutException -- " + e.getMessage())
                    .setCode(80005).setMessage("Socket超时异常");
        } catch (UnknownHostException e) {
            CtAuth.warn(TAG, "UnknownHostException : " + e.getMessage(), e);
            ReportRecorder.get(reqId).setErrorDetail("UnknownHostException -- " + e.getMessage())
                    .setCode(80006).setMessage("域名解析异常");
        } catch (IOException e) {
            CtAuth.warn(TAG, "IOException : " + e.getMessage(), e);
            ReportRecorder.get(reqId).setErrorDetail("IOException -- " + e.getMessage())
                    .setCode(80007).setMessage("IO异常");
        } catch (Throwable e) {
            CtAuth.warn(TAG, "Throwable : " + e.getMessage(), e);
            ReportRecorder.get(reqId).setErrorDetail("Throwable -- " + e.getMessage())
                    .setCode(80001).setMessage("请求网络异常");
        } finally {
            try {
                // Closing br also closes isr and is; the later closes are repeats on already
                // closed streams.
                if (br != null) {
                    br.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This is the last connection opened: the redirected one if a 302 was followed,
            // otherwise the first.
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return httpResult;
    }
}

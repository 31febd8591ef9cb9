/*
 * Sends one text value to an HTTPS server as a multipart/form-data POST with a single field.
 * postMultipart opens the connection with the caller's socket factory and sets the boundary header
 * that buildMultipartBody must match. It then writes the body, built from the field name "S1GCM"
 * and the message, and returns the server's status code. Any exception is logged and turned into
 * the code 999.
 */
package com.fenbevex.sealoneble.utils;

import android.content.Context;

import app.gateway.GatewayPoster;
import app.resources.NoSslV3SocketFactory;

import java.io.DataOutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public enum HttpMultipartSender
{
    INSTANCE;

    /**
     * Builds one part framed by the boundary: an opening "--*S1*" line, the Content-Disposition
     * header, a blank line, the value, then the closing "--*S1*--" line. Every line ends in CRLF.
     */
    private String buildMultipartBody(String name, String value)
    {
        // Must equal the boundary in the Content-Type header set in postMultipart; if one changes
        // without the other, the server cannot find the part.
        String boundery = "*S1*";

        StringBuilder sb = new StringBuilder();
        sb.append("--").append(boundery).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append("\r\n");
        sb.append("\r\n");
        sb.append(value).append("\r\n");
        sb.append("--").append(boundery).append("--").append("\r\n");

        return sb.toString();
    }

    /**
     * Posts the message as a multipart form field to the server.
     *
     * @param message  the message to send
     * @param urlServer the server url
     * @return the HTTP status code, or 999 if sending failed
     */
    public int postMultipart(Context context, NoSslV3SocketFactory sslFactory,
                             String message, String urlServer)
    {

        int serverResponseCode = 999;
        DataOutputStream dos;
        // 设置一些http链接参数
        URL url;
        HttpsURLConnection connection = null;
        try
        {
            url = new URL(urlServer);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(sslFactory);
            connection.setRequestMethod("POST");
            // 设置http请求头
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=*S1*");
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", GatewayPoster.buildUserAgent(context));
            // 建立管道，进行写操作
            dos = new DataOutputStream(connection.getOutputStream());
            // 构造http协议提交的内容 并写入到管道中
            String postData = buildMultipartBody("S1GCM", message);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            dos.write(postData.getBytes());

            dos.flush();// 刷新管道

            dos.close();
            // getResponseCode blocks until the status line arrives; an HTTP error status such as
            // 500 is returned here rather than thrown.
            serverResponseCode = connection.getResponseCode();
        } catch (Exception ex)
        {
            Timber.e(ex);
            serverResponseCode = 999;
        }
        Timber.d("message sent: response Code: %s", serverResponseCode);
        return serverResponseCode;
    }

}

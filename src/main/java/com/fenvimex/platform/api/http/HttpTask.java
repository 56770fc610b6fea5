/*
 * Runs one HTTP request on an AsyncTask and reports the outcome to a Handler. The constructor
 * stores the method, URL, headers, parameters and callback. onPreExecute builds the response
 * handler. doInBackground then builds a GET, POST or DELETE request, adds the cookies shared
 * through HttpManager, and executes it with up to three attempts when it times out. The response
 * handler writes the status, body and error fields on the background thread, and onPostExecute
 * reads them afterwards and packs them into a Bundle. On a 200 response the client's cookies are
 * merged back into HttpManager, so the next task sends them.
 */
package com.fenvimex.platform.api.http;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.api.JsonUtilities;
import com.fenvimex.platform.api.http.HttpManager.HttpMethod;
import com.fenvimex.platform.config.NPConst;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Asynchronous HTTP request task. <br>
 *
 */
public class HttpTask extends AsyncTask<Void, Void, Void> {

    private HttpMethod mMethod = HttpMethod.METHOD_GET;
    private String mUrl = null;
    private String mUserAgent;

    private Handler mHandler = null;

    private List<NameValuePair> mHeaders = null;
    private List<NameValuePair> mParams = null;
    private HttpConst.ParameterEncoding mParamEncoding = null;

    /**
     * Built in onPreExecute, which AsyncTask runs before doInBackground uses this handler.
     */
    private ResponseHandler<Void> mResponseHandler = null;

    /**
     * Starts as success, and only the error paths overwrite it. mStatusCode stays 0 when no
     * response arrives.
     */
    private int mResultCode = NPConst.RESULT_OK;
    private int mStatusCode = 0;
    private String mErrorMsg = null;
    /**
     * Set only for a 200 response, otherwise it is null in the callback Bundle.
     */
    private byte[] mResponse = null;

    /**
     * Assigned in doInBackground before the request runs, and read by the response handler after
     * it.
     */
    private CookieStore m_cookieStore = null;

    public HttpTask(HttpMethod method_kind, String url,
            List<NameValuePair> aHttpHeader, List<NameValuePair> params, HttpConst.ParameterEncoding aParameterEncoding, Handler callback_obj) {

        mMethod = method_kind;
        mUrl = url;
        mHandler = callback_obj;
        // The user agent is read once here, so config changes made after construction do not
        // affect this request.
        mUserAgent = FenvimexPlatform.getConfig().getUserAgent();

        mHeaders = aHttpHeader;
        mParams = params;
        mParamEncoding = aParameterEncoding;

        // In debug mode, logs the URL, user agent and every header and parameter with its index.
        if (FenvimexPlatform.getConfig().isDebug()) {

            NPLog.d("Platform", "url: " + url);
            NPLog.d("Platform", "user_agent: " + mUserAgent);
            if (mHeaders != null) {
                for (int i = 0; i < mHeaders.size(); ++i) {
                    NameValuePair tmp = mHeaders.get(i);
                    NPLog.d("Platform", "header[" + i + "]: " + tmp.getName() + " = " + tmp.getValue());
                }
            }
            if (mParams != null) {
                for (int i = 0; i < mParams.size(); ++i) {
                    NameValuePair tmp = mParams.get(i);
                    NPLog.d("Platform", "param[" + i + "]: " + tmp.getName()  + " = " + tmp.getValue());
                }
            }
        }
    }
    
    @Override
    protected void onPreExecute() {

        NPLog.i("Platform", "HttpTask.onPreExecute()");

        mResponseHandler = new ResponseHandler<Void>() {

            @Override
            public Void handleResponse(HttpResponse response)
                    throws IOException {

                // Recorded for every response, whatever its status.
                mStatusCode = response.getStatusLine().getStatusCode();
                NPLog.i("Platform", "getStatusCode:" + mStatusCode);

                switch (mStatusCode) {
                case HttpStatus.SC_OK:
                    NPLog.i("Platform", "response OK");
                    // Reads the whole entity into memory as bytes.
                    mResponse = EntityUtils.toByteArray(response.getEntity());

                    // get Cookie
                    List<Cookie> cookies = m_cookieStore.getCookies();
                    // The client's store holds the cookies copied in before the request plus any
                    // set by this response. setCookies replaces stored cookies that have the same
                    // name and appends the rest.
                    for (Cookie cookie : cookies) {
                        NPLog.d("Platform", "Cookie: " + cookie.toString());
                    }

                    // store cookies as static class object
                    HttpManager.setCookies(cookies);
                    break;

                // 404 gets its own message, but the same server error code as the other failures.
                case HttpStatus.SC_NOT_FOUND:
                    // 404 Not Found
                    NPLog.i("Platform", "response 404 Not found");
                    mResultCode = NPConst.RESULT_ERROR_SERVER;
                    mErrorMsg = HttpStatus.SC_NOT_FOUND + " Not Found"
                            + NPLog.getMetaInfo();
                    break;
                // Any status other than 200, including other 2xx codes, is reported as a server
                // error with the status in the message.
                default:
                    NPLog.i("Platform", "response error");
                    mResultCode = NPConst.RESULT_ERROR_SERVER;
                    mErrorMsg = mStatusCode + " error" + NPLog.getMetaInfo();
                }

                return null;
            }
        };
    }

    @Override
    protected Void doInBackground(Void... aArg0) {

        NPLog.i("Platform", "HttpPostTask.doInBackground()");

        HttpUriRequest httpRequest = null;

        // check HTTP Method kind
        switch (mMethod) {
        
        // Uri.Builder with an empty path turns the parameters into an encoded query string, which
        // is appended to mUrl. For example, the parameter (q, "a b") gives "?q=a%20b".
        case METHOD_GET:
            String getParam = "";
            if (mParams != null) {
                Uri.Builder builder = new Uri.Builder();
                builder.path("");

                for (NameValuePair param : mParams) {
                    builder.appendQueryParameter(param.getName(), param.getValue());
                }

                getParam = builder.toString();
            }

            httpRequest = new HttpGet(mUrl + getParam);
            break;

        // The JSON encoding serializes mParams through JsonUtilities. The form encoding sends an
        // empty body when mParams is null.
        case METHOD_POST:
            try {
                HttpPost postRequest = new HttpPost(mUrl);
                
                // json
                if (mParamEncoding == HttpConst.ParameterEncoding.JSON_PARAMETER) {
                    String jsonParam = JsonUtilities.convertToJsonString(mParams);
                    postRequest.setEntity(new StringEntity(jsonParam, "UTF-8"));
                }
                // URL
                else {
                    UrlEncodedFormEntity httpEntity;
                    httpEntity = new UrlEncodedFormEntity(mParams != null ? mParams : new ArrayList<NameValuePair>(), "UTF-8");
                    postRequest.setEntity(httpEntity);
                }
                
                httpRequest = postRequest;
                
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Returns before any client is created, so no network call is made for this
                // failure.
                mResultCode = NPConst.RESULT_ERROR_CLIENT_INTERNAL;
                mErrorMsg = "Unsupported encoding: " + e.toString() + NPLog.getMetaInfo(e);
                return null;
            }

            break;

        // Builds its query string the same way as GET.
        case METHOD_DELETE:
            String delParam = "";
            if (mParams != null) {
                Uri.Builder builder = new Uri.Builder();
                builder.path("");

                for (NameValuePair param : mParams) {
                    builder.appendQueryParameter(param.getName(), param.getValue());
                }

                delParam = builder.toString();
            }

            httpRequest = new HttpDelete(mUrl + delParam);
            break;
        }

        // set HTTP header
        if (mHeaders != null) {
            for (NameValuePair header : mHeaders) {
                // setHeader replaces a header of the same name, so the later of two duplicate
                // names is the one sent.
                httpRequest.setHeader(header.getName(), header.getValue());
            }
        }

        boolean reconnectFlag = true;
        int reconnectCount = 0;

        // send to server
        DefaultHttpClient httpClient = new DefaultHttpClient();

        // set Timeout
        HttpParams params = httpClient.getParams();
        // Allows 5 seconds to connect and 10 seconds of socket inactivity before a timeout
        // exception is thrown.
        HttpConnectionParams.setConnectionTimeout(params, 5 * 1000);
        HttpConnectionParams.setSoTimeout(params, 10 * 1000);

        // set User-Agent
        params.setParameter("http.useragent", mUserAgent);

        // set Cookie
        HttpContext httpContext = new BasicHttpContext();
        m_cookieStore = httpClient.getCookieStore();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, m_cookieStore);

        // Seeds the client with cookies kept from earlier successful requests.
        List<Cookie> cookies = HttpManager.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                m_cookieStore.addCookie(cookie);
            }
        }

        // retry on timeout, at most 3 attempts
        do {

            NPLog.i("Platform", "Start " + mMethod + "http[" + reconnectCount + "]"
                    + mUrl);

            // Cleared on each attempt, so only a timeout in this attempt can cause another pass.
            reconnectFlag = false;
            try {
                httpClient.execute(httpRequest, mResponseHandler, httpContext);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                mResultCode = NPConst.RESULT_ERROR_CLIENT_INTERNAL;
                mErrorMsg = e.toString() + NPLog.getMetaInfo(e);

            } catch (IOException e) {

                // Only connect and socket timeouts are retried. Any other IOException ends the
                // loop and is still reported with RESULT_ERROR_TIMEOUT.
                if (e instanceof ConnectTimeoutException
                        || e instanceof SocketTimeoutException) {
                    NPLog.d("Platform", "HttpTask: timeout " + e.toString(), e);
                    reconnectFlag = true;

                } else {

                    e.printStackTrace();
                    mResultCode = NPConst.RESULT_ERROR_TIMEOUT;
                    mErrorMsg = e.toString() + NPLog.getMetaInfo(e);
                }
            }

            if (reconnectFlag == true) {
                // Timeouts on attempts one and two raise the count to 1 and 2, and the loop
                // continues. A third timeout raises it to 3, which stops the loop with a timeout
                // error, so there are at most three attempts.
                reconnectCount++;

                if (reconnectCount >= 3) {
                    reconnectFlag = false;
                    mResultCode = NPConst.RESULT_ERROR_TIMEOUT;
                    mErrorMsg = "timeout" + NPLog.getMetaInfo();
                }
            }

        } while (reconnectFlag);

        // Releases the client's connections once the loop has ended, whatever the outcome.
        httpClient.getConnectionManager().shutdown();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    	
    	NPLog.i("Platform", "HttpPostTask.onPostExecute()");

        // The Bundle keys carry the result code, the HTTP status, the body bytes (null unless 200)
        // and the error text (null on success). The message is sent only when a Handler was
        // supplied.
        Message msg = new Message();
        Bundle data = new Bundle();

        data.putInt("http_result_code", mResultCode);
        data.putInt("http_status", mStatusCode);
        data.putByteArray("http_response", mResponse);
        data.putString("http_error", mErrorMsg);

        msg.setData(data);
        
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }
}

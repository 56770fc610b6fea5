package com.fenvimex.platform.api.http;

import android.os.Handler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;

/**
 * HTTP request manager class. <br>
 *
 */
public class HttpManager {

    /**
     * HTTP method (GET, POST, DELETE) definition.
     */
    public enum HttpMethod {
        METHOD_GET, METHOD_POST, METHOD_DELETE, 
    }

    /**
     * Shared by all requests and seeded into each new HttpTask. It stays null until the first
     * successful response.
     */
    private static List<Cookie> sCookies = null;

    /**
     * Get the cookies which has been saved after HTTP communication has been sent
     * 
     * @return cookie
     */
    public static List<Cookie> getCookies() {
        return sCookies;
    }

    /**
     * Save cookie after HTTP communication has been sent. <br>
     * Cookies with the same name are replaced by the added ones.
     * 
     */
    public static void setCookies(List<Cookie> add_cookies) {
        if (sCookies == null) {
            // On the first call the caller's list object itself is kept, without a copy.
            sCookies = add_cookies;

        } else {
            // Works on a copy, because matched entries are removed from it. The caller's list is
            // not changed.
            List<Cookie> add_cookies_tmp = new LinkedList<Cookie>(add_cookies);
            List<Cookie> new_cookies = new LinkedList<Cookie>();

            // Merges by name only, keeping the old order. Example: old [a, b] plus added [b2, c]
            // gives [a, b2, c].
            for (Iterator<Cookie> it = sCookies.iterator(); it.hasNext();) {
                Cookie now_cookie = it.next();
                boolean is_name_match = false;

                // Every added cookie with this name takes the old one's place, so two added
                // cookies with the same name both land here.
                for (Iterator<Cookie> it2 = add_cookies_tmp.iterator(); it2
                        .hasNext();) {
                    Cookie add_cookie = it2.next();
                    if (now_cookie.getName().equals(add_cookie.getName())) {
                        is_name_match = true;
                        new_cookies.add(add_cookie);
                        it2.remove();
                    }
                }

                if (is_name_match == false) {
                    new_cookies.add(now_cookie);
                }
            }

            // Added cookies whose names matched no old cookie go at the end, in their given order.
            for (Iterator<Cookie> it = add_cookies_tmp.iterator(); it.hasNext();) {
                Cookie now_cookie = it.next();
                new_cookies.add(now_cookie);
            }

            sCookies = new_cookies;
        }
    }

    /**
     * The main processing of the HTTP communication it executed.
     * 
     * @param aMethod HTTP method
     * @param aUrl Request URL
     * @param aHttpHeader HTTP header data(Can be null)
     * @param aParams parameters(Can be null)
     * @param aParameterEncoding encoding of the parameters
     * @param aCallback Callback function
     */
    public static void exec(HttpMethod aMethod, String aUrl,
            List<NameValuePair> aHttpHeader, List<NameValuePair> aParams,
    		HttpConst.ParameterEncoding aParameterEncoding,
            Handler aCallback) {

        // AsyncTask.execute() has to be called from the main thread, and aCallback receives the
        // result there.
        HttpTask task = new HttpTask(aMethod, aUrl, aHttpHeader, aParams, aParameterEncoding, aCallback);
        task.execute();
    }
    
    /**
     * The main processing of the HTTP communication it executed.
     * 
     * @param aMethod HTTP method
     * @param aUrl Request URL
     * @param aHttpHeader HTTP header data(Can be null)
     * @param aParams parameters(Can be null)
     * @param aCallback Callback function
     */
    public static void exec(HttpMethod aMethod, String aUrl,
            List<NameValuePair> aHttpHeader, List<NameValuePair> aParams,
            Handler aCallback) {

        // Same as the overload above, with parameters sent form URL-encoded.
        HttpTask task = new HttpTask(aMethod, aUrl, aHttpHeader, aParams, HttpConst.ParameterEncoding.FORM_URL_PARAMETER, aCallback);
        task.execute();
    }

}

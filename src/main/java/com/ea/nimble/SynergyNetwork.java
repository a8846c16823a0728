/*
 * Turns a SynergyRequest into an HttpRequest for Network, and turns the reply into a
 * SynergyResponse set on the request's handle. sendGetRequest and sendPostRequest fill in a
 * request without a preparing callback and pass it to sendRequest. sendRequest runs the preparing
 * callback, builds the URL and JSON body, then sends. Failures before sending go through answer(),
 * which also posts to the main looper, so the callback never runs inside sendRequest.
 */
package com.ea.nimble;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Sends requests to the Synergy servers through Network. An answer other than 2xx with a JSON
 * object, or no answer at all, is an error. Callbacks run on the main looper.
 */
public class SynergyNetwork extends Component
{
    public static final String COMPONENT_ID = "com.ea.nimble.synergyNetwork";

    private static void initialize()
    {
        Base.registerComponent(new SynergyNetwork(), COMPONENT_ID);
    }

    public static SynergyNetwork getComponent()
    {
        return (SynergyNetwork) Base.getComponent(COMPONENT_ID);
    }

    private SynergyNetwork()
    {
    }

    public void sendGetRequest(String baseUrl, String api, Map<String, String> urlParams, SynergyNetworkConnectionCallback callback)
    {
        SynergyRequest request = new SynergyRequest(api, IHttpRequest.Method.GET, null);
        request.baseUrl = baseUrl;
        request.urlParams = urlParams;
        sendRequest(request, callback);
    }

    public void sendPostRequest(String baseUrl, String api, Map<String, String> urlParams, Map<String, Object> jsonData, SynergyNetworkConnectionCallback callback)
    {
        SynergyRequest request = new SynergyRequest(api, IHttpRequest.Method.POST, null);
        request.baseUrl = baseUrl;
        request.urlParams = urlParams;
        // The map becomes the JSON body in sendRequest; the GET path here never sets one.
        request.jsonData = jsonData;
        sendRequest(request, callback);
    }

    public void sendRequest(SynergyRequest request, final SynergyNetworkConnectionCallback callback)
    {
        // The handle is created first so that early failures can still answer through it.
        final SynergyNetworkConnectionHandle handle = new SynergyNetworkConnectionHandle(request);
        // The preparing callback runs on the caller's thread before the URL is read, so fields it
        // sets are used. If it returns false, the request is answered with an UNKNOWN error and
        // nothing is sent.
        if (request.m_preparingCallback != null && !request.m_preparingCallback.prepareRequest(request))
        {
            answer(handle, new Error(Error.Code.UNKNOWN, "Synergy request was not prepared"), callback);
            return;
        }

        URL url;
        try
        {
            // A null baseUrl becomes the text "null" in the URL. That URL has no protocol, so it
            // lands in the catch as INVALID_ARGUMENT.
            url = request.getUrl();
        }
        catch (Exception e)
        {
            answer(handle, new Error(Error.Code.INVALID_ARGUMENT, "Bad Synergy request URL", e), callback);
            return;
        }
        byte[] body = null;
        Map<String, String> headers = null;
        // Without JSON data the request carries neither a body nor a Content-Type header.
        if (request.jsonData != null)
        {
            body = new Gson().toJson(request.jsonData).getBytes(StandardCharsets.UTF_8);
            headers = Collections.singletonMap("Content-Type", "application/json; charset=utf-8");
        }
        Log.Helper.LOGD("SynergyNetwork: %s %s", request.method, url);

        Network.getComponent().sendRequest(new HttpRequest(url, request.method, headers, body), new NetworkConnectionCallback()
        {
            @Override
            @SuppressWarnings("unchecked")
            public void callback(NetworkConnectionHandle networkHandle)
            {
                HttpResponse http = networkHandle.getResponse();
                Map<String, Object> json = null;
                Exception error = null;
                // The checks run in order: transport error first, then status, then body. json is
                // set only when no error was found.
                if (http.getError() != null)
                {
                    error = new Error(Error.Code.UNKNOWN, "Synergy request failed", http.getError());
                }
                else if (http.getStatusCode() < 200 || http.getStatusCode() > 299)
                {
                    error = new Error(Error.Code.UNKNOWN, "Synergy server answered " + http.getStatusCode());
                }
                else
                {
                    try
                    {
                        // Gson reads a JSON object as a map. An array or malformed text throws,
                        // which turns a 2xx answer into an error.
                        json = new Gson().fromJson(new String(http.getData(), StandardCharsets.UTF_8), Map.class);
                    }
                    catch (RuntimeException e)
                    {
                        error = new Error(Error.Code.UNKNOWN, "Synergy server answered no JSON object", e);
                    }
                }
                // The response is set before the callback runs, so the callback always finds it.
                handle.m_response = new SynergyResponse(http, json, error);
                // A null callback is allowed: the request is still sent and its answer is dropped.
                if (callback != null)
                {
                    callback.callback(handle);
                }
            }
        });
    }

    /** Answers with an error, later on the main looper, for a request that was never sent. */
    private static void answer(final SynergyNetworkConnectionHandle handle, Exception error, final SynergyNetworkConnectionCallback callback)
    {
        // The empty HttpResponse stands for "no answer came", which SynergyResponse reads as
        // status 0.
        handle.m_response = new SynergyResponse(new HttpResponse(), null, error);
        // Posting keeps the callback asynchronous, as on the network path, so it always runs after
        // sendRequest has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (callback != null)
                {
                    callback.callback(handle);
                }
            }
        });
    }
}

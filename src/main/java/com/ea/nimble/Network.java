/*
 * A component that watches connectivity and runs HTTP requests. Setup records the current status
 * and registers a connectivity receiver on the application context, which broadcasts only when the
 * status actually changes, and cleanup unregisters it. sendRequest runs execute on a new daemon
 * thread for each request and posts the filled handle to the main looper. Callbacks therefore
 * always run on the main thread.
 */
package com.ea.nimble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * The network: whether one is connected, with the "nimble.notification.networkStatusChanged"
 * broadcast when that changes, and HTTP requests sent on a background thread whose answers come
 * back on the main looper.
 */
public class Network extends Component
{
    public static final String COMPONENT_ID = "com.ea.nimble.network";
    public static final String NOTIFICATION_NETWORK_STATUS_CHANGED = "nimble.notification.networkStatusChanged";
    /**
     * Used for both the connect timeout and the read timeout, so a stalled server can delay a
     * callback by this much in each phase.
     */
    private static final int TIMEOUT_MS = 30000;

    public enum Status
    {
        OK,
        NONE
    }

    /**
     * The last status seen, so the receiver can ignore connectivity broadcasts that leave it
     * unchanged.
     */
    private Status m_status;

    private final BroadcastReceiver m_connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Status status = getStatus();
            // For example, switching from Wi-Fi to mobile data fires the system broadcast but the
            // status stays OK, so no notification goes out.
            if (status != m_status)
            {
                m_status = status;
                Log.Helper.LOGD("Network: status is now %s", status);
                Utility.sendBroadcast(NOTIFICATION_NETWORK_STATUS_CHANGED, null);
            }
        }
    };

    private static void initialize()
    {
        Base.registerComponent(new Network(), COMPONENT_ID);
    }

    public static Network getComponent()
    {
        return (Network) Base.getComponent(COMPONENT_ID);
    }

    private Network()
    {
    }

    @Override
    public void setup()
    {
        m_status = getStatus();
        context().registerReceiver(m_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void cleanup()
    {
        context().unregisterReceiver(m_connectivityReceiver);
    }

    public Status getStatus()
    {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as NONE.
        return info != null && info.isConnected() ? Status.OK : Status.NONE;
    }

    public NetworkConnectionHandle sendRequest(final IHttpRequest request, final NetworkConnectionCallback callback)
    {
        final NetworkConnectionHandle handle = new NetworkConnectionHandle(request);
        // Bound to the main looper rather than the caller's, so sendRequest can be called from any
        // thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The response is stored on the handle before the callback is posted, so the
                // callback always finds it filled.
                handle.m_response = execute(request);
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.callback(handle);
                    }
                });
            }
        }, "NimbleNetwork");
        // A daemon thread does not keep the process's VM alive while a request is pending.
        thread.setDaemon(true);
        thread.start();
        // Returned at once with no response yet; the response arrives only through the callback.
        return handle;
    }

    private static HttpResponse execute(IHttpRequest request)
    {
        HttpResponse response = new HttpResponse();
        try
        {
            HttpURLConnection connection = (HttpURLConnection) request.getUrl().openConnection();
            connection.setRequestMethod(request.getMethod().name());
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (request.getHeaders() != null)
            {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet())
                {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Only a non-null body turns on output, and it is written in full before the status is
            // read.
            if (request.getData() != null)
            {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(request.getData());
                out.close();
            }
            response.m_statusCode = connection.getResponseCode();
            // A status of 400 or above reads the error stream, which may be null and then leaves
            // an empty body. For example, a 404 keeps its error page as data with no error set.
            InputStream in = response.m_statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null)
            {
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until the end of the stream, where read returns -1.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            response.m_data = body.toByteArray();
            connection.disconnect();
        }
        catch (IOException e)
        {
            Log.Helper.LOGW("Network: %s %s failed: %s", request.getMethod(), request.getUrl(), e);
            // Only an IOException becomes an error response, and the status stays 0 if no answer
            // came.
            response.m_error = e;
        }
        return response;
    }

    private static Context context()
    {
        // Needs ApplicationEnvironment to be registered and an activity to be current.
        return ApplicationEnvironment.getComponent().getApplicationContext();
    }
}

/*
 * Creates and configures the WebViews that show the Origin library. createWebView wires in a
 * chrome client, which logs console output, grows the app cache quota and shows confirm dialogs.
 * It also wires in a view client that keeps every link inside the same view. Before configuring
 * storage, caching, file access and JavaScript, it probes connectivity to set the view's network
 * flag. The factory makes two loggers: one for its own messages and one shared by every chrome
 * client it creates.
 */
package com.lansarix.factory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lansarix.Logger;

/**
 * A class for creating the WebView objects to display the Origin library.
 *
 */
public class WebViewFactory {
  private static final String LOGGER_TAG = "Origin_WVF";
  private static final String CHROME_LOGGER_TAG = "OriginWebChromeClient";
  private final Logger logger;
  /**
   * Every WebChromeClient from createOriginWebChromeClient logs through this one logger under the
   * chrome tag.
   */
  private final Logger chromeLogger;

  public WebViewFactory(LoggerFactory loggerFactory) {
    this.logger = loggerFactory.createLogger(LOGGER_TAG);
    this.chromeLogger = loggerFactory.createLogger(CHROME_LOGGER_TAG);
  }

  /**
   * Creates a WebView Object for displaying the Origin library.
   *
   * @param context - The context for this WebView.
   * @param allowAnySslCertificate - Are we going to allow any SSL certificate; an invalid one is still refused.
   * @return - The created WebView.
   */
  @SuppressLint("SetJavaScriptEnabled")
  public WebView createWebView(Activity context, boolean allowAnySslCertificate) {
    final WebChromeClient webChromeClient = createOriginWebChromeClient();
    final WebViewClient webViewClient = this.createWebViewClientForInternalLinks(allowAnySslCertificate);
    // The probe runs once at creation and only logs and returns a flag; nothing here updates the
    // view when connectivity changes later.
    final boolean networkAvailable = isNetworkAvailable(context);

    WebView webView = new WebView(context);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setWebChromeClient(webChromeClient);
    webView.setNetworkAvailable(networkAvailable);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setAppCacheEnabled(true);
    // LOAD_NO_CACHE controls the HTTP cache only; the app cache configured around it stays
    // enabled.
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    // When this limit is reached, the chrome client's onReachedMaxAppCacheSize grows the quota.
    webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8M cache max on Android
    String cachePath = context.getCacheDir().getAbsolutePath();
    // App cache files go into the activity's cache directory.
    webView.getSettings().setAppCachePath(cachePath);
    webView.getSettings().setAllowFileAccess(true);
    webView.getSettings().setAppCacheEnabled(true);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setBackgroundColor(1);
    webView.setWebViewClient(webViewClient);
    webView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        logger.debug("APPLICATION:LONG PRESS!");
        // The listener is on the WebView itself, which is not a TextView. So this returns true and
        // consumes the long press, and the default long-press handling never runs.
        return !TextView.class.isInstance(v);
      }
    });
    return webView;
  }

  /**
   * Creates a WebViewClient that loads every requested link inside the same WebView.
   *
   * @param allowAnySslCertificate - If we should allow any SSL certificate; an invalid one is still refused.
   * @return - The Created WebViewClient.
   */
  public WebViewClient createWebViewClientForInternalLinks(final boolean allowAnySslCertificate) {
    return new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        // Loading the URL here and returning true keeps every navigation, external links included,
        // inside this WebView instead of handing it to another app.
        view.loadUrl(url);
        return true;
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        logger.warn("SSL ERROR: error=" + error);
        // Both branches end with the load refused. With the flag set, cancel() is called directly.
        // Otherwise the default WebViewClient handling applies, and that also cancels.
        if (allowAnySslCertificate) {
          handler.cancel();
        } else {
          super.onReceivedSslError(view, handler, error);
        }
      }
    };
  }

  /**
   * Creates the WebChromeClient used by the Origin WebView.
   *
   * @return - The new WebChromeClient.
   */
  public WebChromeClient createOriginWebChromeClient() {
    return new WebChromeClient() {
      // This shadows the factory's logger, so console messages go out under the chrome tag.
      private final Logger logger = chromeLogger;

      @Override
      public boolean onConsoleMessage(ConsoleMessage cm) {
        // Returning true marks the message as handled, so this trace line is its only record.
        logger.trace(cm.messageLevel().name() + " : " + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
        return true;
      }

      /**
       * Raises the app cache quota to twice the space needed.
       *
       * @param requiredStorage - The space needed by the app cache.
       * @param quota           - The total quota currently used.
       * @param quotaUpdater    - The QuotaUpdater for this WebChromeClient.
       */
      @Override
      public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        // For example, a request for 3 MB sets the quota to 6 MB; the current quota argument is
        // ignored.
        quotaUpdater.updateQuota(requiredStorage * 2);
      }

      @Override
      public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // Every page confirm() shows a dialog titled "Update", whatever the message is. It is
        // built from the view's context, which is the Activity the view was created with.
        new AlertDialog.Builder(view.getContext())
            .setTitle("Update")
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                result.confirm();
              }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                result.cancel();
              }
            })
            .create()
            .show();
        // Returning true tells the WebView this dialog handles the confirm: Yes resolves it with
        // confirm() and No with cancel().
        return true;
      }
    };
  }

  /**
   * Creates a frame layout object for use in holding the views for this container.
   *
   * @param context - The current activity.
   * @return - A New FrameLayout for use in this container.
   */
  public FrameLayout createFrameLayout(Activity context) {
    return new FrameLayout(context);
  }

  /**
   * The result is true whenever an active network exists, even if it is not connected or
   * available. All the other queries only feed the info log.
   */
  private boolean isNetworkAvailable(Activity context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    if (activeNetworkInfo != null) {
      log("NETWORK : available=" + activeNetworkInfo.isAvailable());
      int netType = activeNetworkInfo.getType();
      if (netType == ConnectivityManager.TYPE_WIFI) {
        log("NETWORK WIFI : connected=" + activeNetworkInfo.isConnected());
      } else if (netType == ConnectivityManager.TYPE_MOBILE) {
        log("NETWORK MOBILE : connected=" + activeNetworkInfo.isConnected());
        int netSubtype = activeNetworkInfo.getSubtype();
        log("NETWORK MOBILE : subtype=" + netSubtype);
        log("NETWORK MOBILE : isRoaming=" + activeNetworkInfo.isRoaming());
      }
    } else {
      log("NO ACTIVE NETWORK RETURNED");
    }

    // Every known network is logged by index. The null check lets this loop be skipped when the
    // call returns no array.
    NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
    if (networkInfos != null) {
      for (int i = 0; i < networkInfos.length; i++) {
        NetworkInfo network = networkInfos[i];
        log("NETWORK #" + i + ": type=" + network.getType() + " ('" + network.getTypeName() + "')" +
            " subtype=" + network.getSubtype() + " ('" + network.getSubtypeName() + "')" +
            " available=" + network.isAvailable() + " connected=" + network.isConnected() +
            " roaming=" + network.isRoaming() + (network.getExtraInfo() == null ? "" : " extraInfo=" + network.getExtraInfo()));
      }
    }
    return (activeNetworkInfo != null);
  }

  private void log(String msg) {
    this.logger.info(msg);
  }
}

/*
 * Runs JavaScript in a WebView and routes results back to Java callbacks. A call is built as
 * methodName(json args); when a NativeCallback is given, it is stored under a fresh "_CB$n" id,
 * and the call is wrapped in a script that passes the result or the thrown value, with that id, to
 * nativeBridge._callback or nativeBridge._exception. _callback and _exception here take the id,
 * remove the stored callback, parse the JSON, run the callback and return a BaseStatusResponse as
 * JSON. Scripts run on the UI thread through loadUrl("javascript:..."), and are deferred until
 * OriginLibrary is initialised. GeneralJavascriptCallback works in the other direction, pushing a
 * Java response into a named JS function.
 */
package com.lansarix;

import android.webkit.WebView;

import com.lansarix.json.BaseStatusResponse;
import com.lansarix.json.CallResponse;
import com.lansarix.json.ErrorData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class JavascriptBridge {
	private static final String LOGGER_TAG = "Origin_JSB";

	private final Logger logger;
	private final JsonWrapper jsonWrapper;
	private final OriginLibrary originLibrary;
	private final WebView webView;
	
	@SuppressWarnings("rawtypes")
	private final Map<String, NativeCallback> callbacks = new ConcurrentHashMap<String, NativeCallback>();
	/**
	 * Source of call ids, starting at 0; getNextCallId reads the next value without consuming it.
	 */
	private final AtomicLong callbackId = new AtomicLong(0);
	
	public JavascriptBridge(OriginLibrary originLibrary, WebView webView) {
		this.originLibrary = originLibrary;
		this.webView = webView;
		this.logger = originLibrary.getLoggerFactory().createLogger(LOGGER_TAG);
		this.jsonWrapper = originLibrary.getJsonWrapper();
	}

	/*package*/ void executeJavascriptImmediately(final String javascript) {
		// Skips the initialisation check and queues the script straight onto the UI thread.
		originLibrary.runOnUiThread(buildJavascriptRunnable(javascript));
	}

	private void uiThread_executeJavascriptImmediately(final String javascript) {
		try {
			// The javascript: scheme runs the code in the loaded page; failures are logged and not
			// rethrown.
			webView.loadUrl("javascript:" + javascript);
		}
		catch (Exception e) {
			logger.error("Could not execute the following JS code due to an Android exeception: " + javascript, e);
		}
	}

	/*package*/ void executeJavascript(final String javascript) {
		// Before initialisation the script is handed to OriginLibrary to run once initialisation
		// completes.
		if (originLibrary.isInitialised() == false) {
			logger.trace("Deferring execution of JS: " + javascript);
			originLibrary.deferExecutionUntilInitialisation(buildJavascriptRunnable(javascript));
		} else {
			executeJavascriptImmediately(javascript);
		}
	}

	private Runnable buildJavascriptRunnable(final String javascript) {
		return new Runnable() {
			@Override
			public void run()
			{
				uiThread_executeJavascriptImmediately(javascript);
			}
		};
	}
	
	<T> void executeJavascript(final NativeCallback<T> callback, final String methodName, final Object... args) {
		// Each argument is JSON-encoded and comma-separated; for example methodName "foo" with
		// args 1 and "a" gives foo(1, "a"), and no args gives foo().
		StringBuilder methodCall = new StringBuilder();
		methodCall.append(methodName).append('(');
		
		String sep = "";
		for (Object arg : args) {
			methodCall.append(sep);
			methodCall.append(jsonWrapper.toJson(arg));
			sep = ", ";
		}
		methodCall.append(')');
		
		if (callback == null) {
			logger.trace("About to execute without callback: " + methodCall);
			executeJavascript(methodCall.toString());
		} else {
			// The first call with a callback gets "_CB$0", the next "_CB$1", and so on.
			final String callId = "_CB$" + callbackId.getAndIncrement(); 
			logger.trace("About to execute with callback (" + callId + "): " + methodCall);
			// Stored before the script is queued, so the entry exists before any answer for this
			// id can come back.
			this.<T>storeCallback(callback, callId);
			executeJavascript(buildCallbackJS(methodCall.toString(), callId));
		}
	}
	
	/**
	 * Wraps the call in an immediately invoked function, so a thrown value is caught and reported
	 * under the same call id instead of escaping.
	 */
	String buildCallbackJS(final String methodCall, final String callId) {
		return 
			"(function () {\n" +
			"var callId = \"" + jsSafeString(callId) + "\";\n" +
			"try {\n" +
			"var response = " + methodCall + ";\n" +
			jsCallback("callId", "response") +
			"} catch (e) {\n" +
			jsCallbackException("callId", "e") +
			"}\n" +
			"})();";
	}
	
	private String jsCallback(String callIdVarName, String responseVarName) {
		return "nativeBridge._callback(" + callIdVarName + ", JSON.stringify(" + responseVarName + "));\n";
	}
	
	private String jsCallbackException(String callIdVarName, String exceptionVarName) {
		// Encodes the thrown value as "typeof:json"; a thrown string "bad" becomes string:"bad",
		// which _exception splits at the first colon.
		return "nativeBridge._exception(" + callIdVarName + ", (typeof " + exceptionVarName + ")+':'+JSON.stringify(" + exceptionVarName + "));\n";
	}

	/**
	 * Escapes only double quotes, so that the id can sit inside a JS string literal; for example
	 * a"b becomes a\"b.
	 */
	String jsSafeString(String str) {
		int idx = str.indexOf('\"');
		if (idx == -1) {
			return str;
		}
		
		final StringBuilder sb = new StringBuilder();
		while (idx != -1) {
			sb.append(str.substring(0, idx));
			sb.append("\\\"");
			str = str.substring(idx+1);
			idx = str.indexOf('\"');
		}
		sb.append(str);
		return sb.toString();
	}
	
	@SuppressWarnings("rawtypes")
	<T> void storeCallback(NativeCallback<T> callback, String callId) {
		callbacks.put(callId, callback);
	}

	@SuppressWarnings("unchecked")
	<T> NativeCallback<T> callbackLookup(String callId) {
		// Removal makes the lookup single-use; a repeated or unknown id returns null and gets an
		// "Invalid callback" status.
		return callbacks.remove(callId);
	}

	public JavascriptCallback getJavascriptCallback(final String callName, final String jsCallbackName) {
		return new GeneralJavascriptCallback(callName, jsCallbackName);
	}

	@SuppressWarnings("unchecked")
	String _callback(final String callId, final String callResponse) {
		final NativeCallback<Object> callback = callbackLookup(callId);
		if (callback == null) {
			logger.debug("Unknown callbackid : " + callId);
			return responseToJson(new ErrorData("Invalid callback"));
		} else {
			Object response = null;
			// The text "undefined" means the JS call returned nothing, so the callback receives
			// null.
			if (!"undefined".equals(callResponse)) {
				try {
					Class<Object> responseClass = callback.getResponseClass();
					// With no declared response class, the JSON is converted to generic Java
					// objects instead of a typed response.
					response = responseClass != null ? jsonWrapper.fromJson(callResponse, responseClass) : jsonWrapper.convertJsonStringToSimpleJavaObject(callResponse);
				}
				catch (Exception e) {
					e.printStackTrace();
					// On a parse failure processCallback is never called; the callback is told of
					// the error, and an ErrorData status goes back to JS.
					callback.processCallbackException(e.getMessage());
					return responseToJson(new ErrorData("Could not parse the 'json' response - " + e.getMessage()));
				}
			}
			
			logger.trace("about to make native callback (id '" + callId + "') for response: " + callResponse);
			
			final CallResponse data = callback.processCallback(response);
			return responseToJson(data);
		}
	}
	
	@SuppressWarnings("unchecked")
	String _exception(final String callId, final String exceptionThrown) {
		final NativeCallback<Object> callback = callbackLookup(callId);
		if (callback == null) {
			logger.debug("Unknown callbackid : " + callId);
			return responseToJson(new ErrorData("Invalid callback"));
		} else {
			final int idx = exceptionThrown.indexOf(':');
			final String type = exceptionThrown.substring(0, idx);
			final String exceptionJson = exceptionThrown.substring(1+idx); 
			logger.error("JS EXCEPTION : callId="+callId+"; exceptionType=" + type + "; exceptionJson=" + exceptionJson);
			
			Object exceptionData = null;
			// A thrown undefined has no JSON body, so it is passed on as null.
			if ("undefined".equals(type)) {
				logger.info("'undefined' exception thrown from JS - parsing as null");
			} else {
				exceptionData = jsonWrapper.convertJsonStringToSimpleJavaObject(exceptionJson);
				logger.info("Exception caught from JS: data=" + exceptionData);
			}
			
			logger.trace("about to make native callback (id '" + callId + "') for exception response: " + exceptionData);
			
			callback.processCallbackException(exceptionData);
			// After an exception is handled, JS receives a status with no data.
			return responseToJson(null);
		}
	}

	private String responseToJson(final CallResponse data) {
		final BaseStatusResponse response = new BaseStatusResponse(data);
		return jsonWrapper.toJson(response);
	}
	
	/*package*/ long getNextCallId() { return callbackId.get(); }
	
	private class GeneralJavascriptCallback implements JavascriptCallback {
		private final String callName;
		private final String jsCallbackName;
		GeneralJavascriptCallback(final String callName, final String jsCallbackName) { 
			this.callName = callName;
			this.jsCallbackName = jsCallbackName;
		}	

		@Override
		public void callback(CallResponse response) {
			final String json = jsonWrapper.toJson(new BaseStatusResponse(response));
			// The status JSON becomes the single argument; for example jsCallbackName "onLogin"
			// gives onLogin({...}).
			final String js = jsCallbackName + "(" + json + ")";
			logger.trace("JS CALLBACK ('" + callName + "') to '" + js);
			// Bypasses the initialisation deferral and always queues onto the UI thread.
			executeJavascriptImmediately(js);
		}
	}

}

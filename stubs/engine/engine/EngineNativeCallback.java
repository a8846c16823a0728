// Stands in for the native engine (not part of this source): its answer to a NativeCallback that
// asks whether a Synergy request may be sent, from the system property engine.prepareRequest
// (default true).
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.ea.nimble.bridge.NativeCallback")
public class EngineNativeCallback
{
	@Implementation
	protected Object nativeObjectCallback(int id, Object object)
	{
		return Boolean.valueOf(System.getProperty("engine.prepareRequest", "true"));
	}
}

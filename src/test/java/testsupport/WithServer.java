package testsupport;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import synergy.SynergyServer;

/**
 * A Synergy server stand-in for each test, with the app pointed at it, and an engine that needs no
 * expansion data.
 */
public final class WithServer extends ExternalResource
{
	public SynergyServer server;

	@Override
	protected void before() throws Throwable
	{
		System.setProperty("engine.requiresExpansionSupport", "false");
		server = SynergyServer.start();
		server.pointApp(RuntimeEnvironment.getApplication());
	}

	@Override
	protected void after()
	{
		System.clearProperty("engine.requiresExpansionSupport");
		server.stop();
	}
}

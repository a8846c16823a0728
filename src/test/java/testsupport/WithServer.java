/*
 * A JUnit rule that gives each test the data file, a new server and the app's setting pointing at
 * that server before the test body runs, and stops the server afterwards. The test itself then
 * launches the app.
 */
package testsupport;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import synergy.SynergyServer;

/**
 * A Synergy server stand-in for each test, with the app pointed at it, and the game's data file in
 * place.
 */
public final class WithServer extends ExternalResource
{
	public SynergyServer server;

	@Override
	protected void before() throws Throwable
	{
		App.writeDataFile();
		server = SynergyServer.start();
		server.pointApp(RuntimeEnvironment.getApplication());
	}

	@Override
	protected void after()
	{
		server.stop();
	}
}

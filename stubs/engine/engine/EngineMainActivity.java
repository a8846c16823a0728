// Stands in for the native engine (not part of this source): the answer MainActivity's native
// exit-code call gets, from the system property engine.exitCode (default 0).
package engine;

import com.ea.blast.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class EngineMainActivity extends ShadowActivity
{
	@Implementation
	protected int NativeGetExitCode()
	{
		return Integer.getInteger("engine.exitCode", 0);
	}
}

// Stands in for the native engine (not part of this source): the answers of the native calls that
// steer MaddenMainActivity. The game always needs its expansion data file; the others come from
// system properties with a plain default.
package engine;

import com.ea.game.madden.MaddenMainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MaddenMainActivity.class)
public class EngineMaddenMainActivity extends EngineMainActivity
{
	/** The game needs its expansion data file. */
	@Implementation
	protected boolean NativeRequiresExpansionSupport()
	{
		return true;
	}

	@Implementation
	protected boolean NativeAreWeInHomeMenu()
	{
		return Boolean.getBoolean("engine.inHomeMenu");
	}

	@Implementation
	protected boolean NativeOnBackPressed()
	{
		return Boolean.getBoolean("engine.onBackPressed");
	}
}

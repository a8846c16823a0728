// Stands in for the native engine (not part of this source): the answers of the native calls that
// steer MaddenMainActivity, each from a system property with a plain default.
package engine;

import com.ea.game.madden.MaddenMainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MaddenMainActivity.class)
public class EngineMaddenMainActivity extends EngineMainActivity
{
	/** The game needs its expansion data file unless engine.requiresExpansionSupport is false. */
	@Implementation
	protected boolean NativeRequiresExpansionSupport()
	{
		return Boolean.parseBoolean(System.getProperty("engine.requiresExpansionSupport", "true"));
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

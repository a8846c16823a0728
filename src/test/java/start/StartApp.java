/*
 * Order matters here: the data file and the server setting must be in place before the activity is
 * created, the download services must be wired between create and start, and the screen is printed
 * only after the startup broadcast has been heard.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import com.ea.nimble.SynergyEnvironment;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import synergy.SynergyServer;
import testsupport.App;

/**
 * Starts the app in the test host: starts the Synergy server stand-in and points the app at it,
 * launches the manifest's launcher activity, idles the main looper until Nimble's startup requests
 * have finished and prints what the screen shows. Run it with README's start command.
 * The data file given as -Dapp.dataFile is first put where the store installs it. The host's part
 * for the download service that the app starts is played here: it is created and started with the
 * app's intent, and its binder is what the app's bindService gets.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// Sends the app's log lines to the console so a run shows what happened during startup.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		String dataFile = System.getProperty("app.dataFile");
		// Without the property nothing is copied, and the app finds whatever data file is already
		// installed, if any.
		if (dataFile != null)
		{
			File installed = App.dataFile();
			installed.getParentFile().mkdirs();
			Files.copy(new File(dataFile).toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		SynergyServer server = SynergyServer.start();
		server.pointApp(context);
		List<String> heard = new ArrayList<String>();
		// Registered before launch so that a startup broadcast sent early is not missed.
		App.listen(heard, SynergyEnvironment.NOTIFICATION_STARTUP_REQUESTS_FINISHED);
		// The launcher activity comes from the manifest, so the class named there is loaded by
		// name rather than fixed in the code.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());

		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).create();
		// Robolectric only records startService calls, so the loop drains them after create;
		// services of any other type are dropped unstarted.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
		{
			Class<?> type = Class.forName(started.getComponent().getClassName());
			if (!DownloaderService.class.isAssignableFrom(type)) continue;
			// Created and given one start command with flags 0 and start id 1, as the host would
			// do.
			Service service = Robolectric.buildService(type.asSubclass(Service.class), started).create().startCommand(0, 1).get();
			// From here a bindService for that component connects to this binder.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
		}
		// The rest of the lifecycle runs only once the services are wired, so a bind made on start
		// or resume finds them.
		Activity activity = controller.start().postCreate(null).resume().visible().get();
		// Fails after ten seconds if startup never finishes.
		App.waitFor(() -> !heard.isEmpty());

		StringBuilder screen = new StringBuilder("\n=== " + launcher.getSimpleName() + " window ===\n");
		print(activity.getWindow().getDecorView(), "", screen);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			// Dialogs already dismissed stay in the shown list but are skipped.
			if (dialog.isShowing())
			{
				screen.append("=== dialog ===\n");
				print(dialog.getWindow().getDecorView(), "", screen);
			}
		}
		System.out.println(screen);
		server.stop();
	}

	private static void print(View view, String indent, StringBuilder out)
	{
		// A view that is not visible is left out together with its children.
		if (view.getVisibility() != View.VISIBLE) return;
		out.append(indent).append(view.getClass().getSimpleName());
		// For example a layout holding a label with text Loading prints as FrameLayout, then two
		// spaces, then TextView "Loading".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			out.append(" \"").append(((TextView) view).getText()).append('"');
		}
		out.append('\n');
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				print(group.getChildAt(i), indent + "  ", out);
			}
		}
	}
}

/*
 * Robolectric tests of how the main activity deals with its expansion data file: when the file is
 * missing it shows a progress dialog, starts the downloader service and reacts to the downloader's
 * messages, and when the file is present it opens the zip and starts the engine at once. Two
 * shadows replace the engine's native startup calls and keep what they receive in static fields.
 * Tests clear or read those fields around a launch. sendToClient feeds downloader messages
 * straight into the activity's client messenger, so no real download runs.
 */
package com.ea.game.madden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.ea.CoreFileSystemObbZip.CoreFileSystemObbZip;
import com.ea.rwfilesystem.rwfilesystem;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.lanrania.sdk.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import testsupport.App;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ExpansionDataTest.ObbZipEngine.class, ExpansionDataTest.RwFileSystemEngine.class })
public class ExpansionDataTest
{
	/** The engine's side of the file systems: what the app hands it. */
	@Implements(CoreFileSystemObbZip.class)
	public static class ObbZipEngine
	{
		/**
		 * The last zip passed to the engine; tests set it to null before launching, so a non-null
		 * value proves the handoff happened during that test.
		 */
		static ZipResourceFile handed;

		@Implementation
		protected static void StartupNativeImpl(ZipResourceFile expansionFile)
		{
			handed = expansionFile;
		}
	}

	@Implements(rwfilesystem.class)
	public static class RwFileSystemEngine
	{
		/**
		 * Index 0 holds the internal storage path and index 1 the external one, the same order the
		 * engine call receives them and the assertions read them.
		 */
		static String[] paths;

		@Implementation
		protected static void StartupNativeImpl(AssetManager assetManager, String internalStoragePath, String externalStoragePath)
		{
			paths = new String[] { internalStoragePath, externalStoragePath };
		}
	}

	// Throws if the id is not a TextView inside this dialog, so a layout change shows up here as a
	// ClassCastException or NullPointerException.
	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	// Needs a launched activity, because the messenger comes from the static stub the activity
	// created; idling afterwards runs the handler before the caller asserts.
	private static void sendToClient(int what, Bundle data) throws Exception
	{
		Message message = Message.obtain(null, what);
		message.setData(data);
		MaddenMainActivity.mDownloaderClientStub.getMessenger().send(message);
		App.idle();
	}

	@Test
	public void missingDataIsDownloadedWithProgressThenTheAppStarts() throws Exception
	{
		// Cleared before launch so the later assertNotNull proves the handoff happened only once
		// the download finished.
		ObbZipEngine.handed = null;
		MaddenMainActivity activity = App.launch().get();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Downloading Game Data", text(dialog, R.id.hintsTextViewTop));
		// The starting text ends in a period while the progress update checked below does not, and
		// each assertion matches its own suffix exactly.
		assertTrue(text(dialog, R.id.hintsTextViewBottom).endsWith(" 0% complete."));
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(MaddenDownloaderService.class.getName(), started.getComponent().getClassName());
		// No promo delegate exists while the data is missing; it appears only after the download
		// completes.
		assertNull(SupersonicDelegate.getInstance());

		Bundle progress = new Bundle();
		// 250 done out of 1000 in total gives the 25% the dialog must show.
		progress.putParcelable(DownloaderClientMarshaller.PARAM_PROGRESS, new DownloadProgressInfo(1000, 250, 0, 0));
		sendToClient(DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, progress);
		assertTrue(text(dialog, R.id.hintsTextViewBottom).endsWith(" 25% complete"));

		// The file is written before the state change, so the activity finds it when it reacts to
		// that message.
		App.writeDataFile();
		Bundle completed = new Bundle();
		completed.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, 5);
		sendToClient(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, completed);
		assertFalse(dialog.isShowing());
		assertNotNull(activity.getExpansionFile());
		assertNotNull(ObbZipEngine.handed);
		assertNotNull(SupersonicDelegate.getInstance());
	}

	@Test
	public void theLicenceRefusalShowsAsTheDownloadMessage() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, MaddenDownloaderService.class);
		// A real downloader service is built and its binder registered, so the activity's bind
		// connects in-process and the service's licence refusal reaches the dialog as a download
		// state message.
		MaddenDownloaderService service = Robolectric.buildService(MaddenDownloaderService.class, intent).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MaddenDownloaderService.class), service.onBind(intent));

		App.launch();

		assertEquals(app.getString(R.string.state_failed_unlicensed),
				text(ShadowDialog.getLatestDialog(), R.id.hintsTextViewBottom));
	}

	@Test
	public void presentDataIsOpenedAndHandedToTheEngineWithTheAppPaths() throws Exception
	{
		App.writeDataFile();
		ObbZipEngine.handed = null;
		MaddenMainActivity activity = App.launch().get();

		// Drains every service started at launch; none of them may be the downloader when the data
		// is already present.
		for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; )
		{
			assertNotEquals(MaddenDownloaderService.class.getName(), started.getComponent().getClassName());
		}
		assertNotNull(activity.getExpansionFile().getInputStream("data.txt"));
		assertTrue(MaddenMainActivity.IsExpansionFileAvailable());
		// Reads through the same zip the engine received, so this checks the handoff and the
		// contents that App.writeDataFile stored under data.txt.
		assertEquals("game data", new String(ObbZipEngine.handed.getInputStream("data.txt").readAllBytes(), "UTF-8"));
		// The engine must get the app's files directory as its internal path and the device's
		// external storage root as its external path.
		assertEquals(activity.getFilesDir().getAbsolutePath(), RwFileSystemEngine.paths[0]);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), RwFileSystemEngine.paths[1]);
	}
}

/*
 * Tests Nimble persistence, which keeps a separate store for each component id and storage type.
 * Values become durable only after synchronize; the tests check them after App.launch() reloads
 * the stores. The second test reads the raw file to see when the plain value is on disk and when
 * it is gone.
 */
package com.ea.nimble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import testsupport.App;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest
{
	@Before
	public void launch()
	{
		App.writeDataFile();
		App.launch();
	}

	/**
	 * The same id with a different storage type, or a different id, gives a separate store.
	 */
	private static Persistence get(String id, Persistence.Storage storage)
	{
		return PersistenceService.getPersistenceForNimbleComponent(id, storage);
	}

	@Test
	public void synchronizedValuesAreKeptPerComponentAndStorage()
	{
		Persistence document = get("test.a", Persistence.Storage.DOCUMENT);
		document.setValue("map", new HashMap<String, Long>(Map.of("k", 1L)));
		document.setValue("error", new Error(Error.Code.MTX_ITEM_UNAVAILABLE, "Invalid SKU", new IOException("gone")));
		// Only the document store is synchronized; the cache value set next is never written.
		document.synchronize();
		get("test.a", Persistence.Storage.CACHE).setValue("map", "not synchronized");

		App.launch();
		// After relaunching, the map and the Error, including its code, message and cause, are
		// read back from disk.
		assertEquals(Map.of("k", 1L), get("test.a", Persistence.Storage.DOCUMENT).getValue("map"));
		Error error = (Error) get("test.a", Persistence.Storage.DOCUMENT).getValue("error");
		assertEquals(Error.Code.MTX_ITEM_UNAVAILABLE.intValue(), error.getCode());
		assertEquals("Invalid SKU", error.getMessage());
		assertEquals("gone", error.getCause().getMessage());
		// The unsynchronized cache value does not survive, and another component id never sees
		// test.a's values.
		assertNull(get("test.a", Persistence.Storage.CACHE).getValue("map"));
		assertNull(get("test.b", Persistence.Storage.DOCUMENT).getValue("map"));
	}

	@Test
	public void turningEncryptionOnRewritesTheFileWithoutThePlainValue() throws Exception
	{
		Persistence persistence = get("test.secret", Persistence.Storage.DOCUMENT);
		persistence.setValue("token", "plain-secret-value");
		persistence.synchronize();
		// The store's file is named "nimble_" plus the component id, inside the files directory.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "nimble_test.secret");
		// ISO-8859-1 maps every byte to one character, so the raw file can be searched whatever
		// bytes it holds.
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("plain-secret-value"));

		persistence.setEncryption(true);
		// Turning encryption on rewrites the file at once, without another synchronize.
		assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("plain-secret-value"));

		App.launch();
		// After relaunching, the encrypted file still yields the original value.
		assertEquals("plain-secret-value", get("test.secret", Persistence.Storage.DOCUMENT).getValue("token"));
	}
}

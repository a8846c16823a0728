/*
 * Checks that JsonWrapper reads the login, identity, uid and login-state JSON into the app's
 * objects and writes them back as exactly the same text, and that it turns any JSON into plain
 * Java values. Each case parses a string, checks a few fields, then compares the written JSON
 * string for string, so field order and dropped fields both count.
 */
package com.lansarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lansarix.factory.LoggerFactory;
import com.lansarix.json.AuthenticateData;
import com.lansarix.json.LoginStateChangeRequest;
import com.lansarix.json.NetworkIdentity;
import com.lansarix.json.SynergyUid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonWrapperTest
{
	/**
	 * Identity fields without their braces, so the same text can be spliced into a login object, a
	 * bare identity and a login-state entry; age is a JSON number and ratio a string.
	 */
	private static final String IDENTITY = "\"network\":\"facebook\",\"networkId\":\"42\",\"personaId\":\"7\",\"displayName\":\"Ann A\","
			+ "\"firstName\":\"Ann\",\"lastName\":\"A\",\"preferredAvatarSize\":\"small\",\"avatarURLs\":{\"small\":\"http://a/s.png\"},"
			+ "\"networkSpecific\":{\"age\":30,\"ratio\":\"4.2\"}";

	private final JsonWrapper json = new JsonWrapper(new LoggerFactory());

	@Test
	public void loginDataIdentitiesAndUidsKeepEveryFieldAcrossARoundTrip()
	{
		String login = "{\"accessToken\":\"tok\",\"expiryDate\":\"1700000000\"," + IDENTITY + "}";
		AuthenticateData data = json.fromJson("{\"unknown\":[1]," + login.substring(1), AuthenticateData.class);
		assertEquals(1700000000L, data.getExpiryDate());
		// The JSON number 30 comes back as a Long, not an Integer or a Double, and the string
		// "4.2" stays a string.
		assertEquals(30L, data.getNetworkSpecific().get("age"));
		assertEquals("4.2", data.getNetworkSpecific().get("ratio"));
		assertEquals(login, json.toJson(data));

		assertEquals("{" + IDENTITY + "}", json.toJson(json.fromJson("{" + IDENTITY + "}", NetworkIdentity.class)));
		// A renewed login built only from the kept user writes network, displayName, firstName,
		// lastName, the avatar under the key "avatar" and an empty networkSpecific; networkId,
		// personaId and preferredAvatarSize are left out.
		AuthenticateData renewed = new AuthenticateData("2030-01-01T00:00:00Z", "tok2", data.getUser());
		assertEquals("{\"accessToken\":\"tok2\",\"expiryDate\":\"2030-01-01T00:00:00Z\",\"network\":\"facebook\",\"displayName\":\"Ann A\","
				+ "\"firstName\":\"Ann\",\"lastName\":\"A\",\"avatarURLs\":{\"avatar\":\"http://a/s.png\"},\"networkSpecific\":{}}", json.toJson(renewed));
		String uid = "{\"platformOsType\":\"android\",\"synergyId\":\"1000\",\"timestamp\":\"20140501T123000Z\"}";
		assertEquals(uid, json.toJson(json.fromJson(uid, SynergyUid.class)));
	}

	@Test
	public void aLoginStateChangeIsOneFlatObjectWithItsStorageMode()
	{
		String change = "{\"origin\":{\"storageMode\":\"update\",\"accessToken\":\"tok\",\"expiryDate\":\"2030-01-01T00:00:00Z\"," + IDENTITY + "}}";
		LoginStateChangeRequest request = json.fromJson(change, LoginStateChangeRequest.class);
		assertEquals("update", request.get("origin").getStorageMode());
		assertEquals("2030-01-01T00:00:00Z", request.get("origin").getAuthenticateData().getExpiryDate());
		assertEquals(change, json.toJson(request));
	}

	@Test
	public void anyJsonBecomesPlainJavaValuesInTheirOrder()
	{
		// Object keys keep their input order (b, a, c rather than sorted), a JSON null stays as a
		// null map value, an empty array becomes an empty list, and 1 prints as 1, not 1.0.
		assertEquals("[1, {b=true, a=null, c=[]}, s]", String.valueOf(json.convertJsonStringToSimpleJavaObject("[1,{\"b\":true,\"a\":null,\"c\":[]},\"s\"]")));
		assertNull(json.convertJsonStringToSimpleJavaObject("null"));
	}
}

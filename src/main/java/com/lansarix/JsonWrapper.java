/*
 * Converts between JSON text and the program's login and identity objects through one Gson
 * instance set up with four hand-written type adapters, and also turns arbitrary JSON into plain
 * Java lists, maps, strings, numbers and booleans. The adapters read flat JSON objects field by
 * field and skip unknown keys. They write only non-null fields, so a missing key and a null value
 * read back the same way. Each adapter is an inner class that calls back into the shared gson
 * field for its nested string maps. The generic converter walks a parsed JsonElement tree
 * recursively and logs a warning for any element kind it does not handle.
 */
package com.lansarix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lansarix.factory.LoggerFactory;
import com.lansarix.json.AuthenticateData;
import com.lansarix.json.KeyValuePairMap;
import com.lansarix.json.LoginStateChangeData;
import com.lansarix.json.NetworkIdentity;
import com.lansarix.json.SynergyUid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonWrapper {

    /**
     * Tag handed to the logger factory; the resulting logger is used only by the recursive
     * converter's warnings.
     */
    private static final String LOGGER_TAG = "Origin_JW";

    /**
     * Shared by every public method and by the inner adapters, which use it for the nested
     * avatarURLs and networkSpecific maps; it carries the four custom adapters registered in the
     * constructor.
     */
    private final Gson gson;

    private final Logger logger;

    /**
     * Turns raw text into a JsonElement tree for convertJsonStringToSimpleJavaObject.
     */
    private final JsonParser jsonParser;

    // Returns the string as a Long if it parses as one, otherwise the string itself.
    private static Object readJsonObject(String jsonString) {
        Object jsonObj;
        boolean isInt = false;
        try {
            // This parse only tests the text and its result is discarded. Text with a decimal
            // point, such as "1.5", or beyond the long range, such as "9223372036854775808",
            // throws here and so stays a String.
            Long.parseLong(jsonString);
            isInt = true;
        }
        catch (NumberFormatException nfe) {
            // do nothing
        }
        // Example: "1700000000" yields Long 1700000000, "-12" yields Long -12, and "abc" is
        // returned unchanged as a String.
        jsonObj = isInt ? Long.parseLong(jsonString) : jsonString;
        return jsonObj;
    }

    /**
     * Maps AuthenticateData to and from one flat JSON object. Read ignores keys it does not know,
     * and write leaves out null fields, so a written object reads back with the same listed
     * fields.
     */
    private class AuthenticateDataTypeAdapter extends TypeAdapter<AuthenticateData> {

        @Override
        public AuthenticateData read(JsonReader reader) throws IOException {

            // Consumes the opening brace; the loop below then takes name/value pairs in any key
            // order until the object ends.
            reader.beginObject();

            // Every field starts null, so a key absent from the JSON reaches the constructor as
            // null, and a repeated key keeps its last value.
            String accessToken = null;
            Object expiryDate = null;
            String network = null;
            String networkId = null;
            String personaId = null;
            String displayName = null;
            String firstName = null;
            String lastName = null;
            String preferredAvatarSize = null;
            Map<String, String> avatarURLs = null;
            Map<String, Object> networkSpecific = null;

            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("accessToken")) {
                    accessToken = reader.nextString();
                } else if (name.equals("expiryDate")) {
                    // nextString also accepts an unquoted JSON number and returns its text, so
                    // both 1700000000 and "1700000000" become Long 1700000000 here.
                    expiryDate = readJsonObject(reader.nextString());
                } else if (name.equals("network")) {
                    network = reader.nextString();
                } else if (name.equals("networkId")) {
                    networkId = reader.nextString();
                } else if (name.equals("personaId")) {
                    personaId = reader.nextString();
                } else if (name.equals("displayName")) {
                    displayName = reader.nextString();
                } else if (name.equals("firstName")) {
                    firstName = reader.nextString();
                } else if (name.equals("lastName")) {
                    lastName = reader.nextString();
                } else if (name.equals("preferredAvatarSize")) {
                    preferredAvatarSize = reader.nextString();
                } else if (name.equals("avatarURLs")) {
                    // Hands the nested object to the shared Gson's map handling, which leaves the
                    // reader just past that object, ready for the next name.
                    avatarURLs = gson.fromJson(reader, new TypeToken<Map<String, String>>() {
                    }.getType());
                } else if (name.equals("networkSpecific")) {
                    // The map is read with a string-valued type, so each value arrives as a
                    // String, which the cast in the loop below depends on.
                    networkSpecific = gson.fromJson(reader, new TypeToken<Map<String, String>>() {
                    }.getType());
                    // Replaces each value in place with a Long where it parses as one; for example
                    // {"age":"30","tag":"x"} becomes age=30L and tag="x".
                    for (Map.Entry<String, Object> entry : networkSpecific.entrySet()) {
                        entry.setValue(readJsonObject((String) entry.getValue()));
                    }
                } else {
                    // Unknown keys are skipped whole, nested objects and arrays included, so extra
                    // fields from the sender do not stop parsing.
                    reader.skipValue();
                }
            }
            AuthenticateData authData = new AuthenticateData(accessToken, expiryDate, network, networkId, personaId,
                    displayName, firstName, lastName, preferredAvatarSize, avatarURLs, networkSpecific);
            // Consuming the closing brace leaves the reader positioned after this object, so an
            // enclosing parse can continue from there.
            reader.endObject();
            return authData;
        }

        @Override
        public void write(JsonWriter writer, AuthenticateData authData) throws IOException {

            // Each field below is written only when non-null, so nulls never appear in the output,
            // and reading it back restores them as null.
            writer.beginObject();
            if (authData.getAccessToken() != null) {
                writer.name("accessToken");
                writer.value(authData.getAccessToken());
            }

            if (authData.getExpiryDate() != null) {
                writer.name("expiryDate");
                // Written in text form, so Long 1700000000 becomes "1700000000"; read turns it
                // back into a Long through readJsonObject.
                writer.value(authData.getExpiryDate().toString());
            }

            if (authData.getNetwork() != null) {
                writer.name("network");
                writer.value(authData.getNetwork());
            }

            if (authData.getNetworkId() != null) {
                writer.name("networkId");
                writer.value(authData.getNetworkId());
            }

            if (authData.getPersonaId() != null) {
                writer.name("personaId");
                writer.value(authData.getPersonaId());
            }

            if (authData.getDisplayName() != null) {
                writer.name("displayName");
                writer.value(authData.getDisplayName());
            }

            if (authData.getFirstName() != null) {
                writer.name("firstName");
                writer.value(authData.getFirstName());
            }

            if (authData.getLastName() != null) {
                writer.name("lastName");
                writer.value(authData.getLastName());
            }

            if (authData.getPreferredAvatarSize() != null) {
                writer.name("preferredAvatarSize");
                writer.value(authData.getPreferredAvatarSize());
            }

            if (authData.getAvatarURLs() != null) {
                Map<String, String> avatarURLs = authData.getAvatarURLs();
                writer.name("avatarURLs");
                // Nested maps go through the shared Gson, which writes them as a JSON object of
                // key/value pairs.
                gson.toJson(avatarURLs, new TypeToken<Map<String, String>>() {
                }.getType(), writer);
            }
            if (authData.getNetworkSpecific() != null) {
                Map<String, Object> networkSpecific = authData.getNetworkSpecific();
                writer.name("networkSpecific");
                gson.toJson(networkSpecific, new TypeToken<Map<String, String>>() {
                }.getType(), writer);
            }
            writer.endObject();
        }

    }

    /**
     * Handles the same fields as AuthenticateDataTypeAdapter, but without accessToken and
     * expiryDate.
     */
    private class NetworkIdentityTypeAdapter extends TypeAdapter<NetworkIdentity> {

        @Override
        public NetworkIdentity read(JsonReader reader) throws IOException {
            reader.beginObject();

            String network = null;
            String networkId = null;
            String personaId = null;
            String displayName = null;
            String firstName = null;
            String lastName = null;
            String preferredAvatarSize = null;
            Map<String, String> avatarURLs = null;
            Map<String, Object> networkSpecific = null;

            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("network")) {
                    network = reader.nextString();
                } else if (name.equals("networkId")) {
                    networkId = reader.nextString();
                } else if (name.equals("personaId")) {
                    personaId = reader.nextString();
                } else if (name.equals("displayName")) {
                    displayName = reader.nextString();
                } else if (name.equals("firstName")) {
                    firstName = reader.nextString();
                } else if (name.equals("lastName")) {
                    lastName = reader.nextString();
                } else if (name.equals("preferredAvatarSize")) {
                    preferredAvatarSize = reader.nextString();
                } else if (name.equals("avatarURLs")) {
                    avatarURLs = gson.fromJson(reader, new TypeToken<Map<String, String>>() {
                    }.getType());
                } else if (name.equals("networkSpecific")) {
                    networkSpecific = gson.fromJson(reader, new TypeToken<Map<String, String>>() {
                    }.getType());
                    // As in AuthenticateDataTypeAdapter, string values that parse as a long are
                    // replaced by Long objects.
                    for (Map.Entry<String, Object> entry : networkSpecific.entrySet()) {
                        entry.setValue(readJsonObject((String) entry.getValue()));
                    }
                } else {
                    // Any other key, accessToken and expiryDate included, is skipped, since
                    // NetworkIdentity is built without them.
                    reader.skipValue();
                }
            }
            NetworkIdentity identity = new NetworkIdentity(network, networkId, personaId, displayName, firstName,
                    lastName, preferredAvatarSize, avatarURLs, networkSpecific);
            reader.endObject();
            return identity;
        }

        @Override
        public void write(JsonWriter writer, NetworkIdentity identity) throws IOException {
            // Only non-null fields are written, in a fixed key order that does not depend on the
            // order they were read in.
            writer.beginObject();
            if (identity.getNetwork() != null) {
                writer.name("network");
                writer.value(identity.getNetwork());
            }

            if (identity.getNetworkId() != null) {
                writer.name("networkId");
                writer.value(identity.getNetworkId());
            }

            if (identity.getPersonaId() != null) {
                writer.name("personaId");
                writer.value(identity.getPersonaId());
            }

            if (identity.getDisplayName() != null) {
                writer.name("displayName");
                writer.value(identity.getDisplayName());
            }

            if (identity.getFirstName() != null) {
                writer.name("firstName");
                writer.value(identity.getFirstName());
            }
            if (identity.getLastName() != null) {
                writer.name("lastName");
                writer.value(identity.getLastName());
            }

            if (identity.getPreferredAvatarSize() != null) {
                writer.name("preferredAvatarSize");
                writer.value(identity.getPreferredAvatarSize());
            }

            if (identity.getAvatarURLs() != null) {
                Map<String, String> avatarURLs = identity.getAvatarURLs();
                writer.name("avatarURLs");
                gson.toJson(avatarURLs, new TypeToken<Map<String, String>>() {
                }.getType(), writer);
            }
            if (identity.getNetworkSpecific() != null) {
                Map<String, Object> networkSpecific = identity.getNetworkSpecific();
                writer.name("networkSpecific");
                gson.toJson(networkSpecific, new TypeToken<Map<String, String>>() {
                }.getType(), writer);
            }
            writer.endObject();

        }
    }

    /**
     * Reads and writes the three SynergyUid fields as plain strings; timestamp gets no numeric
     * conversion, unlike expiryDate in the other adapters.
     */
    private class SynergyUidTypeAdapter extends TypeAdapter<SynergyUid> {

        @Override
        public SynergyUid read(JsonReader reader) throws IOException {
            reader.beginObject();

            String platformOsType = null;
            String synergyId = null;
            String timestamp = null;

            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("platformOsType")) {
                    platformOsType = reader.nextString();
                } else if (name.equals("synergyId")) {
                    synergyId = reader.nextString();
                } else if (name.equals("timestamp")) {
                    timestamp = reader.nextString();
                } else {
                    // Other keys are skipped whole.
                    reader.skipValue();
                }
            }
            SynergyUid identity = new SynergyUid(platformOsType, synergyId, timestamp);
            reader.endObject();
            return identity;
        }

        @Override
        public void write(JsonWriter writer, SynergyUid identity) throws IOException {
            writer.beginObject();
            if (identity.getPlatformOsType() != null) {
                writer.name("platformOsType");
                writer.value(identity.getPlatformOsType());
            }

            if (identity.getSynergyId() != null) {
                writer.name("synergyId");
                writer.value(identity.getSynergyId());
            }

            if (identity.getTimestamp() != null) {
                writer.name("timestamp");
                writer.value(identity.getTimestamp());
            }

            writer.endObject();
        }
    }

    /**
     * Reads one flat JSON object that holds storageMode next to all the AuthenticateData fields,
     * and splits it into an AuthenticateData wrapped with the storage mode; write flattens it back
     * into the same single object.
     */
    private class LoginStateChangeDataTypeAdapter extends TypeAdapter<LoginStateChangeData> {

        @Override
        public LoginStateChangeData read(JsonReader reader) throws IOException {

            reader.beginObject();

            String storageMode = null;
            String accessToken = null;
            Object expiryDate = null;
            String network = null;
            String networkId = null;
            String personaId = null;
            String displayName = null;
            String firstName = null;
            String lastName = null;
            String preferredAvatarSize = null;
            Map<String, String> avatarURLs = null;
            Map<String, Object> networkSpecific = null;

            while (reader.hasNext()) {
                String name = reader.nextName();
                // storageMode is the only key beyond those AuthenticateDataTypeAdapter handles.
                if (name.equals("storageMode")) {
                    storageMode = reader.nextString();
                } else if (name.equals("accessToken")) {
                    accessToken = reader.nextString();
                } else if (name.equals("expiryDate")) {
                    expiryDate = readJsonObject(reader.nextString());
                } else if (name.equals("network")) {
                    network = reader.nextString();
                } else if (name.equals("networkId")) {
                    networkId = reader.nextString();
                } else if (name.equals("personaId")) {
                    personaId = reader.nextString();
                } else if (name.equals("displayName")) {
                    displayName = reader.nextString();
                } else if (name.equals("firstName")) {
                    firstName = reader.nextString();
                } else if (name.equals("lastName")) {
                    lastName = reader.nextString();
                } else if (name.equals("preferredAvatarSize")) {
                    preferredAvatarSize = reader.nextString();
                } else if (name.equals("avatarURLs")) {
                    avatarURLs = gson.fromJson(reader, new TypeToken<Map<String, String>>() {
                    }.getType());
                } else if (name.equals("networkSpecific")) {
                    networkSpecific = gson.fromJson(reader, new TypeToken<Map<String, String>>() {
                    }.getType());
                    for (Map.Entry<String, Object> entry : networkSpecific.entrySet()) {
                        entry.setValue(readJsonObject((String) entry.getValue()));
                    }
                } else {
                    reader.skipValue();
                }
            }
            // The authentication fields are gathered into their own AuthenticateData before being
            // paired with storageMode, so the JSON needs no nested auth object.
            AuthenticateData authData = new AuthenticateData(accessToken, expiryDate, network, networkId, personaId,
                    displayName, firstName, lastName, preferredAvatarSize, avatarURLs, networkSpecific);
            LoginStateChangeData data = new LoginStateChangeData(storageMode, authData);
            reader.endObject();
            return data;
        }

        @Override
        public void write(JsonWriter writer, LoginStateChangeData loginStateChangeData) throws IOException {
            // Fields are taken from the LoginStateChangeData getters and written at the top level,
            // matching the flat layout read expects; null fields are left out.
            writer.beginObject();

            if (loginStateChangeData.getStorageMode() != null) {
                writer.name("storageMode");
                writer.value(loginStateChangeData.getStorageMode());
            }

            if (loginStateChangeData.getAccessToken() != null) {
                writer.name("accessToken");
                writer.value(loginStateChangeData.getAccessToken());
            }

            if (loginStateChangeData.getExpiryDate() != null) {
                writer.name("expiryDate");
                // Written as text; read converts it back to a Long when it parses as one.
                writer.value(loginStateChangeData.getExpiryDate().toString());
            }

            if (loginStateChangeData.getNetwork() != null) {
                writer.name("network");
                writer.value(loginStateChangeData.getNetwork());
            }

            if (loginStateChangeData.getNetworkId() != null) {
                writer.name("networkId");
                writer.value(loginStateChangeData.getNetworkId());
            }

            if (loginStateChangeData.getPersonaId() != null) {
                writer.name("personaId");
                writer.value(loginStateChangeData.getPersonaId());
            }

            if (loginStateChangeData.getDisplayName() != null) {
                writer.name("displayName");
                writer.value(loginStateChangeData.getDisplayName());
            }

            if (loginStateChangeData.getFirstName() != null) {
                writer.name("firstName");
                writer.value(loginStateChangeData.getFirstName());
            }

            if (loginStateChangeData.getLastName() != null) {
                writer.name("lastName");
                writer.value(loginStateChangeData.getLastName());
            }

            if (loginStateChangeData.getPreferredAvatarSize() != null) {
                writer.name("preferredAvatarSize");
                writer.value(loginStateChangeData.getPreferredAvatarSize());
            }

            if (loginStateChangeData.getAvatarURLs() != null) {
                Map<String, String> avatarURLs = loginStateChangeData.getAvatarURLs();
                writer.name("avatarURLs");
                gson.toJson(avatarURLs, new TypeToken<Map<String, String>>() {
                }.getType(), writer);
            }
            if (loginStateChangeData.getNetworkSpecific() != null) {
                Map<String, Object> networkSpecific = loginStateChangeData.getNetworkSpecific();
                writer.name("networkSpecific");
                gson.toJson(networkSpecific, new TypeToken<Map<String, String>>() {
                }.getType(), writer);
            }

            writer.endObject();
        }
    }

    /**
     * The adapters are created before the gson field is assigned, but they only use gson inside
     * read and write, which cannot run until construction has finished.
     */
    public JsonWrapper(LoggerFactory loggerFactory) {

        logger = loggerFactory.createLogger(LOGGER_TAG);
        // Registration is by exact class, so these adapters serve AuthenticateData,
        // NetworkIdentity, SynergyUid and LoginStateChangeData values, also when they sit in
        // fields of other objects passed to toJson or fromJson.
        gson = new GsonBuilder()
                .registerTypeAdapter(AuthenticateData.class, new AuthenticateDataTypeAdapter())
                .registerTypeAdapter(NetworkIdentity.class, new NetworkIdentityTypeAdapter())
                .registerTypeAdapter(SynergyUid.class, new SynergyUidTypeAdapter())
                .registerTypeAdapter(LoginStateChangeData.class, new LoginStateChangeDataTypeAdapter())
                .create();
        jsonParser = new JsonParser();
    }

    /**
     * Uses the registered adapters for the four custom types and Gson's default handling for
     * everything else.
     */
    public String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * A class with a registered adapter is built through it; other classes fall back to Gson's
     * default handling.
     */
    public <T> T fromJson(String jsonString, Class<T> classOfT) {
        return gson.fromJson(jsonString, classOfT);
    }

    public Map<String, String> fromJsonKeyValuePairs(String jsonString) {
        // KeyValuePairMap is itself a string-to-string Map, so Gson fills it directly from a flat
        // JSON object such as {"a":"1"}.
        return fromJson(jsonString, KeyValuePairMap.class);
    }

    public Object convertJsonStringToSimpleJavaObject(String jsonString) {
        // The whole text is parsed into a tree first and then converted recursively, so malformed
        // text fails here before any conversion starts.
        JsonElement rootElement = jsonParser.parse(jsonString);
        return convertJsonElementToSimpleJavaObject(rootElement);
    }

    /**
     * Arrays become ArrayLists, objects become LinkedHashMaps, and primitives become Boolean,
     * Number or String. For example {"a":[1,true,null]} becomes a map from a to a list holding
     * Number 1, Boolean true and null. JSON null, and any kind not handled below, yields null.
     */
    Object convertJsonElementToSimpleJavaObject(JsonElement jsonElement) {

        if (jsonElement.isJsonArray()) {

            final JsonArray jsonArray = jsonElement.getAsJsonArray();
            // Sized to the array length; each element is converted in turn, so nested arrays and
            // objects are handled at any depth.
            final List<Object> list = new ArrayList<Object>(jsonArray.size());

            for (JsonElement element : jsonArray) {

                final Object arrayElement = convertJsonElementToSimpleJavaObject(element);
                list.add(arrayElement);
            }

            return list;

        } else if (jsonElement.isJsonObject()) {

            final JsonObject jsonObject = jsonElement.getAsJsonObject();
            final Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
            // LinkedHashMap keeps the keys in the order the JSON object yields them.
            final Map<String, Object> map = new LinkedHashMap<String, Object>(entrySet.size());

            for (Map.Entry<String, JsonElement> entry : entrySet) {

                final String key = entry.getKey();
                final Object value = convertJsonElementToSimpleJavaObject(entry.getValue());
                map.put(key, value);
            }

            return map;

        } else if (jsonElement.isJsonPrimitive()) {

            final JsonPrimitive primativeJSON = jsonElement.getAsJsonPrimitive();

            if (primativeJSON.isBoolean()) {

                return Boolean.valueOf(primativeJSON.getAsBoolean());

            } else if (primativeJSON.isNumber()) {
                // Returns Gson's Number as it is rather than choosing Integer, Long or Double, so
                // callers should go through the Number methods, such as intValue().
                return primativeJSON.getAsNumber();
            } else if (primativeJSON.isString()) {

                return primativeJSON.getAsString();

            } else {
                // Reached only if a primitive is none of boolean, number or string; after the
                // warning the method goes on to return null.
                logger.warn("Unknown primativeJSON type: " + primativeJSON.getClass().getName());
            }
        } else if (!jsonElement.isJsonNull()) {
            // JSON null skips this warning and returns null quietly; any other unrecognised
            // element is logged first.
            logger.warn("Unknown JSON type: " + jsonElement.getClass().getName());
        }

        // Shared exit for JSON null and for every unrecognised case.
        return null;
    }
}

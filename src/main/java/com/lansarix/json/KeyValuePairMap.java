package com.lansarix.json;

import java.util.LinkedHashMap;

/**
 * A JSON object of name/value strings.
 */
public class KeyValuePairMap extends LinkedHashMap<String, String> {
}

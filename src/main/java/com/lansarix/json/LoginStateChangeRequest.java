package com.lansarix.json;

import java.util.LinkedHashMap;

/**
 * The login state changes to store, by authentication type.
 */
public class LoginStateChangeRequest extends LinkedHashMap<String, LoginStateChangeData> {
}

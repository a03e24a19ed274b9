/*
 * Builds a fixed map from long agent keys to short keys once, at class load, and applies it
 * recursively through replaceJsonKeys. The map is wrapped unmodifiable after it is filled, so the
 * single static instance is read-only for every caller. replaceJsonKeys walks objects and arrays
 * depth first and builds fresh containers at each level, so the result shares no JSONObject or
 * JSONArray with its input. Leaf values pass through unchanged, and a key with no entry in the map
 * is copied verbatim.
 */
package com.me.smp.applicationcontrol.core.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the long keys of an agent post into the short keys of AppCtrlAgentJSONConstants, for
 * example resourcetorunningprocess into ARP and file_name into FN. Keys without a short form are
 * kept as they are.
 */
public class ReplaceAppCtrlJSONKeys {

	/**
	 * Maps each long key to its short key; it is never written after the static block, so
	 * concurrent calls need no locking.
	 */
	private static final Map<String, String> SHORT_KEYS;

	static {
		// Filled in a local map and wrapped unmodifiable at the end of this block, so no caller
		// can add or change an entry afterwards.
		Map<String, String> keys = new HashMap<>();
		// This entry and the next both map to the same short key. An object holding both long keys
		// ends up with that short key once, holding whichever value was put last in the source's
		// key order.
		keys.put(AppCtrlAgentJSONConstants.RESOURCE_JSON_KEY, AppCtrlAgentJSONConstants.RESOURCE_NEW_JSON_KEY);
		// The long-key posts (550, 556, 559, 560, 561, 557) carry their computer as resource_id
		keys.put(AppCtrlAgentJSONConstants.POLICYRESOURCE_ID, AppCtrlAgentJSONConstants.RESOURCE_NEW_JSON_KEY);
		// These entries rename the top-level sections of a post; the recursion then shortens the
		// keys inside each section.
		keys.put(AppCtrlAgentJSONConstants.RUNNING_PROCESS, AppCtrlAgentJSONConstants.ACP_RUNNING_PROCESS);
		keys.put(AppCtrlAgentJSONConstants.INSTALLED_APPLICATION, AppCtrlAgentJSONConstants.ACP_INSTALLED_APPLICATION);
		keys.put(AppCtrlAgentJSONConstants.APP_EVENT_REPORT, AppCtrlAgentJSONConstants.ACP_APP_EVENT_REPORT);
		keys.put(AppCtrlAgentJSONConstants.STOREAPP_DATA, AppCtrlAgentJSONConstants.ACP_STOREAPP_DATA);
		// The _OLD entries rename older key spellings to their current names.
		keys.put(AppCtrlAgentJSONConstants.ACP_REQUESTED_APPS_OLD, AppCtrlAgentJSONConstants.ACP_REQUESTED_APPS);
		keys.put(AppCtrlAgentJSONConstants.ADMIN_USERS_OLD, AppCtrlAgentJSONConstants.ADMIN_USERS);

		// These entries cover the attributes of each executable and of its parent process.
		keys.put(AppCtrlAgentJSONConstants.EXECUTABLE_DETAILS, AppCtrlAgentJSONConstants.ACP_EXECUTABLE_DETAILS);
		keys.put(AppCtrlAgentJSONConstants.PARENT_EXECUTABLE_DETAILS, AppCtrlAgentJSONConstants.ACP_PARENT_EXECUTABLE_DETAILS);
		keys.put(AppCtrlAgentJSONConstants.PARENT_HASH, AppCtrlAgentJSONConstants.ACP_PARENT_HASH);
		keys.put(AppCtrlAgentJSONConstants.PARENT_EXE_NAME, AppCtrlAgentJSONConstants.ACP_PARENT_EXE_NAME);
		keys.put(AppCtrlAgentJSONConstants.FILE_NAME, AppCtrlAgentJSONConstants.ACP_FILE_NAME);
		keys.put(AppCtrlAgentJSONConstants.FULL_PATH, AppCtrlAgentJSONConstants.ACP_FULL_PATH);
		keys.put(AppCtrlAgentJSONConstants.PRODUCT_NAME, AppCtrlAgentJSONConstants.ACP_PRODUCT_NAME);
		keys.put(AppCtrlAgentJSONConstants.VENDOR_NAME, AppCtrlAgentJSONConstants.ACP_VENDOR_NAME);
		keys.put(AppCtrlAgentJSONConstants.IS_VERIFIED, AppCtrlAgentJSONConstants.ACP_IS_VERIFIED);
		keys.put(AppCtrlAgentJSONConstants.IS_STOREAPP, AppCtrlAgentJSONConstants.ACP_IS_STOREAPP);
		keys.put(AppCtrlAgentJSONConstants.IS_ELEVATED, AppCtrlAgentJSONConstants.ACP_IS_ELEVATED);
		keys.put(AppCtrlAgentJSONConstants.FILE_OWNER, AppCtrlAgentJSONConstants.ACP_FILE_OWNER);
		keys.put(AppCtrlAgentJSONConstants.SERIAL_NUMBER, AppCtrlAgentJSONConstants.ACP_SERIAL_NUMBER);
		keys.put(AppCtrlAgentJSONConstants.COUNTER_SERIAL_NUMBER, AppCtrlAgentJSONConstants.ACP_COUNTER_SERIAL_NUMBER);
		keys.put(AppCtrlAgentJSONConstants.COUNTER_SUBJECT_COMMON_NAME, AppCtrlAgentJSONConstants.ACP_COUNTER_SUBJECT_COMMON_NAME);
		keys.put(AppCtrlAgentJSONConstants.COUNTER_ISSUER_COMMON_NAME, AppCtrlAgentJSONConstants.ACP_COUNTER_ISSUER_COMMON_NAME);
		keys.put(AppCtrlAgentJSONConstants.ISSUER_COMMON_NAME, AppCtrlAgentJSONConstants.ACP_ISSUER_COMMON_NAME);
		keys.put(AppCtrlAgentJSONConstants.SHA256_HASH, AppCtrlAgentJSONConstants.ACP_SHA256_HASH);
		keys.put(AppCtrlAgentJSONConstants.PRODUCT_VERSION, AppCtrlAgentJSONConstants.ACP_PRODUCT_VERSION);
		keys.put(AppCtrlAgentJSONConstants.FILE_VERSION, AppCtrlAgentJSONConstants.ACP_FILE_VERSION);
		keys.put(AppCtrlAgentJSONConstants.COMPANY_NAME, AppCtrlAgentJSONConstants.ACP_COMPANY_NAME);
		keys.put(AppCtrlAgentJSONConstants.FILE_DESCRIPTION, AppCtrlAgentJSONConstants.ACP_FILE_DESCRIPTION);

		keys.put(AppCtrlAgentJSONConstants.RESOURCE_EXE_MAP_ID, AppCtrlAgentJSONConstants.ACP_RESOURCE_EXE_MAP_ID);
		keys.put(AppCtrlAgentJSONConstants.APP_RULE_ID, AppCtrlAgentJSONConstants.ACP_APP_RULE_ID);
		keys.put(AppCtrlAgentJSONConstants.EVENT_TYPE_ID, AppCtrlAgentJSONConstants.ACP_EVENT_TYPE_ID);
		keys.put(AppCtrlAgentJSONConstants.EVENT_TIME, AppCtrlAgentJSONConstants.ACP_EVENT_TIME);

		keys.put(AppCtrlAgentJSONConstants.ACP_REQUEST_TYPE_OLD, AppCtrlAgentJSONConstants.ACP_REQUEST_TYPE);
		keys.put(AppCtrlAgentJSONConstants.ACP_REQUEST_REASON_OLD, AppCtrlAgentJSONConstants.ACP_REQUEST_REASON);
		keys.put(AppCtrlAgentJSONConstants.ACP_REQUEST_TIME_OLD, AppCtrlAgentJSONConstants.ACP_REQUEST_TIME);

		keys.put(AppCtrlAgentJSONConstants.ACCOUNT_NAME_OLD, AppCtrlAgentJSONConstants.ACCOUNT_NAME);
		keys.put(AppCtrlAgentJSONConstants.BUILD_IN_USER_OLD, AppCtrlAgentJSONConstants.BUILD_IN_USER);
		keys.put(AppCtrlAgentJSONConstants.DOMAIN_OLD, AppCtrlAgentJSONConstants.DOMAIN);
		keys.put(AppCtrlAgentJSONConstants.DOMAIN_USER_OLD, AppCtrlAgentJSONConstants.DOMAIN_USER);
		keys.put(AppCtrlAgentJSONConstants.FULL_NAME_OLD, AppCtrlAgentJSONConstants.FULL_NAME);

		keys.put(AppCtrlAgentJSONConstants.DISPLAY_NAME, AppCtrlAgentJSONConstants.ACP_DISPLAY_NAME);
		keys.put(AppCtrlAgentJSONConstants.EXECUTABLE_NAME, AppCtrlAgentJSONConstants.ACP_EXECUTABLE_NAME);
		keys.put(AppCtrlAgentJSONConstants.INSTALL_LOCATION, AppCtrlAgentJSONConstants.ACP_INSTALL_LOCATION);
		keys.put(AppCtrlAgentJSONConstants.NAME, AppCtrlAgentJSONConstants.ACP_NAME);
		keys.put(AppCtrlAgentJSONConstants.PACKAGE_FAMILY_NAME, AppCtrlAgentJSONConstants.ACP_PACKAGE_FAMILY_NAME);
		keys.put(AppCtrlAgentJSONConstants.PACKAGE_FULL_NAME, AppCtrlAgentJSONConstants.ACP_PACKAGE_FULL_NAME);
		keys.put(AppCtrlAgentJSONConstants.PUBLISHER, AppCtrlAgentJSONConstants.ACP_PUBLISHER);
		keys.put(AppCtrlAgentJSONConstants.PUBLISHER_DISPLAY_NAME, AppCtrlAgentJSONConstants.ACP_PUBLISHER_DISPLAY_NAME);
		keys.put(AppCtrlAgentJSONConstants.PUBLISHER_ID, AppCtrlAgentJSONConstants.ACP_PUBLISHER_ID);
		keys.put(AppCtrlAgentJSONConstants.SIGNATURE_KIND, AppCtrlAgentJSONConstants.ACP_SIGNATURE_KIND);
		keys.put(AppCtrlAgentJSONConstants.VERSION, AppCtrlAgentJSONConstants.ACP_VERSION);
		SHORT_KEYS = Collections.unmodifiableMap(keys);
	}

	/**
	 * A JSONObject or JSONArray comes back as a new one with every key shortened, nested objects
	 * and arrays included; the input is left unchanged. Any other value is returned as it is.
	 */
	public static Object replaceJsonKeys(Object json) {
		// Example: {"file_name":"a.exe","x":1} becomes {"FN":"a.exe","x":1}; the key x has no
		// entry, so it is kept as it is.
		if (json instanceof JSONObject) {
			JSONObject source = (JSONObject) json;
			JSONObject result = new JSONObject();
			// source.keys() has no guaranteed order, so the key order of the result need not match
			// the input's; that order also decides which value survives when two long keys share
			// one short key, because put replaces an existing key.
			Iterator<String> keyItr = source.keys();
			while (keyItr.hasNext()) {
				String key = keyItr.next();
				// For a JSON null, source.get returns JSONObject.NULL, which is neither an object
				// nor an array, so it comes back unchanged and the key stays present in the
				// result.
				result.put(SHORT_KEYS.getOrDefault(key, key), replaceJsonKeys(source.get(key)));
			}
			return result;
		}
		// Arrays keep their length and order: element i of the result is element i of the input
		// after conversion, so [{"file_name":"a"},5] becomes [{"FN":"a"},5].
		if (json instanceof JSONArray) {
			JSONArray source = (JSONArray) json;
			JSONArray result = new JSONArray();
			for (int index = 0; index < source.length(); index++) {
				result.put(replaceJsonKeys(source.get(index)));
			}
			return result;
		}
		// Strings, numbers, booleans, JSONObject.NULL and a plain null all end up here and are
		// returned as they are.
		return json;
	}
}

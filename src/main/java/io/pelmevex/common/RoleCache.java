/*
 * Lazy map from framed permission name to id. It is filled by one GET to the base app's
 * permissions endpoint, whose JSON object maps each name to an integer id.
 */
package io.pelmevex.common;

import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Ids of all registered permissions, by framed name (provider/app/group/name). They are read
 * from the platform's base app on first use.
 */
public class RoleCache {
    static Map<String, Integer> roles;

    public static Integer get(String framedPermission) {
        if (roles == null) {
            load();
        }
        // If the load failed, roles stays null, get returns null, and the next get tries the load
        // again. An unknown name also gives null.
        return roles == null ? null : roles.get(framedPermission);
    }

    private static synchronized void load() {
        HttpResponse response = Utils.requestLocalServer("GET", "/pelmevex/base/permissions", null);
        if (response == null || response.statusCode() != 200) {
            return;
        }
        JSONObject obj = new JSONObject(response.content().toString(CharsetUtil.UTF_8));
        Map<String, Integer> ids = new HashMap<String, Integer>();
        for (String name : obj.keySet()) {
            ids.put(name, obj.getInt(name));
        }
        // The map is assigned only after every entry has been parsed. A parse error leaves roles
        // null and propagates out of get.
        roles = ids;
    }
}

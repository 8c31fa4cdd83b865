package io.pelmevex.common;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * UrlHooks declare hooks for external server/module
 */
class UrlHooks extends Hooks {
    public String hooker;
    String hookerUrl;

    // Do not support except for this type now.

    public UrlHooks(String url, String method, char[] type, String hooker) {
        super(url, method, type);
        this.hooker = hooker;
        // For example, hooker "mod" gives "/mod/_/hooks" on the local server.
        this.hookerUrl = "/" + hooker + "/_/hooks";
    }

    /**
     * If we assume a sane design of the api, this shouldn't be executed concurrently for same url
     * @param request incoming http request
     * @return response from the hooker
     */
    public HttpResponse processBefore(HttpRequest request) {
        // For now json serialization
        HashMap<String, String> params = new HashMap<String, String>();
        // The hooker receives the original method and path as query parameters and a JSON body
        // from toJson. Its response is returned unchanged.
        params.put("method", request.methodName());
        params.put("url", request.path());
        return Utils.requestLocalServer("POST", hookerUrl, params, "application/json", toJson(request, null));
    }

    /**
     * If we assume a sane design of the api, this shouldn't be executed concurrently for same url
     * @param request incoming http request
     * @return response from the hooker
     */
    public HttpResponse processAfter(HttpRequest request, HttpResponse response) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", request.methodName());
        params.put("url", request.path());
        // Same call as processBefore, but the JSON also includes the response.
        return Utils.requestLocalServer("POST", hookerUrl, params, "application/json", toJson(request, response));
    }

    public static UrlHooks deserialize(byte[] data) {
        // Decodes the bytes with the platform default charset.
        JSONObject jobj = new JSONObject(new String(data));
        return deserialize(jobj);
    }

    public static UrlHooks deserialize(JSONObject jobj) {
        // "url", "method", "type" and "hooker" are all required; getString throws JSONException if
        // any is missing. The type string becomes one char per letter.
        return new UrlHooks(jobj.getString("url"), jobj.getString("method"), jobj.getString("type").toCharArray(), jobj.getString("hooker"));
    }

    /**
     * Compares method, url and hooker but not type. Because this overloads equals(Object) rather
     * than overriding it, collections do not use it.
     */
    public boolean equals(UrlHooks obj) {
        return obj.method.equals(this.method) && obj.url.equals(this.url) && obj.hooker.equals(this.hooker);
    }
}

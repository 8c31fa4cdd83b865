/*
 * Hooks match a request by path pattern, HTTP method and hook type, where 'B' means before and 'A'
 * after. A hook serializes the request, or the response with its request, as JSON, and subclasses
 * supply what happens at each stage.
 */
package io.pelmevex.common;

import io.pelmevex.common.serializers.JsonSerializer;
import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

abstract class Hooks extends JsonSerializer {

    public String url;
    Pattern pattern;
    public String method;
    public char[] type;

    public Hooks(String url, String method, char[] type) {
        super();
        this.url = url;
        this.method = method.toUpperCase();
        this.type = type;
        this.pattern = Pattern.compile(url.replace("*", "[^/]*?"));
    }

    public boolean match(HttpRequest request, char hookType) {
        Matcher m = pattern.matcher(request.path());
        if (!m.matches()) {
            return false;
        }
        if (!request.methodName().toUpperCase().equals(this.method))
            return false;
        // A hookType of '\0' matches any type once path and method match.
        if (hookType == '\0') {
            return true;
        }
        for (int index = 0; index < this.type.length; index++) {
            if (hookType == this.type[index]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public byte[] toJson(HttpRequest request, HttpResponse response) {
        JSONObject finalObj = new JSONObject();

        // Headers are flattened into a map, so a repeated header name keeps only its last value.
        Map<String, String> hdrs = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : request.headers()) {
            hdrs.put(entry.getKey(), entry.getValue());
        }
        if (response != null) {
            finalObj.put("type", "A");
            finalObj.put("data", response.content().toString(CharsetUtil.UTF_8));
            finalObj.put("status", response.status().code());
        } else {
            finalObj.put("type", "B");
            finalObj.put("data", request.content().toString(CharsetUtil.UTF_8));
        }
        finalObj.put("headers", new JSONObject(hdrs));
        finalObj.put("params", new JSONObject(request.params()));
        return finalObj.toString().getBytes();
    }

    public abstract HttpResponse processBefore(HttpRequest request);

    public abstract HttpResponse processAfter(HttpRequest request, HttpResponse response);

}

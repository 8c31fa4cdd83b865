/*
 * Manages URL hooks around request handling. Static callback hooks and restrictions are loaded
 * from a YAML file at construction. Runtime hooks are added and removed by PUT and DELETE on a
 * control path, and a POST there dispatches to a callback hook. Every other request first checks
 * the restriction list, then fires each matching runtime hook; responses do the same for after
 * hooks using their originating request.
 */
package io.pelmevex.common;

import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.yaml.snakeyaml.Yaml;

/**
 * Sharable lets one instance sit in many channel pipelines, so the hooks list changed by addHooks
 * and deleteHooks is shared by all of them.
 */
@ChannelHandler.Sharable
public class HooksHandler extends HttpPrePostProcessor {

    /**
     * Provider code p1 and app code app1 give the control path /p1/app1/_/hooks, which process
     * compares exactly.
     */
    String prefix = ("/" + Config.appProviderCode + "/" + Config.appCode + "/_/hooks");

    ArrayList<CallbackHooks> hooked;
    ArrayList<RestrictedHooks> restricted;

    /**
     * Reads the top-level keys "hook" and "restrict". Each hook entry gives app, url, method, type
     * and handler; each restriction gives url, method, type and an optional except list. An empty
     * path setting or a missing file leaves both lists empty.
     */
    private void loadMap() throws Exception {
        if (Config.hooksMap.isEmpty()) {
            return;
        }
        Path path = FileSystems.getDefault().getPath(Config.hooksMap);
        if (Files.notExists(path)) {
            return;
        } else {
            InputStream input = new FileInputStream(new File(Config.hooksMap));
            Yaml yaml = new Yaml();
            Map<String, Object> data = yaml.load(input);
            input.close();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if (entry.getKey().equals("hook")) {
                    ArrayList<Object> array = (ArrayList<Object>) entry.getValue();
                    for (int index = 0; index < array.size(); index++) {
                        Map<String, String> h = (Map<String, String>) array.get(index);
                        CallbackHooks cbh = new CallbackHooks(h.get("app"), h.get("url"), h.get("method"), h.get("type").toCharArray(), h.get("handler"));
                        hooked.add(cbh);
                    }
                } else if (entry.getKey().equals("restrict")) {
                    ArrayList<Object> array = (ArrayList<Object>) entry.getValue();
                    for (int index = 0; index < array.size(); index++) {
                        Map<String, Object> h = (Map<String, Object>) array.get(index);
                        ArrayList<String> except = h.containsKey("except") ? (ArrayList<String>) h.get("except") : null;
                        RestrictedHooks rh = new RestrictedHooks((String) h.get("url"), (String) h.get("method"), ((String) h.get("type")).toCharArray(), except);
                        restricted.add(rh);
                    }
                }
            }
        }
    }

    ArrayList<UrlHooks> hooks = new ArrayList<UrlHooks>();

    public HttpResponse addHooks(HttpRequest req) {
        JSONArray array = new JSONArray(req.content().toString(CharsetUtil.UTF_8));
        for (int index = 0; index < array.length(); index++) {
            UrlHooks h = UrlHooks.deserialize(array.getJSONObject(index));
            ArrayList<Character> hookTypes = new ArrayList<Character>();
            // Types are taken in order until the first restricted one
            types:
            for (int tindex = 0; tindex < h.type.length; tindex++) {
                for (int rindex = 0; rindex < restricted.size(); rindex++) {
                    if (restricted.get(rindex).isRestricted(h, h.type[tindex])) {
                        break types;
                    }
                }
                hookTypes.add(h.type[tindex]);
            }
            // A hook whose first type is restricted keeps none and is dropped. Types "BA" with
            // only 'A' restricted are stored as "B".
            if (!hookTypes.isEmpty()) {
                char[] chars = new char[hookTypes.size()];
                for (int tindex = 0; tindex < chars.length; tindex++) {
                    chars[tindex] = hookTypes.get(tindex);
                }
                h.type = chars;
                // There is no check for an equal hook already present, so the same hook can be
                // registered twice.
                hooks.add(h);
            }
        }
        return new HttpResponse(req, HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
    }

    public HttpResponse deleteHooks(HttpRequest req) {
        JSONArray array = new JSONArray(req.content().toString(CharsetUtil.UTF_8));
        for (int index = 0; index < array.length(); index++) {

            int deletable = -1;
            UrlHooks h = UrlHooks.deserialize(array.getJSONObject(index));

            for (int hooksIndex = 0; hooksIndex < hooks.size(); hooksIndex++) {
                // Equality is UrlHooks.equals: each array item removes at most the first equal
                // hook, and unmatched items are ignored.
                if (hooks.get(hooksIndex).equals(h)) {
                    deletable = hooksIndex;
                    break;
                }
            }
            if (deletable >= 0) {
                hooks.remove(deletable);
            }
        }
        return new HttpResponse(req, HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
    }

    public HttpResponse hookCallback(HttpRequest request) {
        QueryStringDecoder dec = new QueryStringDecoder(request.getUri());
        String httpMeth = dec.parameters().get("method").get(0);
        String httpUrl = dec.parameters().get("url").get(0);

        // The synthetic request only matches hooked entries by the method and url query
        // parameters; the matched callback receives the original POST request.
        HttpRequest toRequest = new HttpRequest(HttpVersion.HTTP_1_1, new HttpMethod(httpMeth), httpUrl, request.content());

        for (int index = 0; index < hooked.size(); index++) {
            // '\0' matches any hook type. Only the first matching callback runs, and with none the
            // answer is a plain 200.
            if (hooked.get(index).match(toRequest, '\0')) {
                return hooked.get(index).processBefore(request);
            }
        }
        return new HttpResponse(request, HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
    }


    /**
     * Fires the before hooks matching the request, unless a restriction
     * matches it.
     *
     * @param req
     */
    public void processBefore(HttpRequest req) {
        // One matching 'B' restriction suppresses every before hook for this request, and the
        // hooks' return values are discarded.
        for (int index = 0; index < restricted.size(); index++) {
            if (restricted.get(index).match(req, 'B')) {
                return;
            }
        }
        for (int index = 0; index < hooks.size(); index++) {
            if (hooks.get(index).match(req, 'B')) {
                hooks.get(index).processBefore(req);
            }
        }
    }

    public void processAfter(HttpRequest req, HttpResponse response) {
        for (int index = 0; index < restricted.size(); index++) {
            if (restricted.get(index).match(req, 'A')) {
                return;
            }
        }
        // Only runtime-registered hooks fire here; hooked callbacks run only through hookCallback.
        for (int index = 0; index < hooks.size(); index++) {
            if (hooks.get(index).match(req, 'A')) {
                hooks.get(index).processAfter(req, response);
            }
        }
    }

    public HooksHandler() throws Exception {
        hooked = new ArrayList<CallbackHooks>();
        // The lists must exist before loadMap adds to them, and hooks is already set by its field
        // initializer.
        restricted = new ArrayList<RestrictedHooks>();

        loadMap();
        // Load Hooks: Populate hooked and restricted
    }

    @Override
    public Object process(HttpRequest req) {
        System.out.println("HookPreHandler executed");
        if (req.path().equals(prefix)) {
            // Method names are compared exactly as given, and any other method on the control path
            // answers not found without running hooks.
            if (req.methodName().equals("PUT")) {
                return addHooks(req);
            } else if (req.methodName().equals("DELETE")) {
                return deleteHooks(req);
            } else if (req.methodName().equals("POST")) {
                return hookCallback(req);
            } else {
                return HttpResponse.notFound();
            }
        }
        processBefore(req);
        return null;
    }

    @Override
    public Object process(HttpResponse resp) {
        processAfter(resp.getHttpRequest(), resp);
        return null;
    }

}

/*
 * Example app built on the Callbacks interface. routes() binds a Controller's methods to paths
 * under the /<provider>/<app> prefix read from Config, and some routes are guarded by Permissions.
 * The lifecycle callbacks only print their own names, which the launcher tests look for in the
 * process log. onHook stores the body of each hook call in the shared static received list, and
 * the Controller's received route returns that list, so hook deliveries can be seen over HTTP.
 * json() wraps any value in a JsonSerializer whose body is the value's toString().
 */
package greeter;

import io.pelmevex.common.Callbacks;
import io.pelmevex.common.Config;
import io.pelmevex.common.HttpException;
import io.pelmevex.common.HttpRequest;
import io.pelmevex.common.HttpResponse;
import io.pelmevex.common.Permissions;
import io.pelmevex.common.Serializer;
import io.pelmevex.common.StatusTuple;
import io.pelmevex.common.router.Mapper;
import io.pelmevex.common.serializers.JsonSerializer;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.CharsetUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The README's example app. Its routes live under /<provider>/<app>/ of its config.
 */
public class GreeterApp implements Callbacks {
    /** The hook calls that onHook received, as JSON. */
    static final List<Object> received = new ArrayList<>();

    public void routes(Mapper mapper) {
        // Config must be loaded before routes() runs. With provider acme and app greeter, as in
        // the tests, hello/{name} becomes /acme/greeter/hello/{name}.
        String prefix = "/" + Config.appProviderCode + "/" + Config.appCode;
        Mapper.SubMapper m = mapper.subMapper(new Controller());
        try {
            // The controller has hello with and without a name argument, to fit routes that carry
            // the {name} value and routes that carry none.
            m.connect(prefix + "/hello/{name}", new String[]{"GET"}, "hello");
            m.connect(prefix + "/greetings", new String[]{"POST"}, "create");
            m.connect(prefix + "/whoami", new String[]{"GET"}, "whoami");
            m.connect(prefix + "/missing", new String[]{"GET"}, "missing");
            // Routes given a Permissions object are checked in ActionHandler.reply before the
            // method is invoked, and a failed check answers 403.
            m.connect(prefix + "/private", new String[]{"GET"}, "hello", new Permissions().deny_anon());
            m.connect(prefix + "/reports", new String[]{"GET"}, "hello", Permissions.all("reports/read", "reports/export"));
            m.connect(prefix + "/internal", new String[]{"GET"}, "hello", new Permissions().deny_exc("CENTRALPORTAL"));
            m.connect(prefix + "/received", new String[]{"GET"}, "received");
        } catch (Exception e) {
            // connect() may throw checked exceptions, but routes() declares none, so they are
            // rethrown unchecked to whoever calls routes().
            throw new RuntimeException(e);
        }
    }

    public void cleanup() {
        System.out.println("cleanup");
    }

    public void migrate(String context) {
        System.out.println("migrate " + context);
    }

    public void migrateCompleted() {
        System.out.println("migrateCompleted");
    }

    /** The handler of the hooks map's hook entry: keeps the call and answers how many it has. */
    public static Serializer onHook(HttpRequest request) {
        // The body must be a JSON object; anything else makes JSONObject throw, and the hooks
        // tests expect that to end as a 500 reply.
        received.add(new JSONObject(request.content().toString(CharsetUtil.UTF_8)));
        // The reply is the count so far, e.g. {"received":3} after the third call.
        return json(new JSONObject().put("received", received.size()));
    }

    static Serializer json(Object value) {
        return new JsonSerializer() {
            public byte[] toJson(HttpRequest request, HttpResponse response) {
                // For JSONObject and JSONArray values, toString() is their compact JSON text.
                return value.toString().getBytes(CharsetUtil.UTF_8);
            }
        };
    }

    public static class Controller {
        public String hello(HttpRequest req) {
            return "Hello, " + req.auth().email() + "!";
        }

        public String hello(HttpRequest req, String name) {
            return "Hello, " + name + "!";
        }

        public StatusTuple create(HttpRequest req) {
            // A StatusTuple sets the status, here 201, and its data becomes the body, so the
            // posted text is echoed back after "created: ".
            return new StatusTuple(HttpResponseStatus.CREATED, "created: " + req.content().toString(CharsetUtil.UTF_8));
        }

        public Serializer whoami(HttpRequest req) {
            HttpRequest.Auth auth = req.auth();
            // JSONObject.wrap turns null into JSONObject.NULL, so absent auth fields still appear
            // as keys, e.g. {"from":null,"userId":null,"email":"anonymous"}.
            return json(new JSONObject().put("email", JSONObject.wrap(auth.email()))
                    .put("from", JSONObject.wrap(auth.from())).put("userId", JSONObject.wrap(auth.userId())));
        }

        public Object missing(HttpRequest req) throws HttpException {
            // ActionHandler.reply turns this exception into a reply with its status and message.
            throw HttpException.notFound("nothing here");
        }

        public Serializer received(HttpRequest req) {
            // A new JSONArray is built from the list on each call, so it holds every hook call
            // stored up to this moment.
            return json(new JSONArray(received));
        }
    }
}

/*
 * Binds a URL template and a set of HTTP methods to a named public method on a controller object.
 * The constructor turns each "{name}" placeholder into a regex capture group and counts the
 * placeholders. match checks the request's method and path and returns the captured strings.
 * invoke then looks up the controller method, caches it and calls it with the request followed by
 * those strings. At most ten placeholders are supported.
 */
package io.pelmevex.common.router;

import io.pelmevex.common.HttpException;
import io.pelmevex.common.HttpRequest;
import io.pelmevex.common.Permissions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Route {
    Method actionMethod;
    String action;
    Pattern regex;
    Object controller;
    /**
     * The placeholder count, which is also the required length of the values passed to invoke.
     */
    int numParams;
    Permissions permissions;
    /**
     * actionMethod is meaningful only once this is true.
     */
    boolean gotMethod;
    ArrayList<String> httpMethods;

    /**
     * Looks up a public method named by action that takes an HttpRequest followed by exactly
     * numParams Strings. getMethod compares parameter types exactly, so a method that takes Object
     * parameters is not found. With more than ten placeholders it returns null.
     */
    private Method _getMethod(int numParams) throws NoSuchMethodException {
        Class cc = this.controller.getClass();

        switch (numParams) {
            case 0:
                return cc.getMethod(action, HttpRequest.class);
            case 1:
                return cc.getMethod(action, HttpRequest.class, String.class);
            case 2:
                return cc.getMethod(action, HttpRequest.class, String.class, String.class);
            case 3:
                return cc.getMethod(action, HttpRequest.class, String.class, String.class, String.class);
            case 4:
                return cc.getMethod(action, HttpRequest.class, String.class, String.class, String.class, String.class);
            case 5:
                return cc.getMethod(action, HttpRequest.class, String.class, String.class, String.class, String.class,
                        String.class);
            case 6:
                return cc.getMethod(action, HttpRequest.class, String.class, String.class, String.class, String.class,
                        String.class, String.class);
            case 7:
                return cc.getMethod(action, HttpRequest.class, String.class, String.class, String.class, String.class,
                        String.class, String.class, String.class);
            case 8:
                return cc.getMethod(action, HttpRequest.class, String.class, String.class, String.class, String.class,
                        String.class, String.class, String.class, String.class);
            case 9:
                return cc.getMethod(action, HttpRequest.class, String.class, String.class, String.class, String.class,
                        String.class, String.class, String.class, String.class, String.class);
            case 10:
                return cc.getMethod(action, HttpRequest.class, String.class, String.class, String.class, String.class,
                        String.class, String.class, String.class, String.class, String.class, String.class);
            default:
                return null;
        }
    }

    // Each "{name}" placeholder in the url becomes a capture group
    private void parseUrl(String url) {
        // The class [^/] keeps each placeholder within one path segment, so "/a/{id}/b/{x}" counts
        // as two placeholders.
        Pattern p = Pattern.compile("(\\{[^/]+?\\})");
        Matcher m = p.matcher(url);
        while(m.find()) {
            this.numParams++;
        }

        // replaceAll resets the matcher first, so the counting loop does not disturb it.
        // "/a/{id}/b/{x}" becomes "/a/([^/]+?)/b/([^/]+?)". The rest of the url is used as regex
        // syntax as it stands.
        this.regex = Pattern.compile(m.replaceAll("([^/]+?)"));
    }

    public Route(String url, String[] methods, Object controller, String action, Permissions perm) throws Exception {
        this.controller = controller;
        this.action = action;
        this.permissions = perm;
        this.numParams = 0;
        this.parseUrl(url);
        this.httpMethods = new ArrayList<String>();
        // Methods are stored in lowercase, so match compares them with the request's method name
        // case-insensitively.
        for(int index = 0; index < methods.length; index++) {
            this.httpMethods.add(methods[index].toLowerCase());
        }

        // The controller method is resolved on the first invoke, not here.
        this.gotMethod = false;
    }

    public String[] match(HttpRequest req) {
        String method = req.getMethod().name();
        String path = req.path();
        boolean found = false;
        for(String meth: this.httpMethods) {
            if(method.toLowerCase().equals(meth)) {
                found = true;
                break;
            }
        }
        if(!found) {
            return null;
        }

        // matches() requires the whole path to fit the pattern. Against the pattern above,
        // "/a/7/b/9" yields {"7", "9"}, while "/a/7/b/9/c" fails.
        Matcher m = this.regex.matcher(path);
        if(! m.matches()) {
            return null;
        }

        String[] argValues = new String[this.numParams];
        for(int index = 0; index < numParams; index++) {
            argValues[index] = m.group(index + 1);
        }
        if(argValues.length != numParams) {
            return null;
        }

        return argValues;
    }

    private Object _invoke(HttpRequest req, String[] values)
            throws Exception {

        // gotMethod is set only after a successful lookup, so a missing method is looked up again
        // and reported on every call.
        if(! gotMethod) {
            try {
                actionMethod = _getMethod(numParams);
                gotMethod = true;
            } catch(NoSuchMethodException e) {
                throw new Exception("Invalid method '" + action + "' in the controller");
            }
        }

        // The request always comes first, then the values in capture-group order. With more than
        // ten placeholders, no call is made and null is returned.
        switch (numParams) {
            case 0:
                return actionMethod.invoke(controller, req);
            case 1:
                return actionMethod.invoke(controller, req, values[0]);
            case 2:
                return actionMethod.invoke(controller, req, values[0], values[1]);
            case 3:
                return actionMethod.invoke(controller, req, values[0], values[1], values[2]);
            case 4:
                return actionMethod.invoke(controller, req, values[0], values[1], values[2], values[3]);
            case 5:
                return actionMethod.invoke(controller, req, values[0], values[1], values[2], values[3], values[4]);
            case 6:
                return actionMethod.invoke(controller, req, values[0], values[1], values[2], values[3],
                        values[4], values[5]);
            case 7:
                return actionMethod.invoke(controller, req, values[0], values[1], values[2], values[3],
                        values[4], values[5], values[6]);
            case 8:
                return actionMethod.invoke(controller, req, values[0], values[1], values[2], values[3],
                        values[4], values[5], values[6], values[7]);
            case 9:
                return actionMethod.invoke(controller, req, values[0], values[1], values[2], values[3],
                        values[4], values[5], values[6], values[7], values[8]);
            case 10:
                return actionMethod.invoke(controller, req, values[0], values[1], values[2], values[3],
                        values[4], values[5], values[6], values[7], values[8], values[9]);
            default:
                return null;
        }
    }

    public Object invoke(HttpRequest req, String[] values) throws Exception {
        // values must hold one entry per placeholder, as match returns for this route.
        if(values.length != numParams) {
            throw new Exception("Invalid set of values");
        }

        try {
            return _invoke(req, values);
        } catch (IllegalAccessException e) {
            throw new Exception("Method '" + action + "' is not public");
        } catch(InvocationTargetException e) {
            // Exceptions thrown by the controller arrive wrapped. An HttpException is rethrown as
            // it is; any other cause is printed and replaced by an internal server error.
            Throwable cause = e.getCause();
            if(cause instanceof HttpException) {
                throw (HttpException) cause;
            }

            cause.printStackTrace();
            throw HttpException.internalServerError("");
        }
    }

    public Permissions permissions() {
        return permissions;
    }
}

/*
 * Runs a configured static method as the handler for a hooked URL. The method, named as
 * "Class:method", is resolved once at construction and invoked with the request on each
 * processBefore. Its Serializer result becomes a 200 body, or a 204 when it returns null.
 */
package io.pelmevex.common;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.lang.reflect.Method;

class CallbackHooks extends Hooks {

    public String app;
    Method callbackMethod;

    public CallbackHooks(String app, String url, String method, char[] type, String callback) {
        super(url, method, type);
        this.app = app;
        String[] entry = callback.split(":");
        // If the class or method cannot be resolved, the error is only printed and callbackMethod
        // stays null, so every later call answers 500.
        try {
            Class cls = Class.forName(entry[0]);
            callbackMethod = cls.getMethod(entry[1], HttpRequest.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public HttpResponse processBefore(HttpRequest request) {
        Serializer obj = null;
        HttpResponse response;
        try {
            obj = (Serializer) callbackMethod.invoke(null, request);
        } catch (Exception e) {
            e.printStackTrace();
            // A callback that fails answers 500, not an empty success
            return new HttpResponse(request, HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }
        if (obj == null) {
            response = new HttpResponse(request, HttpVersion.HTTP_1_1, HttpResponseStatus.NO_CONTENT);
        } else {
            response = new HttpResponse(request, HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            obj.serialize(request, response);
        }
        return response;
    }

    @Override
    public HttpResponse processAfter(HttpRequest request, HttpResponse response) {
        // Callback hooks have no after stage.
        return null;
    }

}

/*
 * Serializer base whose subclasses only supply the JSON bytes. serialize() sets application/json
 * as the content type and the bytes as the body, as GreeterApp.json does with a value's
 * toString().
 */
package io.pelmevex.common.serializers;

import io.pelmevex.common.HttpRequest;
import io.pelmevex.common.HttpResponse;
import io.pelmevex.common.Serializer;

/**
 * Serializer that writes the JSON of toJson() as the body of the response.
 */
public abstract class JsonSerializer implements Serializer {
    public JsonSerializer() {
    }

    public abstract byte[] toJson(HttpRequest request, HttpResponse response);

    public void serialize(HttpRequest request, HttpResponse response) {
        response.setContentType("application/json");
        response.setContent(toJson(request, response));
    }
}

package io.pelmevex.common;

/**
 * All serializer should implement this interface to able to serve app
 */
public interface Serializer {
    /**
     * Implementations write the body for this request into the given response.
     */
    void serialize(HttpRequest request, HttpResponse response);
}

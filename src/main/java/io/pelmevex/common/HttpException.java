package io.pelmevex.common;

import io.netty.handler.codec.http.HttpResponseStatus;

/**
 * HttpException should be thrown when the API fails for some reason,
 *   throwing HttpException instead of other exception provide way to handle
 *   it more efficiently and clearly.
 */
public class HttpException extends Exception {
    /**
     * status is the HTTP status to answer with; message is free text kept alongside it.
     */
    public HttpResponseStatus status;
    public String message;

    /**
     * message is stored only in this field, not passed to Exception, so getMessage() returns null.
     */
    public HttpException(HttpResponseStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * Shorthand factories that fix the status: 404, 401, 403, 409 and 500.
     */
    public static HttpException notFound(String message) {
        return new HttpException(HttpResponseStatus.NOT_FOUND, message);
    }
    public static HttpException unAuthorized(String message) {
        return new HttpException(HttpResponseStatus.UNAUTHORIZED, message);
    }
    public static HttpException forbidden(String message) {
        return new HttpException(HttpResponseStatus.FORBIDDEN, message);
    }
    public static HttpException conflict(String message) {
        return new HttpException(HttpResponseStatus.CONFLICT, message);
    }
    public static HttpException internalServerError(String message) {
        return new HttpException(HttpResponseStatus.INTERNAL_SERVER_ERROR, message);
    }
}

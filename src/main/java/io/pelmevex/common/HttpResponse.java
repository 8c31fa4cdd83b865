package io.pelmevex.common;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

/**
 * HttpResponse class represents the final response before it can be transfered to client
 */
public class HttpResponse extends DefaultFullHttpResponse {
    /**
     * The request this response answers. It is null for the static factory responses below.
     */
    private HttpRequest httpRequest;

    public void setHttpRequest(HttpRequest req) {
        this.httpRequest = req;
    }
    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    /**
     * Construct a HttpResponse instance
     * @param req http request instance
     * @param version http version
     * @param status http status
     * @param buf http content
     */
    public HttpResponse(HttpRequest req, HttpVersion version, HttpResponseStatus status, ByteBuf buf) {
        // Content-Length is set from the readable bytes of buf at construction time. A 5-byte
        // buffer gives "5".
        super(version, status, buf);
        this.httpRequest = req;
        this.headers().set("Content-Length", content().readableBytes());
    }

    /**
     * Construct a HttpResponse instance
     * @param req http request instance
     * @param version http version
     * @param status http status
     */
    public HttpResponse(HttpRequest req, HttpVersion version, HttpResponseStatus status) {
        // Starts with an empty buffer, so Content-Length is 0 until content is set.
        this(req, version, status, Unpooled.buffer());
    }

    /**
     * set response mime type
     * @param mimeType to use for the response
     */
    public void setContentType(String mimeType) {
        this.headers().set("Content-Type", mimeType);
    }

    /**
     * set content for the body of the http response
     * @param data in the form of options bytes
     */
    public void setContent(byte[] data) {
        this.content().writeBytes(Unpooled.copiedBuffer(data));
        this.headers().set("Content-Length", data.length);
    }

    /**
     * set content for the body of the http response
     * @param data in the form of netty buffer
     */
    public void setContent(ByteBuf data) {
        // Content-Length is taken from data's readable bytes. As with the byte[] form, it matches
        // the body only when the body started empty.
        this.content().writeBytes(Unpooled.copiedBuffer(data));
        this.headers().set("Content-Length", data.readableBytes());
    }

    /**
     * get a NOT FOUD 404 Response
     * @return http response
     */
    public static  HttpResponse notFound() {
        // Factory responses carry no request and an empty body with Content-Length 0.
        HttpResponse ret = new HttpResponse(null, HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
        ret.headers().set("Content-Length", 0);
        return ret;
    }

    /**
     * get a INTERNAL SERVER ERROR 500 Response
     * @return http response
     */
    public static HttpResponse internalServerError() {
        HttpResponse ret = new HttpResponse(null, HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        ret.headers().set("Content-Length", 0);
        return ret;
    }

    /**
     * get a UNAUTHORIZED ERROR 401 Response
     * @return http response
     */
    public static HttpResponse unAuthorized() {
        HttpResponse ret = new HttpResponse(null, HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED);
        ret.headers().set("Content-Length", 0);
        return ret;
    }

    /**
     * get a FORBIDDEN ERROR 403 Respnse
     * @return http response
     */
    public static HttpResponse forbidden() {
        HttpResponse ret = new HttpResponse(null, HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN);
        ret.headers().set("Content-Length", 0);
        return ret;
    }

    /**
     * The numeric status, for example 404.
     */
    public int statusCode() {
        return this.status().code();
    }
}

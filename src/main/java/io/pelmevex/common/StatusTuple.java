package io.pelmevex.common;

import io.netty.handler.codec.http.HttpResponseStatus;

/**
 * StatusTuple is a class to hold incoming free form message/data with a http status
 *  these two will be used to construct a HttpResponse
 */
public class StatusTuple {
    /**
     * Both fields are set only by the constructor. data may be any object, including null.
     */
    HttpResponseStatus status;
    Object data;

    /**
     * craete a status tuple object
     * @param status http status
     * @param data incoming free form data
     */
    public StatusTuple(HttpResponseStatus status, Object data) {
        this.status = status;
        this.data = data;
    }
}

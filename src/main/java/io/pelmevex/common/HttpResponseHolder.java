package io.pelmevex.common;

/**
 * Http response to hold callback result.
 */
class HttpResponseHolder {
    /**
     * Filled in by the channel pipeline and read by HttpClient.request after the connection
     * closes. It stays null if nothing was stored.
     */
    HttpResponse response;

    public void setResponse(HttpResponse _response) {
        response = _response;
    }

    public HttpResponse getResponse() {
        return response;
    }
}

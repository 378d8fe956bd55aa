/*
 * Immutable pair of a parsed response body and the Meta recorded while that response was fetched
 * and parsed.
 */
package se.evrato.communicator;

import se.evrato.communicator.request.Meta;

public class HttpResponse<T> {

    private final T body;
    private final Meta meta;

    public HttpResponse(T body, Meta meta) {
        this.body = body;
        this.meta = meta;
    }

    public T getBody() {
        return body;
    }

    public Meta getMeta() {
        return meta;
    }

}

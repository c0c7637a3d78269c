package com.sytatec.au.foundation.encodable;

import java.net.URI;

/**
 * A request that is itself Encodable and names the Encodable type its response decodes into.
 */
public interface ApiRequest extends Encodable {

    URI requestUri();

    /**
     * The type of the expected response.
     *
     * @return a class that implements {@link Encodable}
     */
    Class<? extends Encodable> getResponseType();

    int getEventService();

    int getSuccessEventAction();

    int getErrorAction();
}

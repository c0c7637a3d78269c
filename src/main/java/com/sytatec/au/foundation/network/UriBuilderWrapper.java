/*
 * Abstracts a URI builder: set an initial URI, add segments and parameters, then build. Each
 * mutator returns a builder for chaining.
 */
package com.sytatec.au.foundation.network;

import java.net.URI;
import java.net.URISyntaxException;

public interface UriBuilderWrapper {
    UriBuilderWrapper setParameter(String name, String value);
    UriBuilderWrapper appendPath(String path);
    UriBuilderWrapper setInitialUri(String path) throws URISyntaxException;
    URI build() throws URISyntaxException;
}

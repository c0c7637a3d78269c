/*
 * Adapts Android's Uri.Builder to UriBuilderWrapper. setInitialUri parses the string and must run
 * first, because mBuilder is null until then. Later calls append to that builder, and build
 * returns a java.net.URI.
 */
package com.sytatec.au.foundation.network;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;

public class AndroidUriBuilderWrapper implements UriBuilderWrapper {
    private Uri.Builder mBuilder;


    @Override
    public UriBuilderWrapper setParameter(String name, String value) {
        // Appends rather than replaces, so setting one name twice gives two query entries.
        mBuilder.appendQueryParameter(name, value);
        return this;
    }


    @Override
    public UriBuilderWrapper appendPath(String pathSegment) {
        mBuilder.appendPath(pathSegment);
        return this;
    }


    @Override
    public UriBuilderWrapper setInitialUri(String initialUri) {
        Uri uri = Uri.parse(initialUri);
        mBuilder = uri.buildUpon();
        return this;
    }


    @Override
    public URI build() throws URISyntaxException {
        return new URI(mBuilder.build().toString());
    }
}

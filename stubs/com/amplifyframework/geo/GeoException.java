// Stand-in for com.amplifyframework.geo.GeoException (Amplify Geo): a failed geo search.
package com.amplifyframework.geo;

public final class GeoException extends Exception {
    private final String recoverySuggestion;

    public GeoException(String message, Throwable cause, String recoverySuggestion) {
        super(message, cause);
        this.recoverySuggestion = recoverySuggestion;
    }

    public String getRecoverySuggestion() {
        return recoverySuggestion;
    }
}

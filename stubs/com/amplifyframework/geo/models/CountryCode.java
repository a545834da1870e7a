// Stand-in for com.amplifyframework.geo.models.CountryCode (Amplify Geo): ISO 3166 alpha-3 codes, the ones the app uses.
package com.amplifyframework.geo.models;

public enum CountryCode {
    ARG, BOL, BRA, CHL, MEX, PER, URY
}

// Stand-in for com.amplifyframework.geo.options.GeoSearchByTextOptions (Amplify Geo).
package com.amplifyframework.geo.options;

import com.amplifyframework.geo.models.CountryCode;
import com.amplifyframework.geo.models.SearchArea;

import java.util.ArrayList;
import java.util.List;

public final class GeoSearchByTextOptions {
    private final int maxResults;
    private final List<CountryCode> countries;
    private final SearchArea searchArea;

    private GeoSearchByTextOptions(Builder b) {
        maxResults = b.maxResults;
        countries = new ArrayList<>(b.countries);
        searchArea = b.searchArea;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getMaxResults() {
        return maxResults;
    }

    public List<CountryCode> getCountries() {
        return countries;
    }

    public SearchArea getSearchArea() {
        return searchArea;
    }

    public static final class Builder {
        private int maxResults = 50;
        private List<CountryCode> countries = new ArrayList<>();
        private SearchArea searchArea;

        public Builder maxResults(int maxResults) {
            this.maxResults = maxResults;
            return this;
        }

        public Builder countries(List<CountryCode> countries) {
            this.countries = countries;
            return this;
        }

        public Builder searchArea(SearchArea searchArea) {
            this.searchArea = searchArea;
            return this;
        }

        public GeoSearchByTextOptions build() {
            return new GeoSearchByTextOptions(this);
        }
    }
}

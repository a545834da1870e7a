package app.timespan;

import S3.c_2;

public class DecadeInterval extends c_2 {

    public DecadeInterval() {
        super();
        // One tenth of the CenturyInterval value, 3155692597470.
        this.f(315569259747L);
    }

    @Override
    public String d() {
        return "Decade";
    }
}

package app.timespan;

import S3.c_2;

public class CenturyInterval extends c_2 {

    public CenturyInterval() {
        super();
        // 3155692597470 is ten times the DecadeInterval value, 315569259747.
        this.f(3155692597470L);
    }

    @Override
    public String d() {
        return "Century";
    }
}

package app.timespan;

import S3.c_2;

public class MillenniumInterval extends c_2 {

    public MillenniumInterval() {
        super();
        // The largest value passed among these interval classes.
        this.f(31556926000000L);
    }

    @Override
    public String d() {
        return "Millennium";
    }
}

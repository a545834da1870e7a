package app.timespan;

import S3.c_2;

public class MillisecondInterval extends c_2 {

    public MillisecondInterval() {
        super();
        // Base value of 1; SecondInterval passes 1000 of these.
        this.f(1);

    }

    @Override
    public String d() {
        return "Millisecond";
    }
}

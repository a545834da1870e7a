package app.timespan;

import S3.c_2;

public class SecondInterval extends c_2 {

    public SecondInterval() {
        super();
        // 1000 is a thousand MillisecondInterval values of 1.
        this.f(1000);
    }

    @Override
    public String d() {
        return "Second";
    }
}

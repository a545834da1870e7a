package app.timespan;

import S3.c_2;

public class MinuteInterval extends c_2 {

    public MinuteInterval() {
        super();
        // 60000 is 60 × 1000, sixty SecondInterval values.
        this.f(60000);
    }

    @Override
    public String d() {
        return "Minute";
    }
}

package app.timespan;

import S3.c_2;

public class HourInterval extends c_2 {

    public HourInterval() {
        super();
        // 3600000 is 60 × 60000, sixty MinuteInterval values.
        this.f(3600000);
    }

    @Override
    public String d() {
        return "Hour";
    }
}

package app.timespan;

import S3.c_2;

public class WeekInterval extends c_2 {

    public WeekInterval() {
        super();
        // 604800000 is 7 × 86400000, seven DayInterval values.
        this.f(604800000);
    }

    @Override
    public String d() {
        return "Week";
    }
}

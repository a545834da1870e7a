package app.timespan;

import S3.c_2;

public class DayInterval extends c_2 {

    public DayInterval() {
        super();
        // 86400000 is 24 × 60 × 60 × 1000, matching the "Day" label.
        this.f(86400000);
    }

    @Override
    public String d() {
        return "Day";
    }
}

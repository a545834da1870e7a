package app.timespan;

import S3.c_2;

public class MonthInterval extends c_2 {

    public MonthInterval() {
        super();
        // 2629743830 is the YearInterval value divided by 12.
        this.f(2629743830L);
    }

    @Override
    public String d() {
        return "Month";
    }
}

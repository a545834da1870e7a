package app.timespan;

import S3.c_2;

public class YearInterval extends c_2 {

    public YearInterval() {
        super();
        // Twelve MonthInterval values: 12 × 2629743830 = 31556925960.
        this.f(31556925960L);
    }

    @Override
    public String d() {
        return "Year";
    }
}

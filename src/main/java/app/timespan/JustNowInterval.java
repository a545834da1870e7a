package app.timespan;

import S3.c_2;

public class JustNowInterval extends c_2 {

    public JustNowInterval() {
        super();
        // Calls e where the other intervals call f, with MinuteInterval's 60000.
        this.e(60000);
    }

    @Override
    public String d() {
        return "JustNow";
    }
}

package app.timespan;

import org.ocpsoft.prettytime.impl.ResourcesTimeUnit;

public class JustNowInterval extends ResourcesTimeUnit {

    public JustNowInterval() {
        super();
        // Calls setMaxQuantity where the other intervals call setMillisPerUnit, with MinuteInterval's 60000.
        this.setMaxQuantity(60000);
    }

    @Override
    public String getResourceKeyPrefix() {
        return "JustNow";
    }
}

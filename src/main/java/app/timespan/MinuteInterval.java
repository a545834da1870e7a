/*
 * Defines a PrettyTime unit of 60000 ms (60 × 1000), found under the "Minute" resource key prefix.
 */
package app.timespan;

import org.ocpsoft.prettytime.impl.ResourcesTimeUnit;

public class MinuteInterval extends ResourcesTimeUnit {

    public MinuteInterval() {
        super();
        this.setMillisPerUnit(60000);
    }

    @Override
    public String getResourceKeyPrefix() {
        return "Minute";
    }
}

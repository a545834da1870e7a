/*
 * Defines a PrettyTime unit of 604800000 ms (7 × 86400000), found under the "Week" resource key
 * prefix.
 */
package app.timespan;

import org.ocpsoft.prettytime.impl.ResourcesTimeUnit;

public class WeekInterval extends ResourcesTimeUnit {

    public WeekInterval() {
        super();
        this.setMillisPerUnit(604800000);
    }

    @Override
    public String getResourceKeyPrefix() {
        return "Week";
    }
}

/*
 * Defines a PrettyTime unit of 86400000 ms (24 × 3600000), found under the "Day" resource key
 * prefix.
 */
package app.timespan;

import org.ocpsoft.prettytime.impl.ResourcesTimeUnit;

public class DayInterval extends ResourcesTimeUnit {

    public DayInterval() {
        super();
        this.setMillisPerUnit(86400000);
    }

    @Override
    public String getResourceKeyPrefix() {
        return "Day";
    }
}

/*
 * Defines a PrettyTime unit of 3600000 ms (60 × 60000), found under the "Hour" resource key
 * prefix.
 */
package app.timespan;

import org.ocpsoft.prettytime.impl.ResourcesTimeUnit;

public class HourInterval extends ResourcesTimeUnit {

    public HourInterval() {
        super();
        this.setMillisPerUnit(3600000);
    }

    @Override
    public String getResourceKeyPrefix() {
        return "Hour";
    }
}

/*
 * Defines a PrettyTime unit of 31556925960 ms, about 365.24 days of 86400000 ms, under the "Year"
 * prefix.
 */
package app.timespan;

import org.ocpsoft.prettytime.impl.ResourcesTimeUnit;

public class YearInterval extends ResourcesTimeUnit {

    public YearInterval() {
        super();
        this.setMillisPerUnit(31556925960L);
    }

    @Override
    public String getResourceKeyPrefix() {
        return "Year";
    }
}

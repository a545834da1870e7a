/*
 * Defines a PrettyTime unit of 2629743830 ms, exactly one twelfth of YearInterval's 31556925960,
 * under the "Month" prefix.
 */
package app.timespan;

import org.ocpsoft.prettytime.impl.ResourcesTimeUnit;

public class MonthInterval extends ResourcesTimeUnit {

    public MonthInterval() {
        super();
        this.setMillisPerUnit(2629743830L);
    }

    @Override
    public String getResourceKeyPrefix() {
        return "Month";
    }
}

/*
 * Defines a PrettyTime unit of 315569259747 ms, about ten of YearInterval's units, found under the
 * "Decade" resource key prefix.
 */
package app.timespan;

import org.ocpsoft.prettytime.impl.ResourcesTimeUnit;

public class DecadeInterval extends ResourcesTimeUnit {

    public DecadeInterval() {
        super();
        this.setMillisPerUnit(315569259747L);
    }

    @Override
    public String getResourceKeyPrefix() {
        return "Decade";
    }
}

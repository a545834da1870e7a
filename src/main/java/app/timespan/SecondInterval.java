/*
 * Defines a PrettyTime unit of 1000 ms, found under the "Second" resource key prefix.
 */
package app.timespan;

import org.ocpsoft.prettytime.impl.ResourcesTimeUnit;

public class SecondInterval extends ResourcesTimeUnit {

    public SecondInterval() {
        super();
        this.setMillisPerUnit(1000);
    }

    @Override
    public String getResourceKeyPrefix() {
        return "Second";
    }
}

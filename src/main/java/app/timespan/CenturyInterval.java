/*
 * Defines a PrettyTime unit of 3155692597470 ms, exactly ten times DecadeInterval's length, found
 * under the "Century" resource key prefix.
 */
package app.timespan;

import org.ocpsoft.prettytime.impl.ResourcesTimeUnit;

public class CenturyInterval extends ResourcesTimeUnit {

    public CenturyInterval() {
        super();
        this.setMillisPerUnit(3155692597470L);
    }

    @Override
    public String getResourceKeyPrefix() {
        return "Century";
    }
}

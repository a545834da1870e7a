/*
 * Defines a PrettyTime unit of 31556926000000 ms, about ten of CenturyInterval's units, found
 * under the "Millennium" resource key prefix.
 */
package app.timespan;

import org.ocpsoft.prettytime.impl.ResourcesTimeUnit;

public class MillenniumInterval extends ResourcesTimeUnit {

    public MillenniumInterval() {
        super();
        this.setMillisPerUnit(31556926000000L);
    }

    @Override
    public String getResourceKeyPrefix() {
        return "Millennium";
    }
}

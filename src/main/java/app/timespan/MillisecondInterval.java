/*
 * Defines a PrettyTime unit of one millisecond per unit, found under the "Millisecond" resource
 * key prefix.
 */
package app.timespan;

import org.ocpsoft.prettytime.impl.ResourcesTimeUnit;

public class MillisecondInterval extends ResourcesTimeUnit {

    public MillisecondInterval() {
        super();
        this.setMillisPerUnit(1);

    }

    @Override
    public String getResourceKeyPrefix() {
        return "Millisecond";
    }
}

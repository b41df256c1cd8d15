// Stand-in for the host's DistributedProperties type, with only the members the plug-in uses.
package com.atlassian.bamboo.buildqueue.properties;

import java.util.Date;

public interface DistributedProperties {
    Date getLastStartupTime();
}

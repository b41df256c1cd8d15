// Stand-in for the host's BuildResultsSummary type, with only the members the plug-in uses.
package com.atlassian.bamboo.resultsummary;

import java.util.Date;

public interface BuildResultsSummary {
    Date getBuildCompletedDate();

    Date getBuildCancelledDate();
}

// Stand-in for the host's CachedPlanManager type, with only the members the plug-in uses.
package com.atlassian.bamboo.plan.cache;

import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.project.Project;
import java.util.List;

public interface CachedPlanManager {
    List<ImmutableTopLevelPlan> getPlansByProject(Project project);

    /**
     * Null when no plan has the key.
     */
    ImmutablePlan getPlanByKey(PlanKey planKey);
}

// Stand-in for the host's ExecutableAgentsHelper type, with only the members the plug-in uses.
package com.atlassian.bamboo.plan;

import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.v2.build.agent.BuildAgent;
import com.atlassian.bamboo.v2.build.requirement.ImmutableRequirementSet;
import java.util.Collection;

public interface ExecutableAgentsHelper {
    Collection<BuildAgent> getExecutableAgents(ExecutorQuery query);

    final class ExecutorQuery {
        private final ImmutableRequirementSet requirementSet;
        private final CommonContext executable;
        private boolean isDisabledIncluded;
        private boolean isOfflineIncluded;

        private ExecutorQuery(ImmutableRequirementSet requirementSet, CommonContext executable) {
            this.requirementSet = requirementSet;
            this.executable = executable;
        }

        public static ExecutorQuery newQuery(ImmutableRequirementSet requirementSet, CommonContext executable) {
            return new ExecutorQuery(requirementSet, executable);
        }

        public ExecutorQuery withDisabledIncluded() {
            isDisabledIncluded = true;
            return this;
        }

        public ExecutorQuery withOfflineIncluded() {
            isOfflineIncluded = true;
            return this;
        }

        public ImmutableRequirementSet getRequirementSet() {
            return requirementSet;
        }

        public boolean isDisabledIncluded() {
            return isDisabledIncluded;
        }

        public boolean isOfflineIncluded() {
            return isOfflineIncluded;
        }
    }
}

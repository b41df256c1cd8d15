// Stand-in for the host's agents, projects, plans, deployment projects and build queue, held in memory.
package standin;

import com.atlassian.bamboo.ResultKey;
import com.atlassian.bamboo.build.BuildExecutionManager;
import com.atlassian.bamboo.buildqueue.PipelineDefinition;
import com.atlassian.bamboo.buildqueue.RemoteAgentDefinition;
import com.atlassian.bamboo.buildqueue.manager.AgentManager;
import com.atlassian.bamboo.buildqueue.properties.DistributedProperties;
import com.atlassian.bamboo.deployments.DeploymentKey;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.projects.service.DeploymentProjectService;
import com.atlassian.bamboo.plan.ExecutableAgentsHelper;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanType;
import com.atlassian.bamboo.plan.cache.CachedPlanManager;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.plan.cache.ImmutableTopLevelPlan;
import com.atlassian.bamboo.project.Project;
import com.atlassian.bamboo.project.ProjectManager;
import com.atlassian.bamboo.resultsummary.AgentResultsSummaryManager;
import com.atlassian.bamboo.resultsummary.BuildResultsSummary;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.v2.build.agent.AgentStatus;
import com.atlassian.bamboo.v2.build.agent.BuildAgent;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;
import com.atlassian.bamboo.v2.build.queue.BuildQueueManager;
import com.atlassian.bamboo.v2.build.requirement.ImmutableRequirementSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Bamboo's own data as the plug-in sees it. The plain add and queue methods put in what a run
 * needs: an agent that registered, a project with plans, a deployment project, a queued build.
 * This host runs no builds, so no agent has a running build or a build result.
 */
public class HostBamboo implements AgentManager, ProjectManager, CachedPlanManager, DeploymentProjectService,
        BuildQueueManager, ExecutableAgentsHelper, BuildExecutionManager, AgentResultsSummaryManager {

    private final Map<Long, Agent> agents = new LinkedHashMap<>();
    private final Map<String, HostProject> projects = new LinkedHashMap<>();
    private final Map<String, HostPlan> plans = new LinkedHashMap<>();
    private final Map<Long, HostDeploymentProject> deploymentProjects = new LinkedHashMap<>();
    private final Map<String, CommonContext> queue = new LinkedHashMap<>();
    private long nextAgentId = 1;

    // ---------------- what a run adds

    public synchronized Agent addRemoteAgent(String name, boolean isEnabled, boolean isActive) {
        Agent agent = new Agent(nextAgentId++, name, isEnabled, isActive);
        agents.put(agent.getId(), agent);
        return agent;
    }

    public synchronized HostProject addProject(String key, String name) {
        HostProject project = new HostProject(key, name);
        projects.put(key, project);
        return project;
    }

    public synchronized HostPlan addPlan(String projectKey, String planKey, String name) {
        HostPlan plan = new HostPlan(PlanKeys.getPlanKey(planKey), name, projects.get(projectKey));
        plans.put(planKey, plan);
        return plan;
    }

    public synchronized HostDeploymentProject addDeploymentProject(long id, String name) {
        HostDeploymentProject deploymentProject = new HostDeploymentProject(id, name);
        deploymentProjects.put(id, deploymentProject);
        return deploymentProject;
    }

    public synchronized void queueBuild(ResultKey resultKey, CommonContext context) {
        queue.put(resultKey.getKey(), context);
    }

    // ---------------- AgentManager

    @Override
    public synchronized List<BuildAgent> getAllRemoteAgents() {
        return new ArrayList<>(agents.values());
    }

    @Override
    public synchronized void savePipeline(PipelineDefinition pipelineDefinition) {
        // Accepts only this stub's Agent objects, and any other pipeline definition fails with a
        // ClassCastException, whereas Bamboo's agent manager saves any pipeline definition.
        agents.put(pipelineDefinition.getId(), (Agent) pipelineDefinition);
    }

    @Override
    public void stopAgent(BuildAgent agent) {
        ((Agent) agent).isActive = false;
    }

    @Override
    public synchronized void removeAgent(long agentId) {
        agents.remove(agentId);
    }

    // ---------------- ProjectManager, CachedPlanManager, DeploymentProjectService

    @Override
    public synchronized Set<Project> getAllProjects() {
        return new LinkedHashSet<>(projects.values());
    }

    @Override
    public synchronized Project getProjectByKey(String key) {
        return projects.get(key);
    }

    @Override
    public synchronized List<ImmutableTopLevelPlan> getPlansByProject(Project project) {
        return plans.values().stream().filter(plan -> plan.project == project).collect(Collectors.toList());
    }

    @Override
    public synchronized ImmutablePlan getPlanByKey(PlanKey planKey) {
        return plans.get(planKey.getKey());
    }

    @Override
    public synchronized List<DeploymentProject> getAllDeploymentProjects() {
        return new ArrayList<>(deploymentProjects.values());
    }

    @Override
    public synchronized DeploymentProject getDeploymentProject(long id) {
        return deploymentProjects.get(id);
    }

    // ---------------- BuildQueueManager, ExecutableAgentsHelper

    @Override
    public synchronized Iterable<QueuedResultKey> getQueuedExecutables() {
        List<QueuedResultKey> keys = new ArrayList<>();
        for (String key : queue.keySet()) {
            ResultKey resultKey = () -> key;
            keys.add(() -> resultKey);
        }
        return keys;
    }

    @Override
    public synchronized Set<Long> getExecutorsForQueuedExecutable(ResultKey resultKey) {
        CommonContext context = queue.get(resultKey.getKey());
        if (context == null) {
            return null;
        }
        return getExecutableAgents(ExecutorQuery.newQuery(context.getRequirementSet(), context)).stream()
                .map(BuildAgent::getId).collect(Collectors.toSet());
    }

    @Override
    public synchronized QueueItemView<CommonContext> peekContext(ResultKey resultKey) {
        CommonContext context = queue.get(resultKey.getKey());
        return context == null ? null : () -> context;
    }

    @Override
    public synchronized Collection<BuildAgent> getExecutableAgents(ExecutorQuery query) {
        return agents.values().stream()
                .filter(agent -> query.isDisabledIncluded() || agent.isEnabled)
                .filter(agent -> query.isOfflineIncluded() || agent.isActive)
                .filter(agent -> query.getRequirementSet().isSatisfiedBy(agent.capabilitySet))
                .collect(Collectors.toList());
    }

    // ---------------- BuildExecutionManager, AgentResultsSummaryManager

    @Override
    public ResultKey getBuildRunningOnAgent(long agentId) {
        // Always null, because no build ever runs on this host; Bamboo gives the result key of the
        // build the agent is running.
        return null;
    }

    @Override
    public BuildResultsSummary getLatestSummaryForAgent(long agentId) {
        // Always null, so every agent looks as if it has never built; Bamboo gives the agent's
        // latest build result.
        return null;
    }

    // ---------------- the host's objects

    /**
     * A remote agent with its definition; it started when it was added.
     */
    public static class Agent implements BuildAgent, RemoteAgentDefinition, DistributedProperties {
        private final long id;
        private final String name;
        private final Date lastStartupTime = new Date();
        private boolean isEnabled;
        private boolean isActive;
        private CapabilitySet capabilitySet = new CapabilitySet();

        Agent(long id, String name, boolean isEnabled, boolean isActive) {
            this.id = id;
            this.name = name;
            this.isEnabled = isEnabled;
            this.isActive = isActive;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public AgentStatus getAgentStatus() {
            return new AgentStatus() {
            };
        }

        @Override
        public boolean isEnabled() {
            return isEnabled;
        }

        @Override
        public void setEnabled(boolean isEnabled) {
            this.isEnabled = isEnabled;
        }

        @Override
        public boolean isActive() {
            return isActive;
        }

        @Override
        public boolean isBusy() {
            // Always false, because no build runs here; Bamboo reports an agent as busy while it
            // runs a build.
            return false;
        }

        @Override
        public PipelineDefinition getDefinition() {
            return this;
        }

        @Override
        public CapabilitySet getCapabilitySet() {
            return capabilitySet;
        }

        @Override
        public void setCapabilitySet(CapabilitySet capabilitySet) {
            this.capabilitySet = capabilitySet;
        }

        @Override
        public Date getLastStartupTime() {
            return lastStartupTime;
        }
    }

    public static class HostProject implements Project {
        private final String key;
        private final String name;

        HostProject(String key, String name) {
            this.key = key;
            this.name = name;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isMarkedForDeletion() {
            return false;
        }
    }

    /**
     * A top-level plan (a chain) of a project.
     */
    public static class HostPlan implements ImmutableTopLevelPlan {
        private final PlanKey planKey;
        private final String name;
        private final HostProject project;

        HostPlan(PlanKey planKey, String name, HostProject project) {
            this.planKey = planKey;
            this.name = name;
            this.project = project;
        }

        @Override
        public PlanKey getPlanKey() {
            return planKey;
        }

        @Override
        public String getBuildName() {
            return name;
        }

        @Override
        public PlanType getPlanType() {
            return PlanType.CHAIN;
        }

        @Override
        public ImmutablePlan getMaster() {
            return null;
        }

        @Override
        public Project getProject() {
            return project;
        }

        @Override
        public boolean isMarkedForDeletion() {
            return false;
        }
    }

    /**
     * Its key is its id; each environment's key is "projectId-environmentId".
     */
    public static class HostDeploymentProject implements DeploymentProject {
        private final long id;
        private final String name;
        private final List<Environment> environments = new ArrayList<>();

        HostDeploymentProject(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public HostDeploymentProject addEnvironment(long environmentId, String environmentName) {
            String key = id + "-" + environmentId;
            environments.add(new Environment() {
                @Override
                public DeploymentKey getKey() {
                    return () -> key;
                }

                @Override
                public String getName() {
                    return environmentName;
                }
            });
            return this;
        }

        @Override
        public DeploymentKey getKey() {
            return () -> Long.toString(id);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<? extends Environment> getEnvironments() {
            return environments;
        }
    }

    /**
     * The context of a build of a plan, with the capability keys its jobs require.
     */
    public static class HostBuildContext implements BuildContext {
        private final PlanKey planKey;
        private final String planName;
        private final int buildNumber;
        private final ImmutableRequirementSet requirementSet;

        public HostBuildContext(String planKey, String planName, int buildNumber, Set<String> requiredCapabilities) {
            this.planKey = PlanKeys.getPlanKey(planKey);
            this.planName = planName;
            this.buildNumber = buildNumber;
            this.requirementSet = new ImmutableRequirementSet(requiredCapabilities);
        }

        @Override
        public int getBuildNumber() {
            return buildNumber;
        }

        @Override
        public String getPlanName() {
            return planName;
        }

        @Override
        public PlanKey getTypedPlanKey() {
            return planKey;
        }

        @Override
        public ImmutableRequirementSet getRequirementSet() {
            return requirementSet;
        }
    }
}

/*
 * Builds the runtime data a cluster-context task receives: populateRuntimeTaskData looks up the
 * cluster chosen in the task configuration, serializes it and records whether the current build or
 * deployment may use it. The scope check needs a parent and child key, which getBuildTuple derives
 * from the context type: a build plan resolved through ProjectService, or a deployment project and
 * environment. createRuntimeTaskData and processRuntimeTaskData contribute nothing.
 */
package io.raldavio.ksb.tasks.providers;

import com.atlassian.bamboo.deployments.execution.DeploymentContext;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.serialization.WhitelistedSerializable;
import com.atlassian.bamboo.task.RuntimeTaskDataProvider;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.google.common.collect.Maps;

import io.raldavio.ksb.models.common.BuildTuple;
import io.raldavio.ksb.models.common.KeyedItemParent;
import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.repositories.ClusterRepository;
import io.raldavio.ksb.services.ClusterScopeManager;
import io.raldavio.ksb.services.ProjectService;
import io.raldavio.ksb.services.Serializer;
import io.raldavio.ksb.tasks.configurators.ClusterContextTaskConfigurator;
import io.raldavio.ksb.utils.exceptions.SerializationException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("clusterDataProvider")
public class ClusterDataProvider
        implements RuntimeTaskDataProvider {
    /**
     * Map keys and values read from the task data; the authorization flag is stored as the text
     * "TRUE" or "FALSE" because the map holds only strings.
     */
    public static final String CLUSTER = "cluster";
    public static final String CLUSTER_AUTHORIZED = "cluster-authorized";
    public static final String CLUSTER_AUTHORIZED_RESULT_TRUE = "TRUE";
    public static final String CLUSTER_AUTHORIZED_RESULT_FALSE = "FALSE";
    private final Serializer serializer;
    private final ProjectService projectService;
    private final ClusterRepository clusterRepository;
    private final ClusterScopeManager clusterScopeManager;

    @Autowired
    public ClusterDataProvider(Serializer serializer, ProjectService projectService,
                               ClusterRepository clusterRepository, ClusterScopeManager clusterScopeManager) {
        this.serializer = serializer;
        this.projectService = projectService;
        this.clusterRepository = clusterRepository;
        this.clusterScopeManager = clusterScopeManager;
    }

    @NotNull
    @Override
    public Map<String, String> populateRuntimeTaskData(@NotNull TaskDefinition taskDefinition, @NotNull CommonContext commonContext) {
        Map<String, String> result = Maps.newHashMap();
        Map<String, String> configurationMap = taskDefinition.getConfiguration();
        // The configuration stores only the cluster id chosen in the configurator; the full
        // cluster is loaded from the repository.
        String clusterId = configurationMap.get(ClusterContextTaskConfigurator.CLUSTER_OPTION);
        String payload = null;
        Cluster cluster = clusterRepository.get(clusterId);

        // An unknown or missing cluster id yields an empty map, so neither the cluster nor the
        // authorization key is present.
        if (cluster == null)
            return result;

        try {
            // If serialization fails the exception is swallowed and payload stays null, so the
            // "cluster" key is still written, with a null value.
            payload = this.serializer.serialize(cluster);
        } catch (SerializationException ignored) {
        }

        result.put(CLUSTER, payload);
        BuildTuple buildTuple = getBuildTuple(commonContext);
        // Authorization is scoped to the pair of keys, e.g. a deployment project and one of its
        // environments.
        boolean isAuthorized = this.clusterScopeManager.isAuthorized(cluster, buildTuple.parentKey, buildTuple.childKey);
        result.put(CLUSTER_AUTHORIZED, isAuthorized ? CLUSTER_AUTHORIZED_RESULT_TRUE : CLUSTER_AUTHORIZED_RESULT_FALSE);
        return result;
    }

    @NotNull
    @Override
    public Map<String, WhitelistedSerializable> createRuntimeTaskData(@NotNull RuntimeTaskDefinition taskDefinition, @NotNull CommonContext commonContext) {
        // A fresh empty map, so no serializable runtime data is created here.
        return new HashMap<>();
    }

    @Override
    public void processRuntimeTaskData(@NotNull RuntimeTaskDefinition runtimeTaskDefinition, @NotNull CommonContext commonContext) {
    }

    /**
     * Only build and deployment contexts are handled; any other CommonContext type throws
     * NotImplementedException.
     */
    protected BuildTuple getBuildTuple(CommonContext context) {
        if (context instanceof BuildContext)
            return getBuildTuple((BuildContext) context);
        if (context instanceof DeploymentContext)
            return getBuildTuple((DeploymentContext) context);
        throw new NotImplementedException();
    }
    protected BuildTuple getBuildTuple(BuildContext buildContext) {
        PlanKey typedPlanKey = buildContext.getTypedPlanKey();
        KeyedItemParent item = this.projectService.getBuildByKey(typedPlanKey.getKey());
        String parentKey = item.getKey();
        // The child key is taken from the first item the project service returns for the plan.
        String childKey = item.getItems().get(0).getKey();
        return new BuildTuple(parentKey, childKey);
    }
    protected BuildTuple getBuildTuple(DeploymentContext deploymentContext) {
        // Numeric ids become decimal strings, e.g. project id 42 gives parent key "42".
        String parentKey = Long.toString(deploymentContext.getDeploymentProjectId());
        String childKey = Long.toString(deploymentContext.getEnvironmentId());
        return new BuildTuple(parentKey, childKey);
    }
}

/*
 * Backs the configuration form for a task that targets a build cluster, with an option to write
 * into the working directory under a chosen subdirectory. The create and edit paths both run
 * populateContextForAll to supply the base URL and the cluster choices, then set the three field
 * values. On edit, those values come from the stored configuration. On save, validate checks the
 * cluster and, when writing to the working directory, the subdirectory path; generateTaskConfigMap
 * then stores the three keys that the edit path reads back.
 */
package io.raldavio.ksb.tasks.configurators;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.AdministrationConfiguration;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.util.BambooFilenameUtils;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import io.raldavio.ksb.models.domain.cluster.ClusterPurpose;
import io.raldavio.ksb.models.dto.KeyValueDto;
import io.raldavio.ksb.repositories.ClusterRepository;
import io.raldavio.ksb.services.ClusterService;
import io.raldavio.ksb.services.Translator;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

public class ClusterContextTaskConfigurator extends AbstractTaskConfigurator {
    public static final String CLUSTER_OPTION = "clusterOption";
    public static final String CLUSTER_OPTION_DEFAULT = "";

    public static final String WRITE_TO_WORK_DIR_OPTION = "writeToWorkingDirectoryOption";
    /**
     * A Boolean goes into the create context, while the edit path places the stored string for the
     * same key, so the form receives either type.
     */
    public static final Boolean WRITE_TO_WORK_DIR_OPTION_DEFAULT = false;

    public static final String SUBDIRECTORY_OPTION = "subdirectoryOption";
    /**
     * An empty subdirectory means the working directory itself is the target.
     */
    public static final String SUBDIRECTORY_OPTION_DEFAULT = "";

    private final AdministrationConfigurationAccessor adminAccessor;
    private final ClusterService clusterService;
    private final ClusterRepository clusterRepository;
    private final Translator translator;

    @Autowired
    public ClusterContextTaskConfigurator(@BambooImport AdministrationConfigurationAccessor adminAccessor,
                                          final ClusterService clusterService,
                                          final ClusterRepository clusterRepository,
                                          final Translator translator) {
        this.adminAccessor = adminAccessor;
        this.clusterService = clusterService;
        this.clusterRepository = clusterRepository;
        this.translator = translator;
    }

    @Override
    public void populateContextForCreate(@NotNull final Map<String, Object> context) {
        super.populateContextForCreate(context);
        populateContextForAll(context);
        context.put(CLUSTER_OPTION, CLUSTER_OPTION_DEFAULT);
        context.put(WRITE_TO_WORK_DIR_OPTION, WRITE_TO_WORK_DIR_OPTION_DEFAULT);
        context.put(SUBDIRECTORY_OPTION, SUBDIRECTORY_OPTION_DEFAULT);
    }

    @Override
    public void populateContextForEdit(@NotNull final Map<String, Object> context,
                                       @NotNull final TaskDefinition taskDefinition) {
        super.populateContextForEdit(context, taskDefinition);
        populateContextForAll(context);
        String clusterId = taskDefinition.getConfiguration().get(CLUSTER_OPTION);
        // A stored cluster id that the repository no longer knows falls back to the blank choice,
        // so the user must select a cluster again before the form validates.
        if (this.clusterRepository.exists(clusterId)) {
            context.put(CLUSTER_OPTION, clusterId);
        } else {
            context.put(CLUSTER_OPTION, CLUSTER_OPTION_DEFAULT);
        }
        // These two values are passed through as stored, with no fallback when a key is missing.
        context.put(WRITE_TO_WORK_DIR_OPTION, taskDefinition.getConfiguration().get(WRITE_TO_WORK_DIR_OPTION));
        context.put(SUBDIRECTORY_OPTION, taskDefinition.getConfiguration().get(SUBDIRECTORY_OPTION));
    }

    @Override
    public void validate(@NotNull final ActionParametersMap params,
                         @NotNull final ErrorCollection errorCollection) {
        super.validate(params, errorCollection);
        String clusterValue = params.getString(CLUSTER_OPTION);
        if (Strings.isNullOrEmpty(clusterValue)) {
            errorCollection.addError(CLUSTER_OPTION, this.translator.get("tasks.config.cluster.field.error"));
        }

        // The subdirectory is checked only when writing to the working directory is on and a value
        // is given. With the option off, any path is accepted and still stored.
        boolean writeToWorkDirValue = params.getBoolean(WRITE_TO_WORK_DIR_OPTION);
        String subdirectoryValue = params.getString(SUBDIRECTORY_OPTION);
        if (writeToWorkDirValue && !Strings.isNullOrEmpty(subdirectoryValue)) {
            // A value such as ../out, which climbs above the working directory, is rejected.
            if (BambooFilenameUtils.doesPathFollowToParentDirectory(subdirectoryValue)) {
                errorCollection.addError(SUBDIRECTORY_OPTION,
                        this.translator.get("tasks.config.working-subdirectory.directory.parent.forbidden"));
            }
            // This check is independent of the one above, so a single value can collect both
            // errors.
            if (BambooFilenameUtils.isPathAbsolute(subdirectoryValue)) {
                errorCollection.addError(SUBDIRECTORY_OPTION,
                        this.translator.get("tasks.config.working-subdirectory.directory.absolute.forbidden"));
            }
        }
    }

    @Override
    @NotNull
    public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params,
                                                     final TaskDefinition previousTaskDefinition) {
        final Map<String, String> taskConfigMap = super.generateTaskConfigMap(params, previousTaskDefinition);
        // Only the cluster option has a fallback here; the checkbox and subdirectory are stored as
        // the form sent them.
        taskConfigMap.put(CLUSTER_OPTION, params.getString(CLUSTER_OPTION, CLUSTER_OPTION_DEFAULT));
        taskConfigMap.put(WRITE_TO_WORK_DIR_OPTION, params.getString(WRITE_TO_WORK_DIR_OPTION));
        taskConfigMap.put(SUBDIRECTORY_OPTION, params.getString(SUBDIRECTORY_OPTION));
        return taskConfigMap;
    }

    /**
     * When no cluster serves builds, only noClusters is set to true and no choices map is added.
     */
    private void populateContextForAll(final Map<String, Object> context) {
        AdministrationConfiguration administrationConfiguration = adminAccessor.getAdministrationConfiguration();
        context.put("baseUrl", administrationConfiguration.getBaseUrl());
        List<KeyValueDto> clusters = this.clusterService.getClusterForPurposeKeyValueDtos(ClusterPurpose.BUILDS);
        if (clusters.isEmpty()) {
            context.put("noClusters", true);
        } else {
            context.put("noClusters", false);
            final Map<String, String> clusterMap = Maps.newHashMap();
            // The blank entry matches the empty default so that a new task shows no preselected
            // cluster.
            clusterMap.put("", "");
            for (KeyValueDto cluster : clusters) {
                // The key becomes the stored option value and the value is the visible label; a
                // repeated key keeps the last label, and HashMap order is not the service's list
                // order.
                clusterMap.put(cluster.getKey(), cluster.getValue());
            }
            context.put("clusters", clusterMap);
        }
    }
}

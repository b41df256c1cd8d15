/*
 * Backs the configuration form for tasks that act on one instance, letting the user pick an
 * instance from the task pool and a timeout. Bamboo fills the form through
 * populateContextForCreate or populateContextForEdit. Both first call populateContextForAll for
 * the base URL and the instance choices, then set the two field values. On save, validate checks
 * the submitted parameters and generateTaskConfigMap copies the same two keys into the stored
 * configuration, which populateContextForEdit reads back later. Subclasses add only constructors.
 */
package io.raldavio.ksb.tasks.configurators;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.AdministrationConfiguration;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskConfiguratorHelper;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import io.raldavio.ksb.models.domain.instance.InstancePool;
import io.raldavio.ksb.models.dto.instance.InstanceDto;
import io.raldavio.ksb.repositories.InstanceRepository;
import io.raldavio.ksb.services.InstanceService;
import io.raldavio.ksb.services.Translator;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class BaseInstanceTaskConfigurator extends AbstractTaskConfigurator {
    /**
     * The same key names the form field, the submitted parameter and the stored value. The empty
     * default matches the blank entry in the instance choices, so a new task starts with nothing
     * selected.
     */
    public static final String INSTANCE_OPTION = "instanceOption";
    public static final String INSTANCE_OPTION_DEFAULT = "";

    public static final String TIMEOUT_OPTION = "timeoutOption";
    /**
     * Held as text because it goes into the context and the stored configuration as a string;
     * validate accepts only the inclusive range 1 to 240.
     */
    public static final String TIMEOUT_OPTION_DEFAULT = "15";
    public static final Long TIMEOUT_OPTION_MIN_VALUE = 1L;
    public static final Long TIMEOUT_OPTION_MAX_VALUE = 240L;

    protected final TaskConfiguratorHelper taskConfiguratorHelper;
    protected final AdministrationConfigurationAccessor adminAccessor;
    protected final InstanceService instanceService;
    protected final InstanceRepository instanceRepository;
    protected final Translator translator;

    protected BaseInstanceTaskConfigurator(
            final TaskConfiguratorHelper taskConfiguratorHelper,
            final AdministrationConfigurationAccessor adminAccessor,
            final InstanceService instanceService,
            final InstanceRepository instanceRepository,
            final Translator translator) {
        this.taskConfiguratorHelper = taskConfiguratorHelper;
        this.adminAccessor = adminAccessor;
        this.instanceService = instanceService;
        this.instanceRepository = instanceRepository;
        this.translator = translator;
    }

    @Override
    public void populateContextForCreate(@NotNull final Map<String, Object> context) {
        super.populateContextForCreate(context);
        populateContextForAll(context);
        context.put(INSTANCE_OPTION, INSTANCE_OPTION_DEFAULT);
        context.put(TIMEOUT_OPTION, TIMEOUT_OPTION_DEFAULT);
    }

    @Override
    public void populateContextForEdit(@NotNull final Map<String, Object> context,
                                       @NotNull final TaskDefinition taskDefinition) {
        super.populateContextForEdit(context, taskDefinition);
        populateContextForAll(context);
        String instanceId = taskDefinition.getConfiguration().get(INSTANCE_OPTION);
        // A stored instance that the repository no longer has is swapped for the blank choice, so
        // the form does not preselect a missing entry and validation forces a new pick.
        if (this.instanceRepository.exists(instanceId)) {
            context.put(INSTANCE_OPTION, instanceId);
        } else {
            context.put(INSTANCE_OPTION, INSTANCE_OPTION_DEFAULT);
        }
        // The timeout is shown exactly as stored, with no range check or fallback.
        context.put(TIMEOUT_OPTION, taskDefinition.getConfiguration().get(TIMEOUT_OPTION));
    }

    @Override
    public void validate(@NotNull final ActionParametersMap params,
                         @NotNull final ErrorCollection errorCollection) {
        super.validate(params, errorCollection);

        String instanceValue = params.getString(INSTANCE_OPTION);
        if (Strings.isNullOrEmpty(instanceValue)) {
            errorCollection.addError(INSTANCE_OPTION, this.translator.get("tasks.config.instance.field.error"));
        }

        // A missing timeout falls back to 0, which is below the minimum and is always reported; 15
        // passes, while 0 and 241 fail.
        long timeoutValue = params.getLong(TIMEOUT_OPTION, 0L);
        if (timeoutValue < TIMEOUT_OPTION_MIN_VALUE ||
                timeoutValue > TIMEOUT_OPTION_MAX_VALUE) {
            errorCollection.addError(TIMEOUT_OPTION, this.translator.get("tasks.config.timeout.field.error",
                    TIMEOUT_OPTION_MIN_VALUE, TIMEOUT_OPTION_MAX_VALUE));
        }
    }

    @Override
    @NotNull
    public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params,
                                                     final TaskDefinition previousTaskDefinition) {
        final Map<String, String> taskConfigMap = super.generateTaskConfigMap(params, previousTaskDefinition);
        // The raw form strings are stored, so the timeout is saved as text such as "15"; the
        // defaults apply only when a parameter is absent.
        taskConfigMap.put(INSTANCE_OPTION, params.getString(INSTANCE_OPTION, INSTANCE_OPTION_DEFAULT));
        taskConfigMap.put(TIMEOUT_OPTION, params.getString(TIMEOUT_OPTION, TIMEOUT_OPTION_DEFAULT));
        return taskConfigMap;
    }

    /**
     * Either sets noInstances to true and adds no map, or sets it to false and adds a map from
     * instance id to display label.
     */
    private void populateContextForAll(final Map<String, Object> context) {
        AdministrationConfiguration administrationConfiguration = adminAccessor.getAdministrationConfiguration();
        context.put("baseUrl", administrationConfiguration.getBaseUrl());
        List<InstanceDto> instances = this.instanceService.getInstanceDtos(InstancePool.TASK);
        if (instances.isEmpty()) {
            context.put("noInstances", true);
        } else {
            context.put("noInstances", false);
            final Map<String, String> instanceMap = Maps.newHashMap();
            // A leading blank entry lets the form show no selection, matching the empty default.
            instanceMap.put("", "");
            for (InstanceDto instance : instances) {
                // For name build, cluster main and image alpine the label is "build [main -
                // alpine]". A HashMap keeps no order, and a repeated id keeps its last label.
                String name = String.format("%s [%s - %s]", instance.name, instance.clusterName, instance.imageName);
                instanceMap.put(instance.id, name);
            }
            context.put("instances", instanceMap);
        }
    }
}

/*
 * Backs the configuration form for a download task with an optional version and a working
 * subdirectory. Create fills empty defaults; edit copies the stored values unchanged. On save,
 * validate checks the version format and rejects parent-climbing or absolute subdirectories, and
 * generateTaskConfigMap stores both keys with empty fallbacks.
 */
package io.raldavio.ksb.tasks.configurators;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.util.BambooFilenameUtils;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.google.common.base.Strings;

import io.raldavio.ksb.services.Translator;

import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

public class DownloadTaskConfigurator extends AbstractTaskConfigurator {
    public static final String VERSION_OPTION = "versionOption";
    public static final String VERSION_OPTION_DEFAULT = "";

    public static final String WORKING_SUBDIRECTORY_OPTION = "workingSubdirectoryOption";
    public static final String WORKING_SUBDIRECTORY_OPTION_DEFAULT = "";

    /**
     * Accepts a v, three dot-separated numbers and an optional hyphen suffix free of whitespace
     * and backslashes, ignoring case. v1.28.3, V1.28.3 and v1.28.3-rc.1 pass, while 1.28.3 and
     * v1.28 fail.
     */
    private static final Pattern VALID_VERSION_PATTERN = Pattern.compile(
            "^v[0-9]+\\.[0-9]+\\.[0-9]+(-[^\\s\\\\]+)?$",
            Pattern.CASE_INSENSITIVE);

    protected final Translator translator;

    @Autowired
    public DownloadTaskConfigurator(final Translator translator) {
        this.translator = translator;
    }

    @Override
    public void populateContextForCreate(@NotNull final Map<String, Object> context) {
        super.populateContextForCreate(context);
        context.put(VERSION_OPTION, VERSION_OPTION_DEFAULT);
        context.put(WORKING_SUBDIRECTORY_OPTION, WORKING_SUBDIRECTORY_OPTION_DEFAULT);
    }

    @Override
    public void populateContextForEdit(@NotNull final Map<String, Object> context,
                                       @NotNull final TaskDefinition taskDefinition) {
        super.populateContextForEdit(context, taskDefinition);
        context.put(VERSION_OPTION, taskDefinition.getConfiguration().get(VERSION_OPTION));
        context.put(WORKING_SUBDIRECTORY_OPTION, taskDefinition.getConfiguration().get(WORKING_SUBDIRECTORY_OPTION));
    }

    @Override
    public void validate(@NotNull final ActionParametersMap params,
                         @NotNull final ErrorCollection errorCollection) {
        super.validate(params, errorCollection);
        String versionValue = params.getString(VERSION_OPTION);
        // An empty version skips the format check, so leaving the field blank is valid.
        if (!Strings.isNullOrEmpty(versionValue) &&
                !VALID_VERSION_PATTERN.matcher(versionValue).matches()) {
            errorCollection.addError(VERSION_OPTION, this.translator.get("tasks.config.version.field.error"));
        }

        String workingSubdirectoryValue = params.getString(WORKING_SUBDIRECTORY_OPTION);
        // Unlike the version, the subdirectory is checked even when empty. A value such as ../bin
        // is refused here.
        if (BambooFilenameUtils.doesPathFollowToParentDirectory(workingSubdirectoryValue)) {
            errorCollection.addError(WORKING_SUBDIRECTORY_OPTION,
                    this.translator.get("tasks.config.working-subdirectory.directory.parent.forbidden"));
        }
        // Checked separately from the parent test, so one path can produce two errors on the same
        // field.
        if (BambooFilenameUtils.isPathAbsolute(workingSubdirectoryValue)) {
            errorCollection.addError(WORKING_SUBDIRECTORY_OPTION,
                    this.translator.get("tasks.config.working-subdirectory.directory.absolute.forbidden"));
        }
    }

    @Override
    @NotNull
    public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params,
                                                     final TaskDefinition previousTaskDefinition) {
        final Map<String, String> taskConfigMap = super.generateTaskConfigMap(params, previousTaskDefinition);
        // A missing parameter is stored as an empty string rather than left out, so the edit path
        // finds both keys.
        taskConfigMap.put(VERSION_OPTION, params.getString(VERSION_OPTION, VERSION_OPTION_DEFAULT));
        taskConfigMap.put(WORKING_SUBDIRECTORY_OPTION, params.getString(WORKING_SUBDIRECTORY_OPTION, WORKING_SUBDIRECTORY_OPTION_DEFAULT));
        return taskConfigMap;
    }
}

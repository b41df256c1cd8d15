// Stand-in for the host's task runtime: the task context, configuration and form parameter maps and the build log it hands to a task.
package standin;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.v2.build.CommonContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HostTasks {
    private HostTasks() {
    }

    /**
     * String values by key, read as a saved task configuration or as a submitted task form.
     */
    public static class Parameters extends HashMap<String, String> implements ConfigurationMap, ActionParametersMap {
        public Parameters(Map<String, String> values) {
            super(values);
        }

        @Override
        public boolean getAsBoolean(String key) {
            return Boolean.parseBoolean(get(key));
        }

        @Override
        public Long getAsLong(String key) {
            return get(key) == null ? null : Long.valueOf(get(key));
        }

        @Override
        public String getString(String key) {
            return get(key);
        }

        @Override
        public String getString(String key, String defaultValue) {
            return getOrDefault(key, defaultValue);
        }

        @Override
        public long getLong(String key, long defaultValue) {
            try {
                return Long.parseLong(get(key));
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        }

        @Override
        public boolean getBoolean(String key) {
            return getAsBoolean(key);
        }
    }

    /**
     * The build log of one task run, entries in order; errors are also kept apart.
     */
    public static class Log implements BuildLogger {
        public final List<String> entries = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();

        @Override
        public String addBuildLogEntry(String entry) {
            entries.add(entry);
            return entry;
        }

        @Override
        public String addErrorLogEntry(String entry) {
            entries.add(entry);
            errors.add(entry);
            return entry;
        }
    }

    public static class TaskContext implements CommonTaskContext {
        private final Parameters configuration;
        private final File rootDirectory;
        private final CommonContext commonContext;
        private final Map<String, String> runtimeTaskContext;
        private final Log log = new Log();
        /**
         * What the task returned, once it ran.
         */
        public TaskResult result;

        public TaskContext(Map<String, String> configuration, File rootDirectory, CommonContext commonContext,
                           Map<String, String> runtimeTaskContext) {
            this.configuration = new Parameters(configuration);
            this.rootDirectory = rootDirectory;
            this.commonContext = commonContext;
            this.runtimeTaskContext = runtimeTaskContext;
        }

        @Override
        public Log getBuildLogger() {
            return log;
        }

        @Override
        public ConfigurationMap getConfigurationMap() {
            return configuration;
        }

        @Override
        public Map<String, String> getRuntimeTaskContext() {
            return runtimeTaskContext;
        }

        @Override
        public File getRootDirectory() {
            return rootDirectory;
        }

        @Override
        public CommonContext getCommonContext() {
            return commonContext;
        }
    }
}

// Stand-in for the host's CommonTaskContext type, with only the members the plug-in uses.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.v2.build.CommonContext;
import java.io.File;
import java.util.Map;

public interface CommonTaskContext {
    BuildLogger getBuildLogger();

    ConfigurationMap getConfigurationMap();

    Map<String, String> getRuntimeTaskContext();

    File getRootDirectory();

    CommonContext getCommonContext();
}

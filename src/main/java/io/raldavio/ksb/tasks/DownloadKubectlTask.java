/*
 * Downloads a single kubectl binary for the running OS and architecture straight into the working
 * path and marks it executable. The version comes from configuration or, when that is empty, from
 * the text of the stable version file read through DownloadService. There is no archive to unpack,
 * because the URL points at the executable itself. Any ValidationException ends the task as failed
 * with its message logged.
 */
package io.raldavio.ksb.tasks;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.google.common.base.Strings;

import io.raldavio.ksb.services.DownloadService;
import io.raldavio.ksb.tasks.base.BaseDownloadTask;
import io.raldavio.ksb.tasks.configurators.DownloadTaskConfigurator;
import io.raldavio.ksb.utils.exceptions.ValidationException;

import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("downloadKubectlTask")
public class DownloadKubectlTask
        extends BaseDownloadTask {
    /**
     * Its content is used as the version segment of KUBECTL_URL when no version is configured.
     */
    public static final String STABLE_VERSION_URL =
            "https://storage.googleapis.com/kubernetes-release/release/stable.txt";
    /**
     * Filled with version, platform, architecture and executable; for version V on Linux with
     * architecture A the path ends V/bin/linux/A/kubectl.
     */
    public static final String KUBECTL_URL =
            "https://storage.googleapis.com/kubernetes-release/release/%s/bin/%s/%s/%s";

    private final DownloadService downloadService;

    @Autowired
    public DownloadKubectlTask(DownloadService downloadService) {
        this.downloadService = downloadService;
    }

    @NotNull
    @Override
    public TaskResult execute(@NotNull CommonTaskContext taskContext) {
        // get task builder
        TaskResultBuilder taskResultBuilder = TaskResultBuilder.newBuilder(taskContext);

        // get build logger
        BuildLogger buildLogger = taskContext.getBuildLogger();

        // get configuration variables
        ConfigurationMap configurationMap = taskContext.getConfigurationMap();
        String version = configurationMap.get(DownloadTaskConfigurator.VERSION_OPTION);
        String workingSubdirectory = configurationMap.get(DownloadTaskConfigurator.WORKING_SUBDIRECTORY_OPTION);

        try {
            // if version is not provided, we resolve the latest stable version
            // by reading out 'stable.txt' from the release storage
            if (Strings.isNullOrEmpty(version)) {
                version = downloadService.readAsString(STABLE_VERSION_URL);
            }

            // log resolved version
            buildLogger.addBuildLogEntry(String.format("Resolved version: %s", version));

            String platform = getPlatform();

            // log resolved platform
            buildLogger.addBuildLogEntry(String.format("Resolved platform: %s", platform));

            final String architecture = getArchitecture();

            // log resolved architecture
            buildLogger.addBuildLogEntry(String.format("Resolved architecture: %s", architecture));

            String executable = "kubectl";

            // Windows binaries carry .exe, and that name is used both in the URL and for the local
            // file.
            if (SystemUtils.IS_OS_WINDOWS) {
                executable = "kubectl.exe";
            }

            // log resolved executable
            buildLogger.addBuildLogEntry(String.format("Resolved executable: %s", executable));

            String downloadUrl = String.format(
                    KUBECTL_URL,
                    version,
                    platform,
                    architecture,
                    executable);

            String workingPath = getWorkingPath(taskContext, workingSubdirectory);
            // The binary is saved directly in the working path under the same name the URL ends
            // with.
            String downloadPath = Paths.get(workingPath, executable).toAbsolutePath().toString();

            download(downloadService, downloadUrl, downloadPath, buildLogger);
            // Marking runs only after a successful download, because download failures throw
            // before this line.
            markFileExecutable(downloadPath, buildLogger);
        } catch (ValidationException ex) {
            buildLogger.addErrorLogEntry(ex.getMessage());
            return taskResultBuilder.failed().build();
        }

        return taskResultBuilder.success().build();
    }

    /**
     * Each OS flag is checked in turn, and the last match wins. Solaris, OpenBSD and FreeBSD get
     * their own platform names here, and an unmatched OS throws a ValidationException.
     */
    private String getPlatform() throws ValidationException {
        String platform = null;

        if (SystemUtils.IS_OS_WINDOWS) {
            platform = "windows";
        }

        if (SystemUtils.IS_OS_MAC_OSX) {
            platform = "darwin";
        }

        if (SystemUtils.IS_OS_LINUX) {
            platform = "linux";
        }

        if (SystemUtils.IS_OS_SOLARIS) {
            platform = "solaris";
        }

        if (SystemUtils.IS_OS_OPEN_BSD) {
            platform = "openbsd";
        }

        if (SystemUtils.IS_OS_FREE_BSD) {
            platform = "freebsd";
        }

        if (platform == null) {
            throw new ValidationException("Unknown operating system");
        }

        return platform;
    }
}

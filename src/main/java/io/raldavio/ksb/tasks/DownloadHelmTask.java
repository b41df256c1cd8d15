/*
 * Downloads a Helm release archive for the running OS and architecture, unpacks it into a
 * temporary directory and copies the single executable into the working path. The version comes
 * from configuration or, when that is empty, from the redirect target of the latest-release page.
 * Downloading, extraction, copying, marking the file executable and creating the temp directory
 * are inherited from the base class; this class builds the names and URLs. A ValidationException
 * becomes a failed result with its message logged.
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

import java.net.URI;
import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("downloadHelmTask")
public class DownloadHelmTask
        extends BaseDownloadTask {
    /**
     * Page whose Location header names the newest release; only the last path segment of that
     * header is used as the version.
     */
    public static final String LATEST_VERSION_URL =
            "https://github.com/helm/helm/releases/latest";
    /**
     * Filled with version, platform, architecture and compression; for example version V on Linux
     * with architecture A gives helm-V-linux-A.tar.gz.
     */
    public static final String HELM_ARCHIVE =
            "helm-%s-%s-%s.%s";
    /**
     * The archive name built from HELM_ARCHIVE is appended to this download host.
     */
    public static final String HELM_URL =
            "https://get.helm.sh/%s";

    private final DownloadService downloadService;

    @Autowired
    public DownloadHelmTask(DownloadService downloadService) {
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
            // if version is not provided, we resolve the latest version
            // by following the 'Location' field on the HTTP response headers
            if (Strings.isNullOrEmpty(version)) {
                String releaseUrl = downloadService.getLocationHeader(LATEST_VERSION_URL);
                version = parseReleaseForVersion(releaseUrl);
            }

            // log resolved version
            buildLogger.addBuildLogEntry(String.format("Resolved version: %s", version));

            String platform = getPlatform();

            // log resolved platform
            buildLogger.addBuildLogEntry(String.format("Resolved platform: %s", platform));

            final String architecture = getArchitecture();

            // log resolved architecture
            buildLogger.addBuildLogEntry(String.format("Resolved architecture: %s", architecture));

            String executable = "helm";

            // Windows gets helm.exe in a zip archive; every other platform gets helm in a tar.gz.
            if (SystemUtils.IS_OS_WINDOWS) {
                executable = "helm.exe";
            }

            buildLogger.addBuildLogEntry(String.format("Resolved executable: %s", executable));

            String compression = "tar.gz";

            if (SystemUtils.IS_OS_WINDOWS) {
                compression = "zip";
            }

            String archive = String.format(
                    HELM_ARCHIVE,
                    version,
                    platform,
                    architecture,
                    compression);
            String downloadUrl = String.format(HELM_URL, archive);

            String workingPath = getWorkingPath(taskContext, workingSubdirectory);
            String downloadPath = Paths.get(workingPath, archive).toAbsolutePath().toString();

            download(downloadService, downloadUrl, downloadPath, buildLogger);

            // The temp directory is created inside the working path, so it sits next to the
            // downloaded archive and the final executable.
            String tmpDir = createTmpDir(workingPath);
            try {
                extractArchive(downloadPath, tmpDir);

                // log archive extraction
                buildLogger.addBuildLogEntry(String.format("Extracted archive %s", archive));

                // The executable sits in a folder named platform-architecture inside the archive,
                // so on Linux with architecture A the source is tmpDir/linux-A/helm.
                String archiveFolder = String.format("%s-%s", platform, architecture);
                String archiveExecutablePath = Paths.get(tmpDir, archiveFolder, executable).toAbsolutePath().toString();
                String executablePath = Paths.get(workingPath, executable).toAbsolutePath().toString();

                copyFile(archiveExecutablePath, executablePath);
                // Marking happens on the copy in the working path, which is the only file left
                // after cleanup.
                markFileExecutable(executablePath, buildLogger);
            } finally {
                // the archive and the temp directory are removed whether or not the steps above failed
                deleteFile(tmpDir, buildLogger);
                deleteFile(downloadPath, buildLogger);
            }
        } catch (ValidationException ex) {
            buildLogger.addErrorLogEntry(ex.getMessage());
            return taskResultBuilder.failed().build();
        }

        return taskResultBuilder.success().build();
    }

    /**
     * Takes the text after the last slash of the redirect URL's path; for example, a path ending
     * /releases/tag/vX.Y.Z yields vX.Y.Z. A path ending in a slash yields an empty string.
     */
    private String parseReleaseForVersion(String url) throws ValidationException {
        URI uri = downloadService.toUri(url);

        String path = uri.getPath();

        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The checks run in order, and a later match overwrites an earlier one. Solaris and the BSDs
     * map to the linux build, and an unmatched OS throws.
     */
    private String getPlatform() throws ValidationException {
        String platform = null;

        if (SystemUtils.IS_OS_WINDOWS) {
            platform = "windows";
        }

        if (SystemUtils.IS_OS_MAC_OSX) {
            platform = "darwin";
        }

        if (SystemUtils.IS_OS_LINUX ||
                SystemUtils.IS_OS_SOLARIS ||
                SystemUtils.IS_OS_OPEN_BSD ||
                SystemUtils.IS_OS_FREE_BSD) {
            platform = "linux";
        }

        if (platform == null) {
            throw new ValidationException("Unknown operating system");
        }

        return platform;
    }
}

/*
 * Shared helpers for tasks that fetch a tool or archive into a build's working area: resolve and
 * check a working directory under the task root, download a URL while logging progress to the
 * build log, then copy, unpack, mark executable or delete the results. Failures that should stop
 * the task surface as ValidationException, while permission and deletion problems are only logged
 * as warnings. Extraction picks a tar.gz or zip stream chain by file suffix, and both chains feed
 * one entry loop that refuses entries resolving outside the target directory.
 */
package io.raldavio.ksb.tasks.base;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.google.common.base.Strings;

import io.raldavio.ksb.services.DownloadService;
import io.raldavio.ksb.utils.exceptions.ValidationException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.UUID;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;

public abstract class BaseDownloadTask extends BaseTask {
    public static final String DIR_CREATE_ERR = "Failed to create directory ";

    /**
     * Formats progress with at most two decimals and no trailing zeros, e.g. 33.3333 -> "33.33"
     * and 50.0 -> "50". DecimalFormat is not thread-safe, so each thread has its own.
     */
    protected static ThreadLocal<DecimalFormat> progressFormat = ThreadLocal.withInitial(() -> new DecimalFormat("#.##"));

    /**
     * Returns the canonical task root, or that root joined with the subdirectory and normalized,
     * which must already exist as a directory; a null or empty subdirectory means the root itself.
     * For example, root /agent/build and subdirectory out/./bin give /agent/build/out/bin.
     */
    protected String getWorkingPath(CommonTaskContext taskContext, String workingSubdirectory) throws ValidationException {
        File rootDirectory = taskContext.getRootDirectory();

        String rootPath;
        try {
            // The canonical form resolves symlinks and relative parts; an IOException here is
            // rethrown as ValidationException, so callers handle one exception type.
            rootPath = rootDirectory.getCanonicalPath();
        } catch (IOException ex) {
            throw new ValidationException(ex.getMessage(), ex);
        }

        String workingPath = rootPath;
        if (!Strings.isNullOrEmpty(workingSubdirectory)) {
            Path workingDirectory = Paths.get(rootPath, workingSubdirectory).normalize();
            if (!Files.isDirectory(workingDirectory)) {
                throw new ValidationException(String.format("%s is not a directory", workingDirectory.toString()));
            }

            workingPath = workingDirectory.toString();
        }

        return workingPath;
    }

    protected void download(DownloadService downloadService, String downloadUrl, String downloadPath, BuildLogger buildLogger) throws ValidationException {
        buildLogger.addBuildLogEntry(String.format("Downloading from: %s", downloadUrl));
        buildLogger.addBuildLogEntry(String.format("Downloading to: %s", downloadPath));

        // Called by the download service with the bytes received so far and the total; e.g. 512 of
        // 1536 gives 33.333..., logged as "Progress: 33.33%".
        DownloadService.ProgressCallback callback = (position, total) -> {
            double pct = (double) position / total * 100;
            buildLogger.addBuildLogEntry(String.format("Progress: %s%%", progressFormat.get().format(pct)));
        };

        long byteCount = downloadService.downloadFile(downloadUrl, downloadPath, callback);
        // A zero byte count is treated as a failed download even when the service itself raised no
        // error.
        if (byteCount == 0) {
            throw new ValidationException("Download failed, 0 bytes received");
        }

        buildLogger.addBuildLogEntry(String.format("Download success, %s bytes received", byteCount));
    }

    protected void markFileExecutable(String path, BuildLogger logger) {
        File file = new File(path);

        // setExecutable(true) sets only the owner's execute bit; a false result is logged as a
        // warning and never fails the task.
        boolean success = file.setExecutable(true);
        if (success) {
            logger.addBuildLogEntry(String.format("Marked file executable"));
        } else {
            logger.addBuildLogEntry(String.format("[WARNING] could not mark file executable, ignoring"));
        }
    }

    /**
     * Maps the JVM's os.arch value to "amd64" or "386"; any other value, such as aarch64, throws.
     */
    protected String getArchitecture() throws ValidationException {
        String osArch = SystemUtils.OS_ARCH;

        String architecture = null;
        if (osArch.equals("x86_64") || osArch.equals("amd64")) {
            architecture = "amd64";
        }

        if (osArch.equals("x86") || osArch.equals("i386") || osArch.equals("i486") || osArch.equals("i586") || osArch.equals("i686")) {
            architecture = "386";
        }

        if (architecture == null) {
            throw new ValidationException("Unknown system architecture");
        }

        return architecture;
    }

    protected void copyFile(String from, String to) throws ValidationException {
        File fromFile = new File(from);
        Path fromFilePath = fromFile.toPath();

        // The source must exist and be a regular file, so directories are rejected before copying;
        // IO errors from the copy are wrapped as ValidationException.
        if (!Files.exists(fromFilePath) || !Files.isRegularFile(fromFilePath)) {
            throw new ValidationException("%s is not a valid path", fromFilePath);
        }

        File toFile = new File(to);

        try {
            FileUtils.copyFile(fromFile, toFile);
        } catch (IOException ex) {
            throw new ValidationException(ex);
        }
    }

    protected void deleteFile(String path, BuildLogger logger) {
        File file = new File(path);

        // deleteQuietly never throws; a failed delete, or a path that does not exist, returns
        // false and is only logged.
        boolean success = FileUtils.deleteQuietly(file);
        if (success) {
            logger.addBuildLogEntry(String.format("Deleted file %s", path));
        } else {
            logger.addBuildLogEntry(String.format("[WARNING] could not delete file %s, ignoring", path));
        }
    }

    protected String createTmpDir(String workingDirectory) throws ValidationException {
        // A random UUID name makes a clash with an existing directory unlikely; mkdirs returns
        // false when the directory already exists or cannot be made, and both cases throw.
        String tmpDirName = UUID.randomUUID().toString();
        Path path = Paths.get(workingDirectory, tmpDirName);

        File file = path.toFile();
        if (!file.mkdirs()) {
            throw new ValidationException(DIR_CREATE_ERR + file.toString());
        }

        return path.toAbsolutePath().toString();
    }

    protected void extractArchive(String archivePath, String workingPath) throws ValidationException {
        // The format is chosen only by how the path ends, with tar.gz checked first; any other
        // ending throws.
        if (archivePath.endsWith("tar.gz")) {
            extractTarArchive(archivePath, workingPath);
            return;
        }

        if (archivePath.endsWith("zip")) {
            extractZipArchive(archivePath, workingPath);
            return;
        }

        throw new ValidationException("Unsupported archive format");
    }

    private void extractTarArchive(String archivePath, String workingPath) throws ValidationException {
        // The resources close in reverse order of opening, tar stream first and file stream last;
        // the gzip layer decompresses before the tar reader splits the data into entries.
        try (
                InputStream fi = Files.newInputStream(Paths.get(archivePath));
                InputStream bi = new BufferedInputStream(fi);
                InputStream gzi = new GzipCompressorInputStream(bi);
                ArchiveInputStream ais = new TarArchiveInputStream(gzi);
        ) {
            innerExtract(ais, workingPath);
        } catch (IOException ex) {
            throw new ValidationException(ex);
        }
    }

    private void extractZipArchive(String archivePath, String workingPath) throws ValidationException {
        try (
                InputStream fi = Files.newInputStream(Paths.get(archivePath));
                InputStream bi = new BufferedInputStream(fi);
                ArchiveInputStream ais = new ZipArchiveInputStream(bi);
        ) {
            innerExtract(ais, workingPath);
        } catch (IOException ex) {
            throw new ValidationException(ex);
        }
    }

    /**
     * Reads entries in order and writes each one under workingPath, creating parent directories as
     * needed and truncating existing files; it stops quietly at the first entry whose data the
     * stream cannot read, leaving later entries unextracted.
     */
    private void innerExtract(ArchiveInputStream archive, String workingPath) throws IOException {
        Path rootPath = Paths.get(workingPath).toAbsolutePath().normalize();
        ArchiveEntry entry;
        while ((entry = archive.getNextEntry()) != null) {
            if (!archive.canReadEntryData(entry)) {
                break;
            }

            // Entry names are resolved against workingPath; e.g. with target /w/tmp, an entry
            // ../evil.sh normalizes to /w/evil.sh and fails the check below. Path.startsWith
            // compares whole name elements, so /w/tmp2 does not count as inside /w/tmp.
            String name = Paths.get(workingPath, entry.getName()).toAbsolutePath().toString();

            // Reject entries that would be written outside the target directory
            if (!Paths.get(name).normalize().startsWith(rootPath)) {
                throw new IOException("Archive entry outside of target directory: " + entry.getName());
            }

            File f = new File(name);

            if (entry.isDirectory()) {
                if (!f.isDirectory() && !f.mkdirs()) {
                    throw new IOException(DIR_CREATE_ERR + f);
                }
            } else {
                File parent = f.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException(DIR_CREATE_ERR + parent);
                }

                try (OutputStream os = Files.newOutputStream(f.toPath())) {
                    // IOUtils.copy reads the archive stream only up to the end of the current
                    // entry, so the loop can go on to the next entry.
                    IOUtils.copy(archive, os);
                }
            }
        }
    }
}

package io.confluent.gateway.common.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.sun.security.auth.module.UnixSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for file operations.
 */
public class FileUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtil.class);
    /**
     * This directory is resolved under java.io.tmpdir. Every caller in this JVM, and any other
     * process using the same name, shares it.
     */
    private static final String GATEWAY_TEMP_DIR = ".gateway-secure-temp";
    private static final String POSIX_FILE_PERMISSIONS = "rw-------";
    private static final String POSIX_DIR_PERMISSIONS = "rwx------";

    private FileUtil() {
    }

    public static boolean isFileReadable(String filePath) {
        // A null or empty path yields false instead of throwing.
        if (StringUtils.isEmpty(filePath)) {
            return false;
        }

        Path file = Paths.get(filePath);
        if (!Files.exists(file)) {
            return false;
        }

        // A directory counts as unreadable here even when the OS would allow listing it.
        if (Files.isDirectory(file)) {
            return false;
        }

        return Files.isReadable(file);
    }

    public static void writeToFile(String filePath, String content) {
        // Empty content is rejected too, so this method can never produce an empty file.
        if (StringUtils.isEmpty(filePath) || StringUtils.isEmpty(content)) {
            throw new IllegalArgumentException("File path and content must not be empty");
        }

        Path file = Paths.get(filePath);
        try {
            // A bare file name has no parent. Directory creation is then skipped and the file
            // lands in the working directory.
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            // The default open options create or truncate, so existing content is fully replaced.
            Files.writeString(file, content);
        } catch (Exception e) {
            throw new RuntimeException("Failed to write to file: " + filePath, e);
        }
    }

    public static void writeYamlFile(String filePath, Map<String, Object> yaml)  {
        if (yaml == null) {
            throw new IllegalArgumentException("YAML cannot be null");
        }

        // The output has no leading "---" marker, and array items are indented with their "- "
        // indicator.
        final YAMLFactory yamlFactory = new YAMLFactory()
                .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
                .disable(YAMLGenerator.Feature.USE_NATIVE_TYPE_ID)
                .enable(YAMLGenerator.Feature.INDENT_ARRAYS_WITH_INDICATOR);
        final ObjectMapper mapper = new ObjectMapper(yamlFactory)
                .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);

        final String yamlString;
        try {
            yamlString = mapper.writeValueAsString(yaml);
        } catch (Exception e) {
            throw new RuntimeException("Failed to write configuration to file: " + filePath, e);
        }

        Path path = Path.of(filePath);
        // The parent directory must already exist at this point, because createFile throws if it
        // is missing. An existing file is left for writeToFile to overwrite.
        if (!Files.exists(path)) {
            try {
                Files.createFile(path);
            } catch (IOException e) {
                throw new RuntimeException("Failed to create configuration file: " + filePath, e);
            }
        }
        FileUtil.writeToFile(path.toString(), yamlString);
    }

    /**
     * Creates a secure temporary file with restrictive permissions in a protected directory.
     * The file will have owner-only read/write permissions (POSIX) or equivalent secure permissions
     * on Windows (owner-only access via {@link java.io.File} permission methods).
     *
     * <p>On Unix/Linux: file permissions will be {@code rw-------} (0600)
     * <p>On Windows: file permissions will be set via {@link java.io.File} methods, restricting
     * access to read/write/execute for owner only, denying access for all others
     *
     * @param prefix the prefix string to be used in generating the file's name
     * @param suffix the suffix string to be used in generating the file's name; may be {@code null}, in which case ".tmp" is used
     * @return the path to the secure temporary file
     * @throws IOException if an I/O error occurs or the temporary directory could not be created
     */
    public static Path createSecureTempFile(String prefix, String suffix) throws IOException {
        return createSecureTempFile(prefix, suffix, false);
    }

    /**
     * Creates a secure temporary file with restrictive permissions in a protected directory.
     * The file will have owner-only read/write permissions (POSIX) or equivalent secure permissions
     * on Windows (owner-only access via {@link java.io.File} permission methods).
     *
     * <p>On Unix/Linux: file permissions will be {@code rw-------} (0600)
     * <p>On Windows: file permissions will be set via {@link java.io.File} methods, restricting
     * access to read/write/execute for owner only, denying access for all others
     *
     * @param prefix the prefix string to be used in generating the file's name
     * @param suffix the suffix string to be used in generating the file's name; may be {@code null}, in which case ".tmp" is used
     * @param deleteOnExit whether to automatically delete the file when the JVM exits
     * @return the path to the secure temporary file
     * @throws IOException if an I/O error occurs or the temporary directory could not be created
     */
    public static Path createSecureTempFile(String prefix, String suffix, boolean deleteOnExit) throws IOException {
        Path tempFile;
        // The shared directory is registered for deletion before the file. Deletion on exit runs
        // in reverse registration order, so the file goes first and the directory can then be
        // removed while empty.
        Path secureDir = getOrCreateSecureTempDirectory(deleteOnExit);


        // Every non-Unix OS, not just Windows, takes the java.io.File permission path.
        if (SystemUtils.IS_OS_UNIX) {
            tempFile = createUnixSecureTempFile(secureDir, prefix, suffix);
        } else {
            tempFile = createWindowsSecureTempFile(secureDir, prefix, suffix);
        }

        if (deleteOnExit) {
            tempFile.toFile().deleteOnExit();
            LOGGER.debug("Scheduled temp file for deletion on exit: {}", tempFile);
        }

        return tempFile;
    }

    /**
     * Creates a secure temporary directory with restrictive permissions.
     * The directory will have owner-only read/write/execute permissions (POSIX) or equivalent
     * secure permissions on Windows (owner-only access via {@link java.io.File} permission methods).
     *
     * <p>On Unix/Linux: directory permissions will be {@code rwx------} (0700)
     * <p>On Windows: directory permissions will be set via {@link java.io.File} methods, restricting
     * access to owner only
     *
     * @param prefix the prefix string to be used in generating the directory's name
     * @return the path to the secure temporary directory
     * @throws IOException if an I/O error occurs
     */
    public static Path createSecureTempDirectory(String prefix) throws IOException {
        return createSecureTempDirectory(prefix, false);
    }

    /**
     * Creates a secure temporary directory with restrictive permissions.
     * The directory will have owner-only read/write/execute permissions (POSIX) or equivalent
     * secure permissions on Windows (owner-only access via {@link java.io.File} permission methods).
     *
     * <p>On Unix/Linux: directory permissions will be {@code rwx------} (0700)
     * <p>On Windows: directory permissions will be set via {@link java.io.File} methods, restricting
     * access to owner only
     *
     * @param prefix the prefix string to be used in generating the directory's name
     * @param deleteOnExit whether to automatically delete the directory when the JVM exits
     * @return the path to the secure temporary directory
     * @throws IOException if an I/O error occurs
     */
    public static Path createSecureTempDirectory(String prefix, boolean deleteOnExit) throws IOException {
        Path tempDir;
        // The shared parent is never registered for deletion from this method, whatever
        // deleteOnExit says.
        Path parentSecureDir = getOrCreateSecureTempDirectory();

        if (SystemUtils.IS_OS_UNIX) {
            tempDir = createUnixSecureTempDirectory(parentSecureDir, prefix);
        } else {
            tempDir = createWindowsSecureTempDirectory(parentSecureDir, prefix);
        }

        if (deleteOnExit) {
            // A directory scheduled this way is removed at exit only if it is empty by then.
            tempDir.toFile().deleteOnExit();
            LOGGER.debug("Scheduled temp directory for deletion on exit: {}", tempDir);
        }
        return tempDir;
    }

    private static Path createUnixSecureTempDirectory(Path parentDir, String prefix) throws IOException {
        FileAttribute<Set<PosixFilePermission>> attr = PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString(POSIX_DIR_PERMISSIONS));
        // Permissions are applied at creation, so the directory never exists with wider access.
        Path tempDir = Files.createTempDirectory(parentDir, prefix, attr);
        LOGGER.debug("Created secure temp directory (unix): {}", tempDir);
        return tempDir;
    }

    private static Path createWindowsSecureTempDirectory(Path parentDir, String prefix) throws IOException {
        // Create directory first, then set secure permissions
        Path tempDir = Files.createTempDirectory(parentDir, prefix);
        File dir = tempDir.toFile();

        // On failure the directory is removed and an exception is thrown, so callers never receive
        // one with looser permissions.
        boolean permissionsSet = setWindowsOwnerOnlyPermissions(dir);
        if (!permissionsSet) {
            Files.deleteIfExists(tempDir);
            throw new IOException("Failed to set secure permissions on temp directory. Directory deleted for security.");
        }

        LOGGER.debug("Created secure temp directory (windows): {}", tempDir);
        return tempDir;
    }

    private static Path createUnixSecureTempFile(Path secureDir, String prefix, String suffix) throws IOException {
        FileAttribute<Set<PosixFilePermission>> attr = PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString(POSIX_FILE_PERMISSIONS));

        // A null suffix gives ".tmp". The 0600 mode is applied as the file is created.
        Path tempPath = Files.createTempFile(secureDir, prefix, suffix, attr);
        LOGGER.debug("Created secure temp file (unix): {}", tempPath);
        return tempPath;
    }

    private static Path createWindowsSecureTempFile(Path secureDir, String prefix, String suffix) throws IOException {
        Path tempPath = Files.createTempFile(secureDir, prefix, suffix);
        File file = tempPath.toFile();

        boolean permissionsSet = setWindowsOwnerOnlyPermissions(file);
        if (!permissionsSet) {
            Files.deleteIfExists(tempPath);
            throw new IOException("Failed to set secure permissions on temp file. File deleted for security.");
        }

        LOGGER.debug("Created secure temp file (windows): {}", tempPath);
        return tempPath;
    }

    /**
     * Gets or creates the secure temporary directory with restrictive permissions.
     * This directory is used to store all secure temporary files.
     *
     * @return the path to the secure temporary directory
     * @throws IOException if an I/O error occurs
     */
    private static synchronized Path getOrCreateSecureTempDirectory() throws IOException {
        return getOrCreateSecureTempDirectory(false);
    }

    /**
     * Synchronization only serializes the check-then-create within this JVM. Another process may
     * create the directory in between, which createDirectories tolerates.
     */
    private static synchronized Path getOrCreateSecureTempDirectory(boolean deleteOnExit) throws IOException {
        Path secureDir = Paths.get(System.getProperty("java.io.tmpdir"), GATEWAY_TEMP_DIR);
        boolean directoryCreated = false;


        // An existing directory is reused only when it is this user's own, with owner-only access.
        if (!Files.exists(secureDir, LinkOption.NOFOLLOW_LINKS)) {
            if (SystemUtils.IS_OS_UNIX) {
                createUnixSecureDirectory(secureDir);
            } else {
                createWindowsSecureDirectory(secureDir);
            }
            directoryCreated = true;
            LOGGER.info("Created secure temp directory: {}", secureDir.toAbsolutePath());
        } else if (SystemUtils.IS_OS_UNIX
                && (!Files.isDirectory(secureDir, LinkOption.NOFOLLOW_LINKS)
                || (Integer) Files.getAttribute(secureDir, "unix:uid", LinkOption.NOFOLLOW_LINKS) != new UnixSystem().getUid()
                || !Files.getPosixFilePermissions(secureDir, LinkOption.NOFOLLOW_LINKS)
                        .equals(PosixFilePermissions.fromString(POSIX_DIR_PERMISSIONS)))) {
            throw new IOException("Secure temp directory " + secureDir + " is not owned by this user with owner-only permissions");
        }

        // Only register for deletion if we actually created the directory and deleteOnExit is true
        if (deleteOnExit && directoryCreated) {
            secureDir.toFile().deleteOnExit();
            LOGGER.debug("Scheduled temp directory for deletion on exit: {}", secureDir);
        }

        return secureDir;
    }

    private static void createUnixSecureDirectory(Path secureDir) throws IOException {
        FileAttribute<Set<PosixFilePermission>> attr = PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString(POSIX_DIR_PERMISSIONS));
        Files.createDirectories(secureDir, attr);
    }

    private static void createWindowsSecureDirectory(Path secureDir) throws IOException {
        Files.createDirectories(secureDir);
        File dir = secureDir.toFile();

        boolean permissionsSet = setWindowsOwnerOnlyPermissions(dir);
        if (!permissionsSet) {
            // The directory was just created and is still empty, so it can be deleted here.
            Files.deleteIfExists(secureDir);
            throw new IOException("Failed to set secure permissions on temp directory. Directory deleted for security.");
        }
    }

    /**
     * Sets file permissions on Windows to restrict access to owner only.
     * This is comparable to POSIX 0600 for files and 0700 for directories.
     *
     * @param file the file or directory to secure
     * @return true if permissions were set successfully, false otherwise
     */
    private static boolean setWindowsOwnerOnlyPermissions(File file) {
        // The order matters. First read, write and execute are revoked for everyone, then granted
        // back to the owner only. Granting before revoking would clear the owner's bits as well.
        // Windows cannot take away read or execute, so those two revokes return false there and
        // are not counted. The &= operator is not short-circuit, so every call still runs after a failure.
        file.setReadable(false, false);
        boolean success = file.setWritable(false, false);
        file.setExecutable(false, false);
        success &= file.setReadable(true, true);
        success &= file.setWritable(true, true);
        success &= file.setExecutable(true, true);

        if (!success) {
            LOGGER.error("Failed to set owner-only permissions on: {}", file.getAbsolutePath());
        }

        return success;
    }
}

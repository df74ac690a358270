package io.confluent.gateway.common.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file watcher implementation using polling that monitors a specific file for changes.
 * When the file is modified, it invokes the provided callback with the new content.
 * <p>
 * This implementation uses simple polling (every 500ms) to check if the file has changed.
 * It only checks file metadata (modification time) and only reads the file content when
 * a change is detected.
 */
public class FileWatcher implements AutoCloseable {

  private static final Logger LOGGER = LoggerFactory.getLogger(FileWatcher.class);
  private static final long POLL_INTERVAL_MILLIS = 500;

  @Getter
  private final Path watchedFile;
  private final Consumer<String> onFileChange;
  private final AtomicReference<String> lastKnownContent = new AtomicReference<>();
  private final AtomicBoolean isRunning = new AtomicBoolean(false);
  private final ExecutorService executorService;
  private final AtomicReference<Future<?>> watchTask = new AtomicReference<>();
  private final AtomicLong lastModifiedTime = new AtomicLong(0);

  /**
   * Creates a new FileWatcher for the specified file.
   *
   * @param watchedFile  The path to the file to monitor
   * @param onFileChange Callback function invoked with new content when file changes
   * @throws IOException if the parent directory of the file doesn't exist
   */
  public FileWatcher(Path watchedFile, Consumer<String> onFileChange) throws IOException {
    this.watchedFile = watchedFile;
    this.onFileChange = onFileChange;

    // Verify the parent directory exists
    Path parentDir = watchedFile.getParent();
    // getParent() is null for a bare file name, so the check is skipped. The file itself need not
    // exist yet.
    if (parentDir != null && !Files.isDirectory(parentDir)) {
      throw new IOException("Parent directory does not exist for: " + watchedFile);
    }

    // Create a single-thread executor for the polling loop
    this.executorService = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "file-watcher-" + watchedFile.getFileName());
      // Daemon thread, so a watcher that is never closed does not keep the JVM alive.
      t.setDaemon(true);
      return t;
    });

    // Read initial content
    lastKnownContent.set(readFileContent());

    // Record initial file metadata for change detection
    initializeFileMetadata();

    LOGGER.info("Created file watcher for: {}", watchedFile);
  }

  /**
   * Creates a new FileWatcher with a simple Runnable callback (no parameters).
   * The last known content is still maintained and can be accessed via {@link #getLastKnownContent()}.
   *
   * @param watchedFile The path to the file to monitor
   * @param onChange    Callback invoked when the file changes
   * @throws IOException if the parent directory of the file doesn't exist
   */
  public FileWatcher(Path watchedFile, Runnable onChange) throws IOException {
    this(watchedFile, content -> onChange.run());
  }

  /**
   * Starts the file watcher polling loop in a background thread.
   */
  public void start() {
    // The compare-and-set makes start idempotent, so at most one poll task runs. After close the
    // executor is shut down, and submit then throws RejectedExecutionException.
    if (isRunning.compareAndSet(false, true)) {
      watchTask.set(executorService.submit(this::pollForChanges));
      LOGGER.info("Started file watcher for: {}", watchedFile);
    }
  }

  /**
   * Stops the file watcher polling loop.
   */
  public void stop() {
    if (isRunning.compareAndSet(true, false)) {
      // Cancel the polling task
      Future<?> task = watchTask.get();
      if (task != null && !task.isDone()) {
        // Interrupting the thread wakes it from its sleep, so the loop ends promptly instead of
        // after up to 500 ms.
        task.cancel(true);
      }

      LOGGER.info("Stopped file watcher for: {}", watchedFile);
    }
  }

  /**
   * The main polling loop that periodically checks for file changes.
   */
  private void pollForChanges() {
    LOGGER.debug("Starting file poll loop for: {}", watchedFile);

    while (isRunning.get() && !Thread.currentThread().isInterrupted()) {
      try {
        // The sleep comes first, so the first check is 500 ms after start. Earlier edits are still
        // caught against the baseline the constructor recorded.
        TimeUnit.MILLISECONDS.sleep(POLL_INTERVAL_MILLIS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag that sleep cleared, then leaves the loop.
        Thread.currentThread().interrupt();
        break;
      }

      // Check if the target file has been modified
      handleFileChange();
    }

    LOGGER.debug("File poll loop ended for: {}", watchedFile);
  }

  /**
   * Handles a file change event by reading new content and invoking the callback.
   */
  private void handleFileChange() {
    try {
      // Only the modification time is compared. A rewrite within the same millisecond is missed,
      // and a touch with identical content still fires the callback.
      if (hasFileChanged()) {
        String newContent = readFileContent();
        // On a failed read the previous content is kept. The timestamp is already updated, so no
        // retry happens until the next change. A deleted file ends up here once.
        if (newContent != null) {
          LOGGER.info("Detected content change in file: {}", watchedFile);
          lastKnownContent.set(newContent);

          // Invoke the callback with new content
          try {
            // The callback runs on the poll thread, so a slow callback delays the next check. Its
            // exceptions are logged so polling continues.
            onFileChange.accept(newContent);
          } catch (Exception e) {
            LOGGER.error("Error in file change callback for: {}", watchedFile, e);
          }
        } else {
          LOGGER.warn("File changed but content could not be read for: {}", watchedFile);
        }
      }
    } catch (Exception e) {
      LOGGER.error("Error handling file change for: {}", watchedFile, e);
    }
  }

  /**
   * Reads the content of the watched file.
   *
   * @return The file content as a string, or null if reading fails
   */
  private String readFileContent() {
    try {
      return Files.readString(watchedFile);
    } catch (IOException e) {
      LOGGER.error("Failed to read file: {}", watchedFile, e);
      return null;
    }
  }

  /**
   * Initializes the file metadata for change detection.
   * Records the initial last modified time (if file exists).
   */
  private void initializeFileMetadata() {
    try {
      if (Files.exists(watchedFile)) {
        // If the file is absent now, the time stays 0, so its later creation is reported as a
        // change.
        lastModifiedTime.set(Files.getLastModifiedTime(watchedFile).toMillis());
      }
    } catch (IOException e) {
      LOGGER.warn("Failed to initialize file metadata for: {}", watchedFile, e);
      lastModifiedTime.set(0);
    }
  }

  /**
   * Checks if the watched file has been modified since the last check.
   *
   * @return true if the file has been modified, false otherwise
   */
  private boolean hasFileChanged() {
    try {
      if (!Files.exists(watchedFile)) {
        // If file doesn't exist, we consider it changed if we previously recorded a modification time
        return lastModifiedTime.getAndSet(0) != 0;
      }

      long currentModTime = Files.getLastModifiedTime(watchedFile).toMillis();
      // Any difference counts, including a timestamp that moved backwards.
      boolean changed = currentModTime != lastModifiedTime.get();

      if (changed) {
        lastModifiedTime.set(currentModTime);
      }

      return changed;
    } catch (IOException e) {
      LOGGER.warn("Failed to check file metadata for: {}", watchedFile, e);
      // This repeats on every failing poll, so the file is re-read and the callback may fire every
      // 500 ms.
      return true; // Assume changed if we can't check
    }
  }

  /**
   * Returns the last known content of the watched file.
   *
   * @return The last read file content, or null if not available
   */
  public String getLastKnownContent() {
    return lastKnownContent.get();
  }

  /**
   * Checks if the file watcher is currently running.
   *
   * @return true if the watcher is running, false otherwise
   */
  public boolean isRunning() {
    return isRunning.get();
  }

  @Override
  public void close() {
    // Stop first so the loop sees isRunning false and is interrupted. Shutdown then normally
    // completes well within the 5 s wait.
    stop();

    if (executorService != null) {
      executorService.shutdown();
      try {
        if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
          executorService.shutdownNow();
        }
      } catch (InterruptedException e) {
        executorService.shutdownNow();
        Thread.currentThread().interrupt();
      }
    }

    LOGGER.info("Closed file watcher for: {}", watchedFile);
  }
}

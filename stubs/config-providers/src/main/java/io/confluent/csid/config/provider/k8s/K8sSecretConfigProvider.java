// Stand-in for the Kubernetes secret config provider: reads a mounted secret from the file system.
package io.confluent.csid.config.provider.k8s;

import io.confluent.csid.config.provider.common.AbstractConfigProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A secret is a folder as Kubernetes mounts it: each regular file is a key, named by the file and
 * holding its content as the value. Hidden entries (the mount's "..data" links) are skipped.
 * Read-only.
 */
public class K8sSecretConfigProvider extends AbstractConfigProvider<Path> {

    public K8sSecretConfigProvider() {
        super(null);
    }

    @Override
    public void configure(Map<String, ?> configs) {
        // Nothing to set up: the secret's folder comes with each get.
    }

    @Override
    protected Path read(String path) {
        Path folder = Path.of(path);
        return Files.isDirectory(folder) ? folder : null;
    }

    @Override
    protected Map<String, String> fields(String path, Path folder) {
        Map<String, String> data = new HashMap<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String key = file.getFileName().toString();
                if (!key.startsWith(".") && Files.isRegularFile(file)) {
                    data.put(key, Files.readString(file, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read secret folder " + folder, e);
        }
        return data;
    }

    @Override
    protected Path toSecret(String value) {
        throw new UnsupportedOperationException("Kubernetes secrets are read-only");
    }
}

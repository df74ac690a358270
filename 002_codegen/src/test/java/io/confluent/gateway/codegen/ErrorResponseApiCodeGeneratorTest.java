/*
 * Runs the error-creator code generator into a temporary file and compares the ApiKeys named in
 * its errorCreators.put calls, in file order, with those in the checked-in SimpleApiErrorCreators.
 * It also expects main to throw IllegalStateException when the output path is a directory.
 */
package io.confluent.gateway.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ErrorResponseApiCodeGeneratorTest {

    private static final Pattern CREATOR = Pattern.compile("errorCreators\\.put\\(ApiKeys\\.(\\w+),");
    /**
     * This relative path is resolved against the working directory, so the test reads the filter
     * module's file only when run from a sibling module directory.
     */
    private static final Path CHECKED_IN = Path.of(
            "../004_filter/src/main/java/io/confluent/gateway/filter/authswap/response/SimpleApiErrorCreators.java");

    @Test
    void generatesACreatorForEachApiKeyOfTheCheckedInFile(@TempDir Path dir) throws IOException {
        Path out = dir.resolve("SimpleApiErrorCreators.java");

        ErrorResponseApiCodeGenerator.main(new String[] {out.toString()});

        List<String> expected = apiKeys(CHECKED_IN);
        // Without this guard, a pattern that matched nothing in either file would make the two
        // empty lists compare equal.
        assertFalse(expected.isEmpty());
        assertEquals(expected, apiKeys(out));
        // A write that fails fails the run.
        assertThrows(IllegalStateException.class, () -> ErrorResponseApiCodeGenerator.main(new String[] {dir.toString()}));
    }

    private static List<String> apiKeys(Path file) throws IOException {
        // Group 1 captures the ApiKeys constant name, and the list keeps the order of the matches.
        return CREATOR.matcher(Files.readString(file)).results().map(m -> m.group(1)).toList();
    }
}

/*
 * Handles SCRAM credential alter and describe requests against a secret store. Each user's
 * credentials live in one JSON secret, named SCRAM_ plus the user name, that holds an optional
 * SHA-256 entry and an optional SHA-512 entry. Both handlers first sort the request on the calling
 * thread, setting aside duplicated or invalid names. They then run one store task per remaining
 * user on the supplied executor. Only after every task has finished do they build a short-circuit
 * response that answers the client directly. Alter tasks write failures into a concurrent error
 * map keyed by user; describe tasks put one result per user into a concurrent map.
 */
package io.confluent.gateway.filter.alterscramcredential;

import io.confluent.gateway.filter.authswap.client.sasl.scram.ScramUtils;
import io.confluent.gateway.filter.authswap.client.sasl.scram.ScramUtils.CombinedScramCredentials;
import io.confluent.gateway.filter.authswap.secretstore.SecretStore;
import io.kroxylicious.kafka.common.message.AlterUserScramCredentialsRequestData;
import io.kroxylicious.kafka.common.message.AlterUserScramCredentialsResponseData;
import io.kroxylicious.kafka.common.message.DescribeUserScramCredentialsRequestData;
import io.kroxylicious.kafka.common.message.DescribeUserScramCredentialsResponseData;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.kafka.common.requests.ApiError;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.RequestFilterResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.ScramMechanism;
import org.apache.kafka.common.security.scram.ScramCredential;
import org.apache.kafka.common.security.scram.internals.ScramFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("java:S112")
public class ScramCredentialManager {
  /**
   * Prefix of every secret key, e.g. user alice is stored under SCRAM_alice.
   */
  public static final String SCRAM = "SCRAM_";

  private final SecretStore<?> secretStore;

  private static final Logger LOGGER = LoggerFactory.getLogger(ScramCredentialManager.class);
  private final boolean enabled;
  /**
   * Runs the per-user store calls. The factory that created it owns it and shuts it down.
   */
  private final ExecutorService secretStoreExecutor;

  public ScramCredentialManager(SecretStore<?> secretStore,
                                boolean enabled,
                                ExecutorService secretStoreExecutor) {
    this.secretStore = secretStore;
    this.enabled = enabled;
    this.secretStoreExecutor = secretStoreExecutor;
  }

  public CompletionStage<RequestFilterResult> handleAlterScramCredentials(
      AlterUserScramCredentialsRequestData request, FilterContext context) {
    LOGGER.info("alterScramCredentials request received");

    // Filter out deletions and upsertions and create error map
    Map<String, AlterUserScramCredentialsRequestData.ScramCredentialDeletion> userToDeletion = new HashMap<>();
    Map<String, AlterUserScramCredentialsRequestData.ScramCredentialUpsertion> userToUpsert = new HashMap<>();
    // Concurrent because upsertion and deletion tasks write to it from pool threads. The two plain
    // maps above are only touched on the calling thread.
    Map<String, ApiError> userToError = new ConcurrentHashMap<>();

    // Filter out deletions should not be performed twice for the same user
    for (AlterUserScramCredentialsRequestData.ScramCredentialDeletion deletion : request.deletions()) {
      // Once a name has an error, later deletions of it are ignored. A third deletion for the same
      // name therefore does not put it back into userToDeletion.
      if (!userToError.containsKey(deletion.name())) {
        // A user credential cannot be altered twice in the same request
        if (userToDeletion.remove(deletion.name()) != null) {
          userToError.put(deletion.name(), new ApiError(Errors.DUPLICATE_RESOURCE,
              "A user credential cannot be altered twice in the same request"));
        } else {
          ApiError error = ScramUtils.validateDeletion(deletion);
          if (error.isFailure()) {
            userToError.put(deletion.name(), error);
          } else {
            userToDeletion.put(deletion.name(), deletion);
          }
        }
      }
    }

    // Separate upsertions from deletions
    for (AlterUserScramCredentialsRequestData.ScramCredentialUpsertion upsertion : request.upsertions()) {
      // Names that already failed in the deletion loop are skipped, so they keep their first
      // error.
      if (!userToError.containsKey(upsertion.name())) {
        // validate if multiple upsertions are made for the same user or if upsertion and deletion are made for the same user
        if (userToDeletion.remove(upsertion.name()) != null
            || userToUpsert.remove(upsertion.name()) != null) {
          userToError.put(upsertion.name(), new ApiError(Errors.DUPLICATE_RESOURCE,
              "A user credential cannot be altered twice in the same request"));
        } else {
          ApiError error = ScramUtils.validateUpsertion(upsertion);
          if (error.isFailure()) {
            userToError.put(upsertion.name(), error);
          } else {
            userToUpsert.put(upsertion.name(), upsertion);
          }
        }
      }
    }

    // Process upsertions in parallel
    List<CompletableFuture<Void>> upsertFutures = new ArrayList<>();
    // Each validated user gets its own task, and distinct users never share a secret key, so tasks
    // do not touch the same secret.
    userToUpsert.forEach((username, upsertionValue) -> {
      CompletableFuture<Void> future = CompletableFuture.runAsync(
          () -> processUpsertion(username, upsertionValue, userToError),
          secretStoreExecutor
      );
      upsertFutures.add(future);
    });

    // Process deletions in parallel
    List<CompletableFuture<Void>> deletionFutures = new ArrayList<>();
    userToDeletion.forEach((username, deletionValue) -> {
      CompletableFuture<Void> future = CompletableFuture.runAsync(
          () -> processDeletion(username, deletionValue, userToError),
          secretStoreExecutor
      );
      deletionFutures.add(future);
    });

    // Wait for all upsertions and deletions to complete and build the response
    List<CompletableFuture<Void>> allFutures = new ArrayList<>();
    allFutures.addAll(upsertFutures);
    allFutures.addAll(deletionFutures);
    // The response is built only after every task has finished, so userToError is complete when
    // buildResponseAsync reads it.
    return CompletableFuture.allOf(allFutures.toArray(new CompletableFuture[0]))
        .thenCompose(v -> buildResponseAsync(request, userToError, context));
  }

  public CompletionStage<RequestFilterResult> handleDescribeScramCredentials(
      DescribeUserScramCredentialsRequestData request, FilterContext context) {
    List<DescribeUserScramCredentialsRequestData.UserName> users = request.users();

    // Listing all users (null or empty list) is not supported
    if (users == null || users.isEmpty()) {
      return buildUnsupportedListAllResponse(context);
    }

    // Track duplicate usernames using Map<String, Boolean> where Boolean indicates if the name appeared more than once
    // merge function keeps true if already true, otherwise sets to true (indicating duplicate)
    Map<String, Boolean> userDuplicateStatus = trackDuplicates(users);

    // Duplicated names get a DUPLICATE_RESOURCE result and are never looked up in the store.
    Map<String, DescribeUserScramCredentialsResponseData.DescribeUserScramCredentialsResult> duplicateResults =
        buildDuplicateResults(userDuplicateStatus);

    Set<String> usersToFetch = getNonDuplicateUsers(userDuplicateStatus);

    // Concurrent because each lookup task stores its result from a pool thread.
    Map<String, DescribeUserScramCredentialsResponseData.DescribeUserScramCredentialsResult> fetchedResults = new ConcurrentHashMap<>();

    // Process all users in parallel
    List<CompletableFuture<Void>> futures = usersToFetch.stream()
        .map(username -> CompletableFuture.runAsync(() -> {
          fetchedResults.put(username, describeUserCredential(username));
        }, secretStoreExecutor))
        .toList();

    // The response lists each distinct requested name once, in order of first appearance, whether
    // it failed as a duplicate or was fetched.
    return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
        .thenCompose(v -> buildDescribeResponse(userDuplicateStatus.keySet(), duplicateResults, fetchedResults, context));
  }

  private CompletionStage<RequestFilterResult> buildUnsupportedListAllResponse(FilterContext context) {
    DescribeUserScramCredentialsResponseData response = new DescribeUserScramCredentialsResponseData()
        .setErrorCode(Errors.UNSUPPORTED_VERSION.code())
        .setErrorMessage("Describing all users is not supported. Secret store does not support enumerating secrets.");
    // Nothing goes to the store; the client gets a top-level UNSUPPORTED_VERSION error with no
    // per-user results.
    return context.requestFilterResultBuilder().shortCircuitResponse(response).completed();
  }

  private Map<String, Boolean> trackDuplicates(List<DescribeUserScramCredentialsRequestData.UserName> users) {
    Map<String, Boolean> userDuplicateStatus = new LinkedHashMap<>();
    for (DescribeUserScramCredentialsRequestData.UserName user : users) {
      // merge stores false on a name's first appearance and true on any later one. For example,
      // [a, b, a] gives {a=true, b=false}, in first-appearance order.
      userDuplicateStatus.merge(user.name(), false, (existing, newVal) -> true);
    }
    return userDuplicateStatus;
  }

  private Map<String, DescribeUserScramCredentialsResponseData.DescribeUserScramCredentialsResult> buildDuplicateResults(
      Map<String, Boolean> userDuplicateStatus) {
    Map<String, DescribeUserScramCredentialsResponseData.DescribeUserScramCredentialsResult> duplicateResults =
        new LinkedHashMap<>();
    userDuplicateStatus.forEach((username, isDuplicate) -> {
      if (isDuplicate) {
        duplicateResults.put(username,
            new DescribeUserScramCredentialsResponseData.DescribeUserScramCredentialsResult()
                .setUser(username)
                .setErrorCode(Errors.DUPLICATE_RESOURCE.code())
                .setErrorMessage("Cannot describe SCRAM credentials for the same user twice in a single request: " + username));
      }
    });
    return duplicateResults;
  }

  private Set<String> getNonDuplicateUsers(Map<String, Boolean> userDuplicateStatus) {
    return userDuplicateStatus.entrySet().stream()
        .filter(e -> !e.getValue())
        .map(Map.Entry::getKey)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private CompletionStage<RequestFilterResult> buildDescribeResponse(
      Set<String> orderedUsernames,
      Map<String, DescribeUserScramCredentialsResponseData.DescribeUserScramCredentialsResult> duplicateResults,
      Map<String, DescribeUserScramCredentialsResponseData.DescribeUserScramCredentialsResult> fetchedResults,
      FilterContext context) {
    DescribeUserScramCredentialsResponseData response = new DescribeUserScramCredentialsResponseData()
        .setErrorCode(Errors.NONE.code());

    // Add results in the order of the original request
    for (String username : orderedUsernames) {
      DescribeUserScramCredentialsResponseData.DescribeUserScramCredentialsResult result =
          duplicateResults.containsKey(username)
              ? duplicateResults.get(username)
              : fetchedResults.get(username);
      // A name with neither a duplicate nor a fetched result is left out instead of being added as
      // null.
      if (result != null) {
        response.results().add(result);
      }
    }

    return context.requestFilterResultBuilder().shortCircuitResponse(response).completed();
  }

  /**
   * Reports only which mechanisms are present and their iteration counts, never salts or keys. A
   * missing secret, a secret with neither mechanism, and any exception while reading or parsing
   * all give RESOURCE_NOT_FOUND with the same message.
   */
  private DescribeUserScramCredentialsResponseData.DescribeUserScramCredentialsResult describeUserCredential(String username) {
    DescribeUserScramCredentialsResponseData.DescribeUserScramCredentialsResult result =
        new DescribeUserScramCredentialsResponseData.DescribeUserScramCredentialsResult()
            .setUser(username);

    // Try to retrieve and parse the secret
    try {
      String secretKey = SCRAM + username;
      String jsonValue = secretStore.getJsonSecret(secretKey);
      if (jsonValue == null) {
        result.setErrorCode(Errors.RESOURCE_NOT_FOUND.code());
        result.setErrorMessage("Attempt to describe a user credential that does not exist: " + username);
        return result;
      }
      ScramUtils.CombinedScramCredentials credentials = ScramUtils.parseScramCredentialsFromJson(jsonValue);

      List<DescribeUserScramCredentialsResponseData.CredentialInfo> credentialInfos = new ArrayList<>();
      boolean dataFound = false;

      if (credentials.sha256() != null) {
        credentialInfos.add(new DescribeUserScramCredentialsResponseData.CredentialInfo()
            .setMechanism(ScramMechanism.SCRAM_SHA_256.type())
            .setIterations(credentials.sha256().iterations()));
        dataFound = true;
      }

      // For example, a secret holding only SHA-512 yields one CredentialInfo for SCRAM-SHA-512
      // with its iteration count.
      if (credentials.sha512() != null) {
        credentialInfos.add(new DescribeUserScramCredentialsResponseData.CredentialInfo()
            .setMechanism(ScramMechanism.SCRAM_SHA_512.type())
            .setIterations(credentials.sha512().iterations()));
        dataFound = true;
      }

      if (dataFound) {
        // Credentials exist - return success
        result.setErrorCode(Errors.NONE.code());
        result.setCredentialInfos(credentialInfos);
      } else {
        // No credentials in the secret
        result.setErrorCode(Errors.RESOURCE_NOT_FOUND.code());
        result.setErrorMessage("Attempt to describe a user credential that does not exist: " + username);
      }
    } catch (Exception e) {
      // Secret not found or error parsing
      result.setErrorCode(Errors.RESOURCE_NOT_FOUND.code());
      result.setErrorMessage("Attempt to describe a user credential that does not exist: " + username);
    }

    return result;
  }

  /**
   * The new entry for a mechanism wins when present; otherwise the stored one is kept. Stored
   * {256: A, 512: B} merged with new {512: C} gives {256: A, 512: C}.
   */
  private CombinedScramCredentials mergeScramCredentials(CombinedScramCredentials existingcombinedScramCredentials,
                                                        CombinedScramCredentials combinedScramCredentials) {
    ScramCredential sha256 = combinedScramCredentials.sha256() != null
        ? combinedScramCredentials.sha256()
        : existingcombinedScramCredentials.sha256();
    ScramCredential sha512 = combinedScramCredentials.sha512() != null
        ? combinedScramCredentials.sha512()
        : existingcombinedScramCredentials.sha512();
    return new CombinedScramCredentials(sha256, sha512);
  }

  private void processUpsertion(String username,
                                AlterUserScramCredentialsRequestData.ScramCredentialUpsertion upsertion,
                                Map<String, ApiError> userToError) {
    try {
      // Derive the credential
      org.apache.kafka.common.security.scram.internals.ScramMechanism internalMechanism =
          org.apache.kafka.common.security.scram.internals.ScramMechanism.forMechanismName(
          ScramMechanism.fromType(upsertion.mechanism()).mechanismName());
      ScramFormatter formatter = new ScramFormatter(internalMechanism);
      ScramCredential scramCredential = new ScramCredential(
          upsertion.salt(),
          formatter.storedKey(formatter.clientKey(upsertion.saltedPassword())),
          formatter.serverKey(upsertion.saltedPassword()),
          upsertion.iterations());

      // Get the credential
      CombinedScramCredentials combinedScramCredentials = null;
      // Only one slot is filled, so the merge below keeps whatever the store already holds for the
      // other mechanism.
      if (Objects.equals(ScramMechanism.fromType(upsertion.mechanism()).mechanismName(),
                         ScramMechanism.SCRAM_SHA_256.mechanismName())) {
        LOGGER.debug("Processing SCRAM-SHA-256 upsertion for user: {}",
                    username);
        combinedScramCredentials = new CombinedScramCredentials(
            scramCredential,
            null
        );
      } else if (Objects.equals(ScramMechanism.fromType(upsertion.mechanism()).mechanismName(),
                                ScramMechanism.SCRAM_SHA_512.mechanismName())) {
        LOGGER.debug("Processing SCRAM-SHA-512 upsertion for user: {}",
                     username);
        combinedScramCredentials = new CombinedScramCredentials(
            null,
            scramCredential
        );
      }

      // Always use the same secretName
      String secretKey = SCRAM + username;
      boolean success;

      try {
        // Attempt to retrieve the secret
        String existingJsonValue = secretStore.getJsonSecret(secretKey);
        CombinedScramCredentials existingCreds = ScramUtils.parseScramCredentialsFromJson(existingJsonValue);

        CombinedScramCredentials mergedCreds = mergeScramCredentials(existingCreds, combinedScramCredentials);
        String secretValue = mergedCreds.toJsonString();
        // createSecret is tried only when updateSecret returns false; success means either call
        // returned true.
        success = secretStore.updateSecret(secretKey, secretValue)
            || secretStore.createSecret(secretKey, secretValue);
      } catch (Exception e) {
        String secretValue = combinedScramCredentials.toJsonString();
        success = secretStore.createSecret(secretKey, secretValue);
      }

      // A false result from the store becomes this user's error without throwing, so other users'
      // tasks and results are unaffected.
      if (!success) {
        userToError.put(username, new ApiError(
            Errors.UNKNOWN_SERVER_ERROR,
            "Failed to upsert secret for user: " + username));
      }
    } catch (Exception e) {
      userToError.put(username, new ApiError(
          Errors.UNKNOWN_SERVER_ERROR,
          "Error processing credential for user: " + username + " - " + e.getMessage()));
    }
  }

  private void processDeletion(String username,
                               AlterUserScramCredentialsRequestData.ScramCredentialDeletion deletion,
                               Map<String, ApiError> userToError) {
    try {
      // Only the named mechanism goes. The secret is removed when no other mechanism is left in it,
      // and otherwise rewritten with the other one.
      String secretKey = SCRAM + username;
      // Any exception from reading or parsing the secret lands in the catch below as
      // UNKNOWN_SERVER_ERROR.
      CombinedScramCredentials existing = ScramUtils.parseScramCredentialsFromJson(secretStore.getJsonSecret(secretKey));
      // Any mechanism other than SHA-256 clears the SHA-512 slot. Stored {256, 512} minus 256 is
      // rewritten as {512}. Stored {256} minus 256 leaves nothing, so the whole secret is deleted.
      CombinedScramCredentials remaining = deletion.mechanism() == ScramMechanism.SCRAM_SHA_256.type()
          ? new CombinedScramCredentials(null, existing.sha512())
          : new CombinedScramCredentials(existing.sha256(), null);
      boolean deleted = remaining.sha256() == null && remaining.sha512() == null
          ? secretStore.deleteSecret(secretKey)
          : secretStore.updateSecret(secretKey, remaining.toJsonString());
      if (!deleted) {
        userToError.put(username, new ApiError(
            Errors.UNKNOWN_SERVER_ERROR,
            "Failed to delete secret for user: " + username));
      }
    } catch (Exception e) {
      userToError.put(username, new ApiError(
          Errors.UNKNOWN_SERVER_ERROR,
          "Error deleting credential for user: " + username + " - " + e.getMessage()));
    }
  }

  /**
   * Emits one result per request entry, deletions first and then upsertions. A duplicated name
   * therefore appears once per occurrence, each time with the same error from userToError, and a
   * name with no error gets NONE.
   */
  private CompletionStage<RequestFilterResult> buildResponseAsync(
      AlterUserScramCredentialsRequestData request,
      Map<String, ApiError> userToError,
      FilterContext context) {
    AlterUserScramCredentialsResponseData response = new AlterUserScramCredentialsResponseData();

    // Add results for all users
    request.deletions().forEach(deletion -> {
      AlterUserScramCredentialsResponseData.AlterUserScramCredentialsResult result =
          new AlterUserScramCredentialsResponseData.AlterUserScramCredentialsResult()
              .setUser(deletion.name());

      ApiError error = userToError.get(deletion.name());
      if (error != null) {
        result.setErrorCode(error.error().code());
        result.setErrorMessage(error.message());
      } else {
        result.setErrorCode(Errors.NONE.code());
      }

      response.results().add(result);
    });

    request.upsertions().forEach(upsertion -> {
      AlterUserScramCredentialsResponseData.AlterUserScramCredentialsResult result =
          new AlterUserScramCredentialsResponseData.AlterUserScramCredentialsResult()
              .setUser(upsertion.name());

      ApiError error = userToError.get(upsertion.name());
      if (error != null) {
        result.setErrorCode(error.error().code());
        result.setErrorMessage(error.message());
      } else {
        result.setErrorCode(Errors.NONE.code());
      }

      response.results().add(result);
    });

    return context.requestFilterResultBuilder().shortCircuitResponse(response).completed();
  }
}

package io.confluent.gateway.filter.authswap.client.sasl.scram;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.kroxylicious.kafka.common.message.AlterUserScramCredentialsRequestData;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.kafka.common.requests.ApiError;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.kafka.clients.admin.ScramMechanism;
import org.apache.kafka.common.security.scram.ScramCredential;
import org.apache.kafka.common.security.scram.internals.ScramFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils class for SCRAM credentials
 */
public class ScramUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScramUtils.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Upper bound on iterations, applied both when parsing stored secrets and when validating
     * upsertions. The lower bound is 4096.
     */
    private static final int MAX_ITERATIONS = 16384;

    /**
     * These carry no leading dash, unlike the constants in ScramCredentialProvider;
     * CombinedScramCredentials matches these plain mechanism names.
     */
    public static final String SCRAM_SHA_256 = "SCRAM-SHA-256";
    public static final String SCRAM_SHA_512 = "SCRAM-SHA-512";

    /**
     * Parses SCRAM credentials from a JSON string containing both SHA-256 and SHA-512 credentials.
     *
     * @param jsonString JSON string containing SCRAM credentials
     * @return CombinedScramCredentials object containing both SHA-256 and SHA-512 credentials (nullable);
     *         both are null if parsing fails
     */
    public static CombinedScramCredentials parseScramCredentialsFromJson(String jsonString) {
        // This method never throws. Any failure, including malformed JSON, is logged and turned
        // into a result with both credentials null.
        try {
            // Input made only of whitespace counts as empty.
            if (jsonString == null || jsonString.trim().isEmpty()) {
                throw new ScramCredentialParseException("JSON string cannot be null or empty");
            }
            ScramCredentialsDto dto = OBJECT_MAPPER.readValue(jsonString, ScramCredentialsDto.class);

            // Try to parse both credentials independently
            ScramCredential sha256 = tryParseCredential(dto.getSha256(), "sha256");
            // Each algorithm is parsed on its own, so a broken sha512 block still leaves a valid
            // sha256 credential usable, and the other way round.
            ScramCredential sha512 = tryParseCredential(dto.getSha512(), "sha512");
            
            // Validate that at least one credential was successfully parsed
            if (sha256 == null && sha512 == null) {
                // Caught just below, so callers get the both-null result instead of this
                // exception.
                throw new ScramCredentialParseException("At least one valid algorithm (sha256 or sha512) must be provided");
            }
            LOGGER.debug("Successfully parsed SCRAM credentials. SHA-256: {}, SHA-512: {}", sha256 != null, sha512 != null);
            return new CombinedScramCredentials(sha256, sha512);

        } catch (Exception e) {
            LOGGER.info("Failed to parse both type of SCRAM credentials.", e);
            return new CombinedScramCredentials(null, null);
        }
    }

    /**
     * Converts a SCRAM credential into a DTO with Base64-encoded fields.
     *
     * @param credential SCRAM credential
     * @return ScramCredentialDto object containing the credentials
     */
    private static ScramCredentialDto toCredentialDto(ScramCredential credential) {
        // Uses standard Base64, the same alphabet toScramCredential decodes, so toJsonString
        // output parses back.
        Base64.Encoder encoder = Base64.getEncoder();

        return ScramCredentialDto.builder()
                .salt(encoder.encodeToString(credential.salt()))
                .storedKey(encoder.encodeToString(credential.storedKey()))
                .serverKey(encoder.encodeToString(credential.serverKey()))
                .iterations(credential.iterations())
                .build();
    }


    /**
     * Attempts to parse a single credential DTO, returning null if parsing fails.
     */
    private static ScramCredential tryParseCredential(ScramCredentialDto credDto, String algorithmName) {
        // A missing algorithm key in the JSON leaves this field null. That is treated as a normal
        // absence, not an error.
        if (credDto == null) {
            LOGGER.debug("{} credentials not provided", algorithmName);
            return null;
        }

        try {
            // Validate the credential components
            validateCredentialDto(credDto, algorithmName);

            return credDto.toScramCredential();
        } catch (Exception e) {
            // Returning null lets the other algorithm still be used.
            LOGGER.warn("Failed to parse {} credentials: {}", algorithmName, e.getMessage());
            return null;
        }
    }
    
    /**
     * Validates the components of a credential DTO.
     */
    private static void validateCredentialDto(ScramCredentialDto cred, String algorithmName) {
        if (cred.getSalt() == null || cred.getSalt().trim().isEmpty()) {
            throw new ScramCredentialParseException(algorithmName + ".salt cannot be null or empty");
        }
        if (cred.getStoredKey() == null || cred.getStoredKey().trim().isEmpty()) {
            throw new ScramCredentialParseException(algorithmName + ".storedKey cannot be null or empty");
        }
        if (cred.getServerKey() == null || cred.getServerKey().trim().isEmpty()) {
            throw new ScramCredentialParseException(algorithmName + ".serverKey cannot be null or empty");
        }
        // The range 4096 to 16384 is inclusive. generateScramCredential uses 4096, so credentials
        // it generates pass this check. Base64 is checked only after presence and range.
        if (cred.getIterations() == null || cred.getIterations() < 4096 || cred.getIterations() > MAX_ITERATIONS) {
            throw new ScramCredentialParseException(algorithmName + ".iterations must be between 4096 and 16384");
        }
        
        // Validate Base64 encoding
        validateBase64(cred.getSalt(), algorithmName + ".salt");
        validateBase64(cred.getStoredKey(), algorithmName + ".storedKey");
        validateBase64(cred.getServerKey(), algorithmName + ".serverKey");
    }
    
    /**
     * Validates that a string contains valid Base64 data.
     */
    private static void validateBase64(String value, String fieldName) {
        try {
            // The decoded bytes are discarded; this call only detects malformed input, and
            // toScramCredential decodes again.
            Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            throw new ScramCredentialParseException(fieldName + " must be valid Base64: " + e.getMessage());
        }
    }


    /**
     * Validates a SCRAM upsertion
     *
     * @param upsertion the SCRAM upsertion
     * @return the API error, or ApiError.NONE if there were no errors
     */
    public static ApiError validateUpsertion(AlterUserScramCredentialsRequestData.ScramCredentialUpsertion upsertion) {
        // fromType maps an unrecognised type byte to UNKNOWN, which the next check rejects.
        ScramMechanism mechanism = ScramMechanism.fromType(upsertion.mechanism());
        ApiError error = validateScramUsernameAndMechanism(upsertion.name(), mechanism);
        if (error.isFailure()) return error;

        // Reached only with a known mechanism, because UNKNOWN has already returned. The minimum
        // comes from Kafka's internal mechanism, while the maximum is this class's MAX_ITERATIONS.
        org.apache.kafka.common.security.scram.internals.ScramMechanism internalMechanism =
                org.apache.kafka.common.security.scram.internals.ScramMechanism.forMechanismName(mechanism.mechanismName());
        if (upsertion.iterations() < internalMechanism.minIterations()) {
            return new ApiError(Errors.UNACCEPTABLE_CREDENTIAL, "Too few iterations");
        } else if (upsertion.iterations() > MAX_ITERATIONS) {
            return new ApiError(Errors.UNACCEPTABLE_CREDENTIAL, "Too many iterations");
        }
        return ApiError.NONE;
    }

    /**
     * Validates a SCRAM deletion
     *
     * @param deletion the SCRAM deletion
     * @return the API error, or ApiError.NONE if there were no errors
     */
    public static ApiError validateDeletion(AlterUserScramCredentialsRequestData.ScramCredentialDeletion deletion) {
        // Deletions carry no iteration count, so only the name and mechanism are checked.
        ApiError error = validateScramUsernameAndMechanism(deletion.name(), ScramMechanism.fromType(deletion.mechanism()));
        if (error.isFailure()) return error;
        return ApiError.NONE;
    }

    /**
     * Validates that the username is not empty and the mechanism is known.
     */
    static ApiError validateScramUsernameAndMechanism(String username, ScramMechanism mechanism) {
        // username must be non-null; a null name throws NullPointerException instead of producing
        // an ApiError.
        if (username.isEmpty()) {
            return new ApiError(Errors.UNACCEPTABLE_CREDENTIAL, "Username must not be empty");
        }
        if (mechanism == ScramMechanism.UNKNOWN) {
            return new ApiError(Errors.UNSUPPORTED_SASL_MECHANISM, "Unknown SCRAM mechanism");
        }
        return ApiError.NONE;
    }

    /**
     * Generates SCRAM credentials for both SHA-256 and SHA-512 algorithms.
     *
     * @param password the password to hash
     * @return CombinedScramCredentials containing both SHA-256 and SHA-512 credentials
     */
    public static CombinedScramCredentials generateScramCredential(String password) {
        try {
            // A separate formatter per mechanism hashes the same password under each digest. 4096
            // is the lowest iteration count the parser accepts.
            final ScramCredential sha256Credential = new ScramFormatter(
                    org.apache.kafka.common.security.scram.internals.ScramMechanism.SCRAM_SHA_256)
                    .generateCredential(password, 4096);
            final ScramCredential sha512Credential = new ScramFormatter(
                    org.apache.kafka.common.security.scram.internals.ScramMechanism.SCRAM_SHA_512)
                    .generateCredential(password, 4096);
            return new CombinedScramCredentials(sha256Credential, sha512Credential);
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception so callers need no throws clause.
            throw new RuntimeException("Failed to generate SCRAM credential: " + e.getMessage(), e);
        }
    }

    // Data Transfer Objects (DTOs) for Jackson deserialization
    @Setter
    @Getter
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class ScramCredentialDto {
        @JsonProperty("salt")
        private String salt;
        
        @JsonProperty("storedKey")
        private String storedKey;
        
        @JsonProperty("serverKey")
        private String serverKey;
        
        @JsonProperty("iterations")
        private Integer iterations;

        /**
         * Converts this DTO to a ScramCredential object
         */
        public ScramCredential toScramCredential() {
            try {
                // Decoding repeats here so the DTO can be converted without prior validation. A
                // null field or a null iterations value also fails here, through decoding or
                // unboxing, and is wrapped the same way.
                byte[] saltBytes = Base64.getDecoder().decode(salt);
                byte[] storedKeyBytes = Base64.getDecoder().decode(storedKey);
                byte[] serverKeyBytes = Base64.getDecoder().decode(serverKey);
                
                return new ScramCredential(saltBytes, storedKeyBytes, serverKeyBytes, iterations);
            } catch (Exception e) {
                throw new ScramCredentialParseException("Failed to convert DTO to ScramCredential: " + e.getMessage(), e);
            }
        }
    }


    /**
     * NON_NULL leaves an absent algorithm out of the toJsonString output instead of writing it as
     * null.
     */
    @Setter
    @Getter
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ScramCredentialsDto {
        @JsonProperty("sha256")
        private ScramCredentialDto sha256;

        @JsonProperty("sha512")
        private ScramCredentialDto sha512;
    }


    /**
     * Container class for both SHA-256 and SHA-512 SCRAM credentials.
     */
    public record CombinedScramCredentials(ScramCredential sha256, ScramCredential sha512) {

        /**
         * Gets the credential for the specified algorithm.
         *
         * @param algorithm the SCRAM algorithm (SCRAM-SHA-256 or SCRAM-SHA-512)
         * @return the ScramCredential for the specified algorithm
         * @throws IllegalArgumentException if the algorithm is not supported
         */
        public ScramCredential getCredentialForAlgorithm(String algorithm) {
            // A null algorithm makes the switch throw NullPointerException. Any name outside the
            // two constants throws IllegalArgumentException.
            return switch (algorithm) {
                case SCRAM_SHA_256 -> sha256;
                case SCRAM_SHA_512 -> sha512;
                default -> throw new IllegalArgumentException("Unsupported SCRAM algorithm: " + algorithm);
            };
        }
        
        /**
         * Checks if a credential exists for the specified algorithm.
         *
         * @param algorithm the SCRAM algorithm (SCRAM-SHA-256 or SCRAM-SHA-512)
         * @return true if a credential exists for the algorithm, false otherwise
         * @throws IllegalArgumentException if the algorithm is not supported
         */
        public Boolean hasCredentialForAlgorithm(String algorithm) {
            // Returns a boxed Boolean, which is never null.
            return switch (algorithm) {
                case SCRAM_SHA_256 -> sha256() != null;
                case SCRAM_SHA_512 -> sha512() != null;
                default -> throw new IllegalArgumentException("Unsupported SCRAM algorithm: " + algorithm);
            };
        }


        /**
         * Converts this CombinedScramCredentials to a JSON string.
         * Creates a ScramCredentialsDto with the current credentials and serializes it to JSON.
         * Only includes algorithm keys for credentials that are not null.
         *
         * JSON format when both credentials are present:
         * {
         *   "sha256": {
         *     "salt": "base64EncodedString",
         *     "storedKey": "base64EncodedString",
         *     "serverKey": "base64EncodedString",
         *     "iterations": 4096
         *   },
         *   "sha512": {
         *     "salt": "base64EncodedString",
         *     "storedKey": "base64EncodedString",
         *     "serverKey": "base64EncodedString",
         *     "iterations": 4096
         *   }
         * }
         *
         * JSON format when only SHA-256 credential is present:
         * {
         *   "sha256": {
         *     "salt": "base64EncodedString",
         *     "storedKey": "base64EncodedString",
         *     "serverKey": "base64EncodedString",
         *     "iterations": 4096
         *   }
         * }
         *
         * @return JSON string representation of this CombinedScramCredentials
         * @throws ScramCredentialParseException if serialization fails
         */
        public String toJsonString() {
            try {
                ScramCredentialsDto dto = new ScramCredentialsDto();


                // Only present credentials are copied, so with both absent the result is an empty
                // JSON object, which the parser reads back as both null.
                if (hasSha256()) {
                    dto.setSha256(toCredentialDto(sha256()));
                }
                if (hasSha512()) {
                    dto.setSha512(toCredentialDto(sha512()));
                }

                return OBJECT_MAPPER.writeValueAsString(dto);
            } catch (Exception e) {
                throw new ScramCredentialParseException("Failed to convert CombinedScramCredentials to JSON: " + e.getMessage(), e);
            }
        }
        
        /**
         * Checks if SHA-256 credential is present.
         *
         * @return true if SHA-256 credential is present, false otherwise
         */
        public boolean hasSha256() {
            return sha256 != null;
        }
        
        /**
         * Checks if SHA-512 credential is present.
         *
         * @return true if SHA-512 credential is present, false otherwise
         */
        public boolean hasSha512() {
            return sha512 != null;
        }
        
        /**
         * Checks if any credentials are present.
         *
         * @return true if at least one credential is present, false otherwise
         */
        public boolean hasAnyCredential() {
            return sha256 != null || sha512 != null;
        }
        
        @Override
        public String toString() {
            // Prints only whether each credential is present, so logging this object shows no salt
            // or keys.
            return String.format("CombinedScramCredentials{sha256=%s, sha512=%s}", 
                sha256 != null, sha512 != null);
        }
    }

    /**
     * Custom exception for SCRAM credential parsing errors
     */
    public static class ScramCredentialParseException extends RuntimeException {
        public ScramCredentialParseException(String message) {
            super(message);
        }

        public ScramCredentialParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}

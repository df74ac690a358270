/*
 * Builds a Java source file of error creators for Kafka responses. It walks every ApiKeys
 * constant, derives the matching generated response data class name, and loads that class by
 * reflection. It keeps only classes with a public setErrorCode(short), and records whether each
 * also has setErrorMessage(String). The resulting SimpleApiInfo list feeds the inherited
 * generateCode, which turns their class names into sorted imports, renders the FreeMarker template
 * with both, and writes the text to getOutputFilePath. main must set the optional output path
 * before calling generateCode, because writing reads that field.
 */
package io.confluent.gateway.codegen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.protocol.ApiKeys;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates error creators for Kafka responses using FreeMarker templates with reflection-based discovery.
 * Only APIs whose response data class has a top-level setErrorCode(short) method are included.
 */
public class ErrorResponseApiCodeGenerator extends ApiCodeGenerator<ErrorResponseApiCodeGenerator.SimpleApiInfo> {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorResponseApiCodeGenerator.class);
    
    private static final String DEFAULT_TEMPLATE_RESOURCE = "simple-error-creators.ftl";
    private static final String DEFAULT_OUTPUT_FILE = "004_filter/src/main/java/io/confluent/gateway/filter/authswap/response/SimpleApiErrorCreators.java";
    /**
     * Stays null unless main receives an argument; when set, getOutputFilePath returns it instead
     * of the built path.
     */
    private String outputFilePath;
    
    /**
     * Information about a discovered API for template processing.
     */
    public static class SimpleApiInfo {
        /**
         * These values are read through the getters by the template; instances built by
         * discoverApis always have hasErrorCode true, since only classes with setErrorCode are
         * kept.
         */
        private final ApiKeys apiKey;
        private final String responseName;
        private final String responseClassName;
        private final boolean hasErrorCode;
        private final boolean hasErrorMessage;
        
        public SimpleApiInfo(ApiKeys apiKey, String responseName, String responseClassName, 
                           boolean hasErrorCode, boolean hasErrorMessage) {
            this.apiKey = apiKey;
            this.responseName = responseName;
            this.responseClassName = responseClassName;
            this.hasErrorCode = hasErrorCode;
            this.hasErrorMessage = hasErrorMessage;
        }
        
        public ApiKeys getApiKey() { return apiKey; }
        public String getResponseName() { return responseName; }
        public String getResponseClassName() { return responseClassName; }
        public boolean hasErrorCode() { return hasErrorCode; }
        public boolean hasErrorMessage() { return hasErrorMessage; }
        
        /**
         * Get the API key name in PascalCase (e.g. FIND_COORDINATOR becomes FindCoordinator).
         */
        public String getMethodName() {
            // Each underscore-separated part keeps its first letter upper case and the rest lower
            // case, and empty parts from doubled underscores are skipped, so FIND_COORDINATOR
            // gives FindCoordinator; this is the same conversion as apiKeyToResponseName without
            // the Response suffix.
            String apiKeyName = apiKey.name();
            String[] parts = apiKeyName.split("_");
            StringBuilder result = new StringBuilder();
            
            for (String part : parts) {
                if (!part.isEmpty()) {
                    result.append(Character.toUpperCase(part.charAt(0)));
                    if (part.length() > 1) {
                        result.append(part.substring(1).toLowerCase());
                    }
                }
            }
            
            return result.toString();
        }
        
        /**
         * Get the simple class name (without package) for imports.
         */
        public String getSimpleClassName() {
            // With no dot, lastIndexOf returns -1 and the whole name is returned; for
            // a.b.FooResponseData the result is FooResponseData.
            return responseClassName.substring(responseClassName.lastIndexOf('.') + 1);
        }
    }
    
    public ErrorResponseApiCodeGenerator() {
        // The template name is resolved from the classpath root, because the base configuration
        // loads templates relative to "/".
        super(DEFAULT_TEMPLATE_RESOURCE, "SimpleApiErrorCreators");
    }
    
    /**
     * Main method to run the code generator. An optional first argument names the output file.
     */
    public static void main(String[] args) {
        ErrorResponseApiCodeGenerator generator = new ErrorResponseApiCodeGenerator();
        // Only the first argument is used; any further arguments are ignored.
        generator.outputFilePath = args.length > 0 ? args[0] : null;
        generator.generateCode();
    }
    
    /**
     * Prepare the imports list for the template based on discovered APIs.
     */
    @Override
    protected List<String> prepareImports(List<SimpleApiInfo> apis) {
        // Collecting into a set drops duplicate class names, and the later sort gives the imports
        // a stable alphabetical order between runs.
        Set<String> imports = apis.stream()
                .map(SimpleApiInfo::getResponseClassName)
                .collect(Collectors.toSet());
        
        return imports.stream()
                .sorted()
                .collect(Collectors.toList());
    }
    
    /**
     * Discover all API keys using reflection and check their response classes.
     * 
     * @return List of discovered API information
     */
    @Override
    protected List<SimpleApiInfo> discoverApis() {
        List<SimpleApiInfo> simpleApis = new ArrayList<>();
        
        // Each key is handled on its own: a missing response class is logged at debug level and
        // skipped, and any other failure is logged as a warning and skipped, so one bad key never
        // stops discovery.
        for (ApiKeys apiKey : ApiKeys.values()) {
            try {
                String responseName = apiKeyToResponseName(apiKey);
                // Relies on the generated message naming. For example, API_VERSIONS becomes
                // io.kroxylicious.kafka.common.message.ApiVersionsResponseData.
                String responseClassName = "io.kroxylicious.kafka.common.message." + responseName + "Data";
                
                // This also initializes the class; if it is absent, the ClassNotFoundException
                // branch below handles it.
                Class<?> responseClass = Class.forName(responseClassName);
                
                // Check if this is a simple response (has a top-level setErrorCode method)
                boolean hasErrorCode = hasSetErrorCodeMethod(responseClass);
                
                if (hasErrorCode) {
                    boolean hasErrorMessage = hasSetErrorMessageMethod(responseClass);
                    SimpleApiInfo apiInfo = new SimpleApiInfo(apiKey, responseName, responseClassName, 
                                                             hasErrorCode, hasErrorMessage);
                    simpleApis.add(apiInfo);
                    LOGGER.debug("Found simple API: {} -> {} (errorCode: {}, errorMessage: {})", 
                            apiKey.name(), responseName, hasErrorCode, hasErrorMessage);
                } else {
                    // Responses whose error code sits only in nested structures land here and are
                    // left out of the generated code.
                    LOGGER.debug("Complex API (no top-level ErrorCode): {} -> {}", apiKey.name(), responseName);
                }
                
            } catch (ClassNotFoundException e) {
                LOGGER.debug("Response class not found for API: {}", apiKey.name());
            } catch (Exception e) {
                LOGGER.warn("Failed to analyze API: {}", apiKey.name(), e);
            }
        }
        
        // An empty result makes generateCode log a warning and return without writing any file.
        LOGGER.info("Discovered {} simple APIs with error handling capabilities", simpleApis.size());
        return simpleApis;
    }
    
    @Override
    protected String getOutputFilePath() {
        if (outputFilePath != null) {
            return outputFilePath;
        }
        // The constructor always passes SimpleApiErrorCreators, so this resolves to the same path
        // as DEFAULT_OUTPUT_FILE; that constant is used only when the class name is null.
        return outputClassName != null ? 
            "004_filter/src/main/java/io/confluent/gateway/filter/authswap/response/" + outputClassName + ".java" :
            DEFAULT_OUTPUT_FILE;
    }
    
    /**
     * Example: DESCRIBE_ACLS splits into DESCRIBE and ACLS, becomes DescribeAcls, then
     * DescribeAclsResponse.
     */
    private String apiKeyToResponseName(ApiKeys apiKey) {
        String apiKeyName = apiKey.name();
        String[] parts = apiKeyName.split("_");
        StringBuilder result = new StringBuilder();
        
        for (String part : parts) {
            if (!part.isEmpty()) {
                result.append(Character.toUpperCase(part.charAt(0)));
                if (part.length() > 1) {
                    result.append(part.substring(1).toLowerCase());
                }
            }
        }
        
        result.append("Response");
        return result.toString();
    }
    
    private boolean hasSetErrorCodeMethod(Class<?> responseClass) {
        try {
            // getMethod finds only public methods, including inherited ones, and needs the
            // parameter to be primitive short; a setErrorCode(Short) would not match.
            responseClass.getMethod("setErrorCode", short.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
    
    private boolean hasSetErrorMessageMethod(Class<?> responseClass) {
        try {
            // The parameter must be exactly String; a method with any other parameter type does
            // not count.
            responseClass.getMethod("setErrorMessage", String.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}

package io.confluent.gateway.codegen;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic base class for generating Kafka response code using FreeMarker templates.
 * Provides common functionality for reflection-based API discovery and template processing.
 * 
 * @param <T> The type of API info objects used by this generator
 */
public abstract class ApiCodeGenerator<T> {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiCodeGenerator.class);
    
    protected final String templatePath;
    protected final String outputClassName;
    
    /**
     * Initialize the generator with template and output configuration.
     * 
     * @param templatePath The classpath path to the FreeMarker template
     * @param outputClassName The name of the generated class
     */
    protected ApiCodeGenerator(String templatePath, String outputClassName) {
        this.templatePath = templatePath;
        this.outputClassName = outputClassName;
    }
    
    /**
     * The base class cannot be run directly; concrete generators provide their own entry point.
     */
    public static void main(String[] args) {
        throw new UnsupportedOperationException("ApiCodeGenerator is abstract. Use specific implementations like ErrorResponseApiCodeGenerator, or configure the generator class through Maven plugin parameters.");
    }
    
    /**
     * Every failure, including unchecked ones, is logged and thrown on, so the run that called it
     * fails.
     */
    public void generateCode() {
        try {
            LOGGER.info("Step 1: Discovering APIs using reflection...");
            List<T> apis = discoverApis();
            
            // Returns before writing anything, so an existing output file is left as it was.
            if (apis.isEmpty()) {
                LOGGER.warn("No APIs found. Cannot generate code.");
                return;
            }
            
            LOGGER.info("Step 2: Preparing template data model...");
            List<String> imports = prepareImports(apis);
            
            LOGGER.info("Step 3: Configuring FreeMarker...");
            Configuration cfg = configureFreeMarker();
            
            LOGGER.info("Step 4: Processing FreeMarker template...");
            String generatedCode = processTemplate(cfg, imports, apis);
            
            LOGGER.info("Step 5: Writing generated code...");
            writeGeneratedCode(generatedCode);
            
            LOGGER.info("Successfully generated code with {} APIs", apis.size());
            
        } catch (IOException | TemplateException e) {
            LOGGER.error("Failed to generate code", e);
            throw new IllegalStateException("Failed to generate code", e);
        } catch (Exception e) {
            LOGGER.error("Unexpected error during code generation", e);
            throw e;
        }
    }
    
    /**
     * Discover APIs that match the specific criteria for this generator.
     * 
     * @return List of API info objects
     */
    protected abstract List<T> discoverApis();
    
    /**
     * Prepare the imports list for the template based on discovered APIs.
     * 
     * @param apis The list of discovered APIs
     * @return List of import statements
     */
    protected abstract List<String> prepareImports(List<T> apis);
    
    /**
     * Get the output file path for the generated code.
     * 
     * @return The output file path
     */
    protected abstract String getOutputFilePath();
    
    private Configuration configureFreeMarker() throws IOException {
        // Fixes FreeMarker's incompatible-improvements level, so upgrading the library does not
        // change how templates render.
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_32);
        // Resolves templatePath from the classpath root, using the loader of the concrete
        // subclass.
        cfg.setClassForTemplateLoading(getClass(), "/");
        cfg.setDefaultEncoding("UTF-8");
        // Template errors surface as TemplateException and reach generateCode's handler. Logging
        // inside FreeMarker is turned off, so each error is logged only once.
        cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        cfg.setLogTemplateExceptions(false);
        cfg.setWrapUncheckedExceptions(true);
        // A null loop variable is treated as missing instead of resolving to an outer variable
        // with the same name.
        cfg.setFallbackOnNullLoopVariable(false);
        return cfg;
    }
    
    private String processTemplate(Configuration cfg, List<String> imports, List<T> apis)
            throws IOException, TemplateException {
        Template template = cfg.getTemplate(templatePath);
        
        // The template must refer to these exact keys, "imports" and "apis".
        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("imports", imports);
        dataModel.put("apis", apis);
        
        StringWriter out = new StringWriter();
        // Renders fully into memory first, so a template error leaves the output file untouched.
        template.process(dataModel, out);
        return out.toString();
    }
    
    private void writeGeneratedCode(String generatedCode) throws IOException {
        Path outputPath = Paths.get(getOutputFilePath());
        // The output path must contain a directory part, because getParent() is null otherwise.
        // The path is relative to the working directory.
        Files.createDirectories(outputPath.getParent());
        // Overwrites any existing file.
        Files.writeString(outputPath, generatedCode, StandardCharsets.UTF_8);
    }
}

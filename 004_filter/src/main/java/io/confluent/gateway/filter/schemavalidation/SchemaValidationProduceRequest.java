package io.confluent.gateway.filter.schemavalidation;

import io.confluent.gateway.filter.schemavalidation.config.SchemaValidationFilterConfig;
import io.confluent.gateway.filter.schemavalidation.metrics.SchemaValidationMeter;
import io.confluent.gateway.filter.schemavalidation.transformer.RecordTransformer;
import io.kroxylicious.proxy.filter.FilterFactory;
import io.kroxylicious.proxy.filter.FilterFactoryContext;
import io.kroxylicious.proxy.plugin.Plugin;
import io.kroxylicious.proxy.plugin.PluginConfigurationException;
import io.kroxylicious.proxy.plugin.Plugins;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kroxylicious filter factory that provides schema validation for Produce requests.
 *
 * <p>This factory creates {@link SchemaValidationProduceRequestFilter} instances that:
 *
 * <ul>
 *   <li>Intercept Produce requests from clients
 *   <li>Validate records against schemas in Schema Registry
 *   <li>Handle schema validation failures according to the configured action
 * </ul>
 *
 * <h2>Configuration Example</h2>
 *
 * <pre>{@code
 * filterDefinitions:
 *   - name: schemaValidationProduceRequest
 *     type: SchemaValidationProduceRequest
 *     config:
 *       schemaRegistryUrls:
 *         - http://schema-registry.example:8081
 *       valueValidationLevel: SCHEMA_RULES
 *       keyValidationLevel: NONE
 *       actionOnFailure: REJECT
 * }</pre>
 */
@Plugin(configType = SchemaValidationFilterConfig.class)
public class SchemaValidationProduceRequest
    implements FilterFactory<SchemaValidationFilterConfig, SchemaValidationFilterConfig> {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(SchemaValidationProduceRequest.class);

  private RecordTransformer transformer;
  private ExecutorService executor;
  private GovernanceFailureClassifier failureClassifier;
  private DataGovernanceLogger log;
  private SchemaValidationMeter meter;

  @Override
  public SchemaValidationFilterConfig initialize(
      FilterFactoryContext context,
      SchemaValidationFilterConfig config) throws PluginConfigurationException {
    // Checked before validateConfig because validation dereferences the config.
    Plugins.requireConfig(this, config);
    SchemaValidationFilterConfigs.validateConfig(config);
    // Resolve config provider references once at initialization.
    config = SchemaValidationFilterConfigs.resolveConfig(config);
    // One pool per factory is shared by all filters it creates, sized at 4 threads per processor
    // and capped at 32 (8 cores give 32).
    this.executor = Executors.newFixedThreadPool(
        Math.min(32, Runtime.getRuntime().availableProcessors() * 4));
    // Built from the resolved config so provider references are already substituted.
    this.transformer = new RecordTransformer(config);
    this.failureClassifier = new GovernanceFailureClassifier(config);
    this.log = DataGovernanceLogger.forProduce(config);
    this.meter = SchemaValidationMeter.forProduce(config.route());
    return config;
  }

  @Override
  public SchemaValidationProduceRequestFilter createFilter(
      FilterFactoryContext context,
      SchemaValidationFilterConfig configuration) {
    LOGGER.debug("Creating SchemaValidationProduceRequestFilter");
    // Unlike the fetch filter, this filter is not given the config, because it transforms every
    // produce request.
    return new SchemaValidationProduceRequestFilter(
        transformer, executor, failureClassifier, log, meter);
  }

  @Override
  public void close(SchemaValidationFilterConfig config) {
    if (executor != null) {
      // Transformations already queued or running get up to 5 seconds to finish before the
      // transformer they use is closed below.
      executor.shutdown();
      try {
        executor.awaitTermination(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    if (transformer != null) {
      // log.close() is skipped when transformer.close() throws, so that the failure can still be
      // logged.
      try {
        transformer.close();
        if (log != null) {
          log.close();
        }
      } catch (Exception e) {
        if (log != null) {
          log.closeFailed(e);
        }
      }
    }
  }
}

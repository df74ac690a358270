package io.confluent.gateway.filter.fencing;

import io.confluent.gateway.filter.fencing.config.FencingFilterConfig;
import io.confluent.gateway.filter.fencing.metrics.FencingMeter;
import io.confluent.gateway.filter.fencing.metrics.MicrometerFencingMeter;
import io.confluent.gateway.filter.utils.ResponseUtils;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.protocol.ApiKeys;
import io.kroxylicious.kafka.common.protocol.ApiMessage;
import io.kroxylicious.proxy.filter.FilterContext;
import io.kroxylicious.proxy.filter.RequestFilter;
import io.kroxylicious.proxy.filter.RequestFilterResult;

import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A filter that blocks requests to fence routes.
 * 
 * When active, it will block requests based on the configured scope:
 * - ALL: Block all requests
 * 
 * The filter provides:
 * - A configured error code and message returned to blocked clients
 * - Metrics and logging for each blocked request
 */
public class FencingFilter implements RequestFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(FencingFilter.class);

    private final FencingFilterConfig config;
    private final FencingMeter meter;

    /**
     * Constructs a new FencingFilter with the given configuration.
     *
     * @param config the fencing filter configuration
     */
    public FencingFilter(FencingFilterConfig config) {
        // The default meter is the Micrometer-backed one. The two-argument constructor lets
        // another meter be supplied in its place.
        this(config, new MicrometerFencingMeter());
    }

    /**
     * Constructs a new FencingFilter with the given configuration and meter.
     *
     * @param config the fencing filter configuration
     * @param meter the metrics meter to use
     */
    public FencingFilter(FencingFilterConfig config, FencingMeter meter) {
        this.config = config;
        this.meter = meter;
        LOGGER.info("FencingFilter created with scope={}, error code={}",
        config.scope(), config.errorCode());
    }

    @Override
    public boolean shouldHandleRequest(ApiKeys apiKey, short apiVersion) {
        // Only requests whose API key is in the configured scope reach onRequest. ALL intercepts
        // every API key and NONE intercepts none, so a NONE filter forwards all traffic untouched.
        return config.scope().contains(apiKey);
    }

    @Override
    public CompletionStage<RequestFilterResult> onRequest(ApiKeys apiKey, short apiVersion, RequestHeaderData header,
            ApiMessage request, FilterContext context) {
        
        // The virtual cluster name serves as the route tag on the blocked-request metric.
        String route = context.getVirtualClusterName();
        String apiName = apiKey.name;

        // Record metric and log
        meter.recordBlockedRequest(route, apiName, config.scope().name());
        LOGGER.info("Blocking request from client {} for API {} due to fencing scope {}",
                header.clientId(), apiName, config.scope().name());

        // The request is never forwarded. The client gets the configured error code and message;
        // with the factory defaults for ALL, that is BROKER_NOT_AVAILABLE.
        return ResponseUtils.createFailureResponse(request, context, config.errorCode().code(), config.errorMessage(), false);
    }
}

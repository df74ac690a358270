/*
 * Supplies the DeleteTopics-specific hooks of TopicSplittingHandler. It works on the plain
 * topicNames list: it reads it, narrows a copy of it to one route's names, and reports each
 * rejected name as a TOPIC_AUTHORIZATION_FAILED result.
 */
package io.confluent.gateway.router.dynamic.handlers;

import io.kroxylicious.kafka.common.message.DeleteTopicsRequestData;
import io.kroxylicious.kafka.common.message.DeleteTopicsResponseData;
import io.kroxylicious.kafka.common.protocol.Errors;

import java.util.List;
import java.util.Set;

/**
 * {@code DeleteTopics}: splits the request's {@code topicNames} by route and fans it out; rejected
 * topics are reported with {@code TOPIC_AUTHORIZATION_FAILED}.
 */
public final class DeleteTopicsHandler extends TopicSplittingHandler<DeleteTopicsRequestData, DeleteTopicsResponseData> {

    public DeleteTopicsHandler() {
        super(DeleteTopicsRequestData.class, DeleteTopicsResponseData.class, new DeleteTopicsAggregator());
    }

    @Override
    protected List<String> topicNames(DeleteTopicsRequestData request) {
        // Only topicNames is read. Registry dispatch caps DELETE_TOPICS at version 5 in
        // SupportedApis, and those versions carry the names in this list.
        return request.topicNames();
    }

    @Override
    protected DeleteTopicsRequestData subsetForRoute(DeleteTopicsRequestData request, Set<String> routeTopics) {
        // Keeps request order and any repeats: [x, y, x] with routeTopics {x} gives [x, x].
        List<String> kept = request.topicNames().stream().filter(routeTopics::contains).toList();
        // The duplicate takes the narrowed list, so the caller's request keeps every name.
        return request.duplicate().setTopicNames(kept);
    }

    @Override
    protected DeleteTopicsResponseData emptyResponse() {
        // An empty reply with throttle 0, to which rejected results are appended.
        return new DeleteTopicsResponseData();
    }

    @Override
    protected DeleteTopicsResponseData appendRejected(DeleteTopicsResponseData response, List<String> rejectedTopics) {
        // Each rejected name is added in place to the given response's results, and the same
        // object is returned.
        for (String topic : rejectedTopics) {
            response.responses().add(new DeleteTopicsResponseData.DeletableTopicResult()
                    .setName(topic)
                    .setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code())
                    .setErrorMessage("Topic authorization failed."));
        }
        return response;
    }
}

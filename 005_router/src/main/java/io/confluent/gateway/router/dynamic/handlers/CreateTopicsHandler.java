/*
 * Supplies the CreateTopics-specific hooks of TopicSplittingHandler. These hooks read the topic
 * names from a request, cut a copy of it down to one route's topics, start an empty reply, and add
 * a failure entry for each rejected topic. CreateTopicsAggregator merges the per-route replies.
 */
package io.confluent.gateway.router.dynamic.handlers;

import io.kroxylicious.kafka.common.message.CreateTopicsRequestData;
import io.kroxylicious.kafka.common.message.CreateTopicsResponseData;
import io.kroxylicious.kafka.common.protocol.Errors;

import java.util.List;
import java.util.Set;

/**
 * {@code CreateTopics}: splits the request by route and fans it out; rejected topics are reported
 * with {@code TOPIC_AUTHORIZATION_FAILED}.
 */
public final class CreateTopicsHandler extends TopicSplittingHandler<CreateTopicsRequestData, CreateTopicsResponseData> {

    public CreateTopicsHandler() {
        super(CreateTopicsRequestData.class, CreateTopicsResponseData.class, new CreateTopicsAggregator());
    }

    @Override
    protected List<String> topicNames(CreateTopicsRequestData request) {
        // Names come out in request order; a topic listed twice yields its name twice.
        return request.topics().stream().map(CreateTopicsRequestData.CreatableTopic::name).toList();
    }

    @Override
    protected CreateTopicsRequestData subsetForRoute(CreateTopicsRequestData request, Set<String> routeTopics) {
        CreateTopicsRequestData.CreatableTopicCollection kept = new CreateTopicsRequestData.CreatableTopicCollection();
        // Keeps the request's order: topics a, b, c with routeTopics {a, c} give a request holding
        // a and c.
        request.topics().stream()
                .filter(topic -> routeTopics.contains(topic.name()))
                .map(CreateTopicsRequestData.CreatableTopic::duplicate)
                .forEach(kept::add);
        // setTopics is applied to a duplicate, so the incoming request is left as it was and can
        // be cut again for another route; its other fields come along with the copy.
        return request.duplicate().setTopics(kept);
    }

    @Override
    protected CreateTopicsResponseData emptyResponse() {
        // A reply with no topic results and throttle 0, to which rejections can be added.
        return new CreateTopicsResponseData();
    }

    @Override
    protected CreateTopicsResponseData appendRejected(CreateTopicsResponseData response, List<String> rejectedTopics) {
        // Adds one TOPIC_AUTHORIZATION_FAILED result per rejected name, in place, to the given
        // response, which is then returned; an empty list leaves it unchanged.
        for (String topic : rejectedTopics) {
            response.topics().add(new CreateTopicsResponseData.CreatableTopicResult()
                    .setName(topic)
                    .setErrorCode(Errors.TOPIC_AUTHORIZATION_FAILED.code())
                    .setErrorMessage("Topic authorization failed."));
        }
        return response;
    }
}

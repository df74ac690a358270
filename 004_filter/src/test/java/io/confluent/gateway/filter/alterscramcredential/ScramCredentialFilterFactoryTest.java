/*
 * Drives the SCRAM credential filter directly with Kafka alter and describe user SCRAM credential
 * requests. The factory's initialize builds a manager from the YAML ScramServerConfig, and
 * createFilter wraps that manager. The filter answers requests from the admin user and refuses
 * others. Each test closes the manager in a finally block so it is released even when an assertion
 * fails.
 */
package io.confluent.gateway.filter.alterscramcredential;

import static io.confluent.gateway.filter.testutil.TestFilterContext.FACTORY_CONTEXT;
import static io.confluent.gateway.filter.testutil.TestFilterContext.await;
import static io.confluent.gateway.filter.testutil.TestFilterContext.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.gateway.common.security.ScramServerConfig;
import io.confluent.gateway.filter.testutil.TestFilterContext;
import io.confluent.gateway.filter.testutil.TestFilterContext.Result;
import io.kroxylicious.kafka.common.message.AlterUserScramCredentialsRequestData;
import io.kroxylicious.kafka.common.message.AlterUserScramCredentialsRequestData.ScramCredentialDeletion;
import io.kroxylicious.kafka.common.message.AlterUserScramCredentialsRequestData.ScramCredentialUpsertion;
import io.kroxylicious.kafka.common.message.AlterUserScramCredentialsResponseData;
import io.kroxylicious.kafka.common.message.DescribeUserScramCredentialsRequestData;
import io.kroxylicious.kafka.common.message.DescribeUserScramCredentialsResponseData;
import io.kroxylicious.kafka.common.message.RequestHeaderData;
import io.kroxylicious.kafka.common.protocol.Errors;
import io.kroxylicious.proxy.authentication.Subject;
import io.kroxylicious.proxy.authentication.User;

import java.util.List;

import org.apache.kafka.common.security.scram.internals.ScramFormatter;
import org.apache.kafka.common.security.scram.internals.ScramMechanism;
import org.junit.jupiter.api.Test;

class ScramCredentialFilterFactoryTest {

  @Test
  void adminAltersAndDescribesScramCredentialsAndOthersAreRefused() throws Exception {
    ScramCredentialFilterFactory factory = new ScramCredentialFilterFactory();
    // The admin username decides who may alter credentials. The two tests give different region
    // values for their secret stores.
    ScramCredentialManager manager = factory.initialize(FACTORY_CONTEXT, config(ScramServerConfig.class, """
        admin: {username: admin, password: admin-secret}
        secretStore: {name: scram, provider: {type: AWS, config: {region: scram-alter}}}
        """));
    ScramCredentialFilter filter = (ScramCredentialFilter) factory.createFilter(FACTORY_CONTEXT, manager);
    // Mechanism byte 1 is the type of Kafka's SCRAM_SHA_256. The salted password is derived with
    // the matching formatter over 4096 iterations, the same count stored in the upsertion.
    byte[] salt = "salt".getBytes();
    var alter = new AlterUserScramCredentialsRequestData().setUpsertions(List.of(new ScramCredentialUpsertion()
        .setName("bob").setMechanism((byte) 1).setIterations(4096).setSalt(salt)
        .setSaltedPassword(new ScramFormatter(ScramMechanism.SCRAM_SHA_256).saltedPassword("bob-secret", salt, 4096))));
    var describe = new DescribeUserScramCredentialsRequestData()
        .setUsers(List.of(new DescribeUserScramCredentialsRequestData.UserName().setName("bob")));
    TestFilterContext admin = new TestFilterContext();
    // The filter judges the caller by the subject set on each context: "admin" matches the
    // configured admin, and "bob" does not.
    admin.subject = new Subject(new User("admin"));
    TestFilterContext other = new TestFilterContext();
    other.subject = new Subject(new User("bob"));

    try {
      // The filter's result is passed through await and cast to Result to reach the response
      // message. Describe runs after alter so it can see the stored credential.
      var altered = (AlterUserScramCredentialsResponseData) ((Result) await(
          filter.onAlterUserScramCredentialsRequest((short) 0, new RequestHeaderData(), alter, admin))).message();
      var described = (DescribeUserScramCredentialsResponseData) ((Result) await(
          filter.onDescribeUserScramCredentialsRequest((short) 0, new RequestHeaderData(), describe, admin))).message();
      Result refused = (Result) await(
          filter.onAlterUserScramCredentialsRequest((short) 0, new RequestHeaderData(), alter, other));

      assertEquals(Errors.NONE.code(), altered.results().get(0).errorCode());
      var info = described.results().get(0).credentialInfos().get(0);
      // Describe returns the mechanism and iteration count that were stored, not the salted
      // password.
      assertEquals(List.of((byte) 1, 4096), List.of(info.mechanism(), info.iterations()));
      assertEquals(Errors.CLUSTER_AUTHORIZATION_FAILED.code(),
          ((AlterUserScramCredentialsResponseData) refused.message()).results().get(0).errorCode());
      // A refused alter also asks for the connection to be closed, besides giving
      // CLUSTER_AUTHORIZATION_FAILED.
      assertTrue(refused.closeConnection());
    } finally {
      factory.close(manager);
    }
  }

  @Test
  void deletingOneMechanismKeepsTheOther() {
    ScramCredentialFilterFactory factory = new ScramCredentialFilterFactory();
    ScramCredentialManager manager = factory.initialize(FACTORY_CONTEXT, config(ScramServerConfig.class, """
        admin: {username: admin, password: admin-secret}
        secretStore: {name: scram, provider: {type: AWS, config: {region: scram-delete}}}
        """));
    ScramCredentialFilter filter = (ScramCredentialFilter) factory.createFilter(FACTORY_CONTEXT, manager);
    TestFilterContext admin = new TestFilterContext();
    admin.subject = new Subject(new User("admin"));
    var describe = new DescribeUserScramCredentialsRequestData()
        .setUsers(List.of(new DescribeUserScramCredentialsRequestData.UserName().setName("carol")));

    try {
      // Stores a credential for carol under both mechanism types, 1 and 2, before one is deleted.
      for (byte mechanism : new byte[] {1, 2}) {
        assertEquals(Errors.NONE.code(), alter(filter, admin, new AlterUserScramCredentialsRequestData().setUpsertions(
            List.of(new ScramCredentialUpsertion().setName("carol").setMechanism(mechanism).setIterations(4096)
                .setSalt("salt".getBytes()).setSaltedPassword("salted".getBytes())))));
      }
      // Deletes only mechanism 1, and describe then lists mechanism 2 alone, so deleting one
      // mechanism does not remove the user's other credential.
      assertEquals(Errors.NONE.code(), alter(filter, admin, new AlterUserScramCredentialsRequestData().setDeletions(
          List.of(new ScramCredentialDeletion().setName("carol").setMechanism((byte) 1)))));
      var described = (DescribeUserScramCredentialsResponseData) ((Result) await(
          filter.onDescribeUserScramCredentialsRequest((short) 0, new RequestHeaderData(), describe, admin))).message();
      assertEquals(List.of((byte) 2), described.results().get(0).credentialInfos().stream()
          .map(DescribeUserScramCredentialsResponseData.CredentialInfo::mechanism).toList());
    } finally {
      factory.close(manager);
    }
  }

  /**
   * Sends one alter request and returns the error code of its first result.
   */
  private static short alter(ScramCredentialFilter filter, TestFilterContext context,
      AlterUserScramCredentialsRequestData request) {
    return ((AlterUserScramCredentialsResponseData) ((Result) await(filter.onAlterUserScramCredentialsRequest(
        (short) 0, new RequestHeaderData(), request, context))).message()).results().get(0).errorCode();
  }
}

// Stand-in for the schema registry's exception helpers: tells network failures apart.
package io.confluent.kafka.schemaregistry.utils;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class ExceptionUtils {

  private ExceptionUtils() {
  }

  /** True for a refused, reset, unreachable or timed-out connection and an unknown host. */
  public static boolean isNetworkConnectionException(Throwable t) {
    return t instanceof SocketException
        || t instanceof SocketTimeoutException
        || t instanceof UnknownHostException;
  }
}

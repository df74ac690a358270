// Stand-in for the schema registry's parsed Protobuf schema (package and top-level message names only).
package io.confluent.kafka.schemaregistry.protobuf;

import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The .proto text is not compiled: only its package and top-level message names are read, and
 * payloads are checked as protobuf wire data.
 */
public class ProtobufSchema implements ParsedSchema {

  static final String TYPE = "PROTOBUF";
  private static final Pattern TOKENS = Pattern.compile(
      "//[^\\n]*|/\\*.*?\\*/|\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|[{}]"
          + "|\\bpackage\\s+([\\w.]+)\\s*;|\\bmessage\\s+(\\w+)", Pattern.DOTALL);

  private final String text;
  private final String packageName;
  private final List<String> messages = new ArrayList<>();

  ProtobufSchema(String text) {
    this.text = text.trim();
    String pkg = null;
    int depth = 0;
    Matcher m = TOKENS.matcher(text);
    while (m.find()) {
      String token = m.group();
      if (token.equals("{")) {
        depth++;
      } else if (token.equals("}")) {
        depth--;
      } else if (m.group(1) != null && depth == 0) {
        pkg = m.group(1);
      } else if (m.group(2) != null && depth == 0) {
        messages.add(m.group(2));
      }
      if (depth < 0) {
        break;
      }
    }
    if (depth != 0 || messages.isEmpty()) {
      throw new IllegalArgumentException("Invalid Protobuf schema: unbalanced braces or no message");
    }
    this.packageName = pkg;
  }

  /** Number of top-level messages, which bounds the first message index of a payload. */
  public int messageCount() {
    return messages.size();
  }

  @Override
  public String schemaType() {
    return TYPE;
  }

  /** Full name of the first top-level message. */
  @Override
  public String name() {
    return packageName != null ? packageName + "." + messages.get(0) : messages.get(0);
  }

  @Override
  public String canonicalString() {
    return text;
  }
}

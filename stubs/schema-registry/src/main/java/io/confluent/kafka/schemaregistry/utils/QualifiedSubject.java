// Stand-in for the schema registry's qualified subject helper (":.context:subject" names).
package io.confluent.kafka.schemaregistry.utils;

public final class QualifiedSubject {

  private QualifiedSubject() {
  }

  /** Turns "ctx", ".ctx" or ":.ctx:" into the subject prefix ":.ctx:"; empty stays empty. */
  public static String normalizeContext(String context) {
    if (context == null || context.isEmpty()) {
      return "";
    }
    String name = context;
    if (name.startsWith(":")) {
      name = name.substring(1);
    }
    if (name.endsWith(":")) {
      name = name.substring(0, name.length() - 1);
    }
    if (!name.startsWith(".")) {
      name = "." + name;
    }
    return ":" + name + ":";
  }
}

// Stand-in for the serdes' schema id holder: a numeric id or a GUID read from a record.
package io.confluent.kafka.serializers.schema.id;

import java.util.UUID;

public class SchemaId {

  private final String schemaType;
  private int id = -1;
  private UUID guid;

  /** An empty holder for an id of this schema type ("" when not known yet). */
  public SchemaId(String schemaType) {
    this.schemaType = schemaType;
  }

  public int getId() {
    return id;
  }

  void setId(int id) {
    this.id = id;
  }

  /** The GUID when the record named its schema by GUID, else null. */
  public UUID getGuid() {
    return guid;
  }

  void setGuid(UUID guid) {
    this.guid = guid;
  }

  @Override
  public String toString() {
    return (schemaType.isEmpty() ? "" : schemaType + " ") + (guid != null ? "guid=" + guid : "id=" + id);
  }
}

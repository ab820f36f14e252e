// Stand-in for the host platform's designer entity metadata (used as a type only).
package kd.bos.metadata.entity;

public class EntityMetadata {
}

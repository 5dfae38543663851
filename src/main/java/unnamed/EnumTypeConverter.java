/*
 * Declares a map type for EnumKind values with no members of its own.
 */
package unnamed;

final class EnumTypeConverter implements EnumLiteMap<EnumProtos.EnumKinds.EnumKind> {
}

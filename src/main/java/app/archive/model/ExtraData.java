package app.archive.model;

/**
 * Adds no fields beyond ZipHeader and is told apart only by its type.
 */
public final class ExtraData extends ZipHeader {
}

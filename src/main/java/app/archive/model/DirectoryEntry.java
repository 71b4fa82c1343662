/*
 * Concrete FileHeader subtype that adds no fields or behaviour of its own.
 */
package app.archive.model;

public final class DirectoryEntry extends FileHeader {
}

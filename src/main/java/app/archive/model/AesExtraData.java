/*
 * Empty ZipHeader subtype; HeaderList creates one while constructing itself.
 */
package app.archive.model;

import net.lingala.zip4j.model.ZipHeader;

public final class AesExtraData extends ZipHeader {
}

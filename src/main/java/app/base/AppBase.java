/*
 * Abstract base that adds nothing of its own to NameDecoder.
 */
package app.base;

import app.util.NameDecoder;

public abstract class AppBase extends NameDecoder {
}

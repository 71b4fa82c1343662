package com.draronex.diagnostic.framework;

/**
 * Adds no members of its own to SessionState.
 */
public final class DefaultSession extends SessionState {
}

/*
 * Declares a MessageQueue subclass that also implements ServiceTag and adds no members.
 */
package com.draronex.diagnostic.framework;

public class BaseDevice extends MessageQueue implements ServiceTag {
}

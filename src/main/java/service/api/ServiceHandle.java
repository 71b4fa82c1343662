/*
 * A marker interface: it adds no members to BaseHandle.
 */
package service.api;

import handle.BaseHandle;

public interface ServiceHandle extends BaseHandle {
}

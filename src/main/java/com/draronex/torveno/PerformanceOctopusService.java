/*
 * A service that installs a PerformanceOctopusServiceImpl as its binder, passing it the inherited
 * clientRegistry, serviceRegistry and processor.
 */
package com.draronex.torveno;

import com.draronex.diagnostic.framework.AIDLService;

public class PerformanceOctopusService extends AIDLService {
    public PerformanceOctopusService() {
        binder = new PerformanceOctopusServiceImpl(clientRegistry, serviceRegistry, processor);
    }
}

/*
 * Abstract base that passes a device's name to HandlerMachine.
 */
package app.comm.channel;

import com.draronex.diagnostic.framework.HandlerMachine;

public abstract class BaseDevice extends HandlerMachine {

    public BaseDevice(String name) {
        super(name);
    }
}

/*
 * Base class that gives a DavmListener implementation a public name field.
 */
package app.pelnezo;

public abstract class AbstractDavmHandler implements DavmListener {
    public String name;
}

/*
 * Serializable holder for a package name and a state string. Both stay null until set, and the
 * setters store values without validation.
 */
package app.mireza;

import java.io.Serializable;

public final class PackageStatus implements Serializable
{
    private String packageName;

    private String state;

    public final String getPackageName()
    {
        return packageName;
    }

    public final String getState()
    {
        return state;
    }

    public final void setPackageName(String _packagename_)
    {
        this.packageName = _packagename_;
    }

    public final void setState(String _state_)
    {
        this.state = _state_;
    }
}

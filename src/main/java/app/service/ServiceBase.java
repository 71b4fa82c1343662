/*
 * Holds the id, name and notify action of a service target; ServiceConnector passes the id and
 * notify action when registering.
 */
package app.service;

public abstract class ServiceBase implements ServiceTarget {

    private long id;
    private String name;
    private String notifyAction;

    @Override
    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String getNotifyAction() {
        return this.notifyAction;
    }

    /**
     * Must be set before connect(), since the id is read at registration and on every call.
     */
    public void setId(long id) {
        this.id = id;
    }


    public void setName(String name) {
        this.name = name;
    }


    public void setNotifyAction(String notifyAction) {
        this.notifyAction = notifyAction;
    }

}

package app.database;

import java.io.Serializable;

/**
 * Base of the models that hold one row of the app database.
 */
public abstract class DatabaseModel implements Serializable {
}

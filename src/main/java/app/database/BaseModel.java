package app.database;

/**
 * Base of the models of small link tables.
 */
public abstract class BaseModel extends DatabaseModel {
}

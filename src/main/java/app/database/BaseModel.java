package app.database;

public class BaseModel {
}

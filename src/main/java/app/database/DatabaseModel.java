package app.database;

public class DatabaseModel {
}

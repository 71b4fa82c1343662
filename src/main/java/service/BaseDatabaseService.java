package service;

public abstract class BaseDatabaseService {
}

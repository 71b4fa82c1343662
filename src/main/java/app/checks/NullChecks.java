package app.checks;

public class NullChecks {
}

package lookup;

public class FormatLookup {
}

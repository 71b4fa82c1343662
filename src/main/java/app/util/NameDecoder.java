package app.util;

public class NameDecoder {
}

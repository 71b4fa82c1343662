package flags;

/**
 * Process-wide diagnosis flags. enabled is set by the command handler before a pending request is
 * written back to the engine.
 */
public final class DiagnosisFlags {
    public static volatile boolean enabled;

    private DiagnosisFlags() {
    }
}

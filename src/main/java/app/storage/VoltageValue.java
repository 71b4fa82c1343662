package app.storage;

/**
 * A reading of the vehicle voltage at the VCI's pin, as the engine's readVehicleVoltage returns it
 * (DiagnosticRunner.buildVoltageInfo); it goes to the UI as JSON.
 */
public class VoltageValue {
    /** True when the VCI answered the reading. */
    public boolean valid;
    /** The raw reading of the VCI. */
    public short voltage;
}

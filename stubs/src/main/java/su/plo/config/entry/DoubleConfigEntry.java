/*
 * Plain stand-in for Plasmo Voice's decimal config entry: set clamps to [min, max].
 */
package su.plo.config.entry;

public class DoubleConfigEntry extends ConfigEntry<Double> {
    private final double min, max;

    public DoubleConfigEntry(double defaultValue, double min, double max) {
        super(defaultValue);
        this.min = min; this.max = max;
    }

    @Override public void set(Double value) { super.set(Math.max(min, Math.min(max, value))); }
    public double getMin() { return min; }
    public double getMax() { return max; }
}

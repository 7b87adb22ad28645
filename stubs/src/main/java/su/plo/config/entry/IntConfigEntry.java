/*
 * Plain stand-in for Plasmo Voice's integer config entry: set clamps to [min, max].
 */
package su.plo.config.entry;

public class IntConfigEntry extends ConfigEntry<Integer> {
    private final int min, max;

    public IntConfigEntry(int defaultValue, int min, int max) {
        super(defaultValue);
        this.min = min; this.max = max;
    }

    @Override public void set(Integer value) { super.set(Math.max(min, Math.min(max, value))); }
    public int getMin() { return min; }
    public int getMax() { return max; }
}

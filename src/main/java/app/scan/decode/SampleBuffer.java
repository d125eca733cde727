package app.scan.decode;

/**
 * Each buffer owns a PlanStore, but the cached key and plan are static and shared.
 */
public class SampleBuffer {
    public byte[] bits;       // Raw bit matrix
    public int size;          // Buffer dimension
    public int orientation;   // Orientation (0-3)
    public PlanStore cache;   // Plan cache instance

    public SampleBuffer() {
        cache = new PlanStore();
    }
}

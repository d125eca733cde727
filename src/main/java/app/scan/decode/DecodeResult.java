package app.scan.decode;

/**
 * Header values and scaled plan masks passed to the color and fallback decoders.
 */
public class DecodeResult {
    public int checksum;      // Expected checksum of the decoded payload
    public int orientation;   // Orientation (0-3)
    public int length;        // Payload length
    public int[][][] layers;  // Sampling masks, one per plan layer
}

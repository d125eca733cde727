package app.scan.decode;

/**
 * Header values and scaled plan masks passed to the color and fallback decoders.
 */
public class DecodeResult {
    public int mask;   // Expected checksum of the decoded payload
    public int mode;   // Orientation (0-3)
    public int code;   // Payload length
    public int[][][] layers;  // Sampling masks, one per plan layer
}

package app.scan.decode;

/**
 * Working values of the plan-based Reed-Solomon pass.
 */
public class DecodeState {
    public byte[] bits;       // Binarized grid, -1 for a set bit
    public int size;          // Grid dimension
    public int orientation;   // Orientation (0-3)
    public int symbolBits;    // Bits per Reed-Solomon symbol
    public int eccCount;      // Correctable symbols, half the check symbols
    public int maxSymbols;    // Block length, 2^symbolBits - 1
    public int totalBits;     // Bits read from the grid
    public int[] symbols;     // The block being filled
    public int bitCount;      // Bits read so far
}

package app.scan.decode;

/**
 * The binarized grid: size rows of size cells, -1 for a set bit.
 */
public class RawBits {
    public byte[] bits;
    public int size;
}

package app.scan.decode;

/**
 * The last pass, on the detector's image with each channel binarized on its own: a cell carries 1
 * when at least two of its three channels are above 127.
 */
public class FallbackDecoder extends ColorDecoder {
    @Override
    protected boolean isSet(int pixel) {
        int set = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            if ((pixel >> shift & 255) > 127) set++;
        }
        return set >= 2;
    }
}

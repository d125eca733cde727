package app.scan.decode;

/**
 * The colour pass: reads the payload from the colour image with the plan-based pass's walk. A cell
 * carries 1 when its red channel is above 127, so red and white cells are 1 and black, green and
 * blue cells are 0.
 */
public class ColorDecoder {
    public byte[] decode(PixelGrid image, DecodeResult result) {
        int length = result.length;
        int symbolBits = 8;
        if (length > 160 && length <= 750) {
            symbolBits = 10;
        } else if (length > 750 && length <= 3000) {
            symbolBits = 12;
        }
        int eccCount = Math.max(length >> 2, 2);
        int maxSymbols = (1 << symbolBits) - 1;
        int totalBits = (length << 3) + (eccCount * symbolBits << 1);
        if (totalBits % symbolBits != 0) {
            totalBits = (totalBits / symbolBits + 1) * symbolBits;
        }
        int size = image.width;
        int last = size - 1;
        // Layers are tried from last to first; the first whose output matches the checksum wins.
        for (int layerIdx = result.layers.length - 1; layerIdx >= 0; layerIdx--) {
            int[][] mask = result.layers[layerIdx];
            int[] symbols = new int[maxSymbols];
            int bitCount = 0;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (mask[y][x] != 1 || bitCount >= maxSymbols * symbolBits || bitCount >= totalBits) continue;
                    // The mask is in orientation-0 coordinates; turn the cell to the symbol's.
                    int row;
                    int col;
                    if (result.orientation == 0) {
                        row = y;
                        col = x;
                    } else if (result.orientation == 1) {
                        row = x;
                        col = last - y;
                    } else if (result.orientation == 2) {
                        row = last - y;
                        col = last - x;
                    } else {
                        row = last - x;
                        col = y;
                    }
                    int sym = bitCount / symbolBits;
                    symbols[sym] = symbols[sym] << 1 | (isSet(image.pixels[row * size + col]) ? 1 : 0);
                    bitCount++;
                }
            }
            byte[] data = new RsDecoder(symbolBits, eccCount).decode(symbols);
            if (Checksum.compute(data) == result.checksum) {
                return data;
            }
        }
        return null;
    }

    protected boolean isSet(int pixel) {
        return (pixel >> 16 & 255) > 127;
    }
}

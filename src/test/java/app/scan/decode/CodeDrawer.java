package app.scan.decode;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import java.nio.charset.Charset;

/**
 * Draws a code the way MatrixDecoder reads it: finder patterns in the four corners, the header at
 * columns 10-25 (checksum in rows 0 and 1, plan key in rows 2 and 3, length in row 4, a light cell
 * a 1), and the Reed-Solomon block in the plan's cells, then turned for the orientation.
 */
public final class CodeDrawer {
    public static final int WHITE = 0xFFFFFFFF;
    public static final int BLACK = 0xFF000000;

    /** A one-layer plan in which every cell outside the reserved areas carries data. */
    public static byte[] plan() {
        return new byte[8192];
    }

    /**
     * Cell colours, size by size: data bits 1 in colour one and 0 in colour zero; the first bit of
     * each of the first wrongSymbols symbols is inverted.
     */
    public static int[][] draw(String text, long planKey, byte[] plan, int size, int turns, int one, int zero,
                        int wrongSymbols) {
        byte[] payload = text.getBytes(Charset.forName("GBK"));
        int length = payload.length;
        int symbolBits = length > 750 ? 12 : length > 160 ? 10 : 8;
        int eccCount = Math.max(length >> 2, 2);
        int dataSymbols = (length * 8 + symbolBits - 1) / symbolBits;
        GenericGF field = symbolBits == 12 ? GenericGF.AZTEC_DATA_12
                : symbolBits == 10 ? GenericGF.AZTEC_DATA_10 : GenericGF.QR_CODE_FIELD_256;
        // zxing's order, highest degree first: the data reversed, then the check symbols reversed.
        int[] encoded = new int[dataSymbols + 2 * eccCount];
        for (int bit = 0; bit < length * 8; bit++) {
            int symbol = bit / symbolBits;
            int value = payload[bit >> 3] >> (7 - (bit & 7)) & 1;
            encoded[dataSymbols - 1 - symbol] |= value << (symbolBits - 1 - bit % symbolBits);
        }
        new ReedSolomonEncoder(field).encode(encoded, 2 * eccCount);
        int[] block = new int[encoded.length];
        for (int i = 0; i < block.length; i++) block[i] = encoded[encoded.length - 1 - i];
        for (int i = 0; i < wrongSymbols; i++) block[i] ^= 1 << (symbolBits - 1);

        boolean[][] light = new boolean[size][size];
        for (boolean[] row : light) java.util.Arrays.fill(row, true);
        int[][] cells = new int[size][size];
        for (int[] row : cells) java.util.Arrays.fill(row, WHITE);
        for (int corner = 0; corner < 4; corner++) {
            int top = corner < 2 ? 0 : size - 9;
            int left = corner % 2 == 0 ? 0 : size - 9;
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    int ring = Math.max(Math.abs(i - 4), Math.abs(j - 4));
                    light[top + i][left + j] = ring == 3 || ring == 0;
                }
            }
        }
        int checksum = Checksum.compute(payload);
        int[] header = {checksum, checksum, (int) (planKey & 0xFF), (int) (planKey & 0xFF), length};
        for (int row = 0; row < header.length; row++) {
            for (int i = 0; i < 16; i++) light[row][10 + i] = (header[row] >> (15 - i) & 1) == 1;
        }
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) cells[y][x] = light[y][x] ? WHITE : BLACK;
        }
        int bit = 0;
        int totalBits = block.length * symbolBits;
        for (int y = 0; y < size && bit < totalBits; y++) {
            for (int x = 0; x < size && bit < totalBits; x++) {
                int planBit = (y * 256 / size) * 256 + x * 256 / size;
                boolean reserved = (y < 10 || y >= size - 10) && (x < 10 || x >= size - 10)
                        || y < 6 && x >= 10 && x < 26;
                if (reserved || (plan[planBit >> 3] >> (7 - planBit % 8) & 1) == 1) continue;
                int value = block[bit / symbolBits] >> (symbolBits - 1 - bit % symbolBits) & 1;
                cells[y][x] = value == 1 ? one : zero;
                bit++;
            }
        }
        for (int t = 0; t < turns; t++) {
            int[][] turned = new int[size][size];
            for (int r = 0; r < size; r++) {
                for (int c = 0; c < size; c++) turned[c][size - 1 - r] = cells[r][c];
            }
            cells = turned;
        }
        return cells;
    }

    /** ARGB pixels, width by height, white, with the cells drawn cellPixels wide at (left, top). */
    public static int[] render(int[][] cells, int cellPixels, int left, int top, int width, int height) {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, WHITE);
        for (int y = 0; y < cells.length * cellPixels; y++) {
            for (int x = 0; x < cells.length * cellPixels; x++) {
                pixels[(top + y) * width + left + x] = cells[y / cellPixels][x / cellPixels];
            }
        }
        return pixels;
    }
}

package app.scan.decode;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Corrects a block of 2^symbolBits - 1 symbols: 2*eccCount check symbols first, then the data
 * symbols, then a zero tail that shortens the code.
 */
public class RsDecoder {
    private final int symbolBits;
    private final int eccCount;

    public RsDecoder(int symbolBits, int eccCount) {
        this.symbolBits = symbolBits;
        this.eccCount = eccCount;
    }

    /**
     * Returns the data symbols packed MSB first into bytes, trailing zero bytes dropped, or null
     * when the block can't be corrected.
     */
    public byte[] decode(int[] symbols) {
        int n = symbols.length;
        int checkSymbols = eccCount * 2;
        if (checkSymbols >= n) return null;
        GenericGF field = symbolBits == 12 ? GenericGF.AZTEC_DATA_12
                : symbolBits == 10 ? GenericGF.AZTEC_DATA_10 : GenericGF.QR_CODE_FIELD_256;
        // zxing takes the highest-degree symbol first, so the block is reversed for it.
        int[] received = new int[n];
        for (int i = 0; i < n; i++) {
            received[n - 1 - i] = symbols[i];
        }
        try {
            new ReedSolomonDecoder(field).decode(received, checkSymbols);
        } catch (ReedSolomonException e) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int value = 0;
        int bits = 0;
        for (int i = checkSymbols; i < n; i++) {
            int symbol = received[n - 1 - i];
            for (int b = symbolBits - 1; b >= 0; b--) {
                value = value << 1 | (symbol >> b & 1);
                if (++bits == 8) {
                    out.write(value);
                    value = 0;
                    bits = 0;
                }
            }
        }
        byte[] data = out.toByteArray();
        int length = data.length;
        while (length > 0 && data[length - 1] == 0) length--;
        return Arrays.copyOf(data, length);
    }
}

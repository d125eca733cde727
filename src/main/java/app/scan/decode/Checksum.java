package app.scan.decode;

/**
 * The 16-bit check carried in the header: CRC-16/CCITT-FALSE (polynomial 0x1021, start 0xFFFF).
 */
public class Checksum {
    /**
     * Returns the check of data, or -1 for null so that a block that could not be corrected never
     * matches.
     */
    public static int compute(byte[] data) {
        if (data == null) return -1;
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}

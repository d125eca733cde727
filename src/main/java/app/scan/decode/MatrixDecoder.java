/*
 * Decodes a detected square symbol into text. decode runs the detector on the pixels and binarizes
 * the cropped image into a square grid of cells. It then reads a 16-bit header, checksum and
 * length from fixed, duplicated rows, trying four orientations until the copies agree. The header
 * yields a plan key, and the plan bytes come from a static cache in PlanStore, a local SQLite
 * table or a fetch; each 8192-byte block becomes a sampling mask. Masked cells are packed into
 * symbols, and an RsDecoder candidate is checked against the checksum; if none matches, a
 * color-classified image and then the detector's own image go to two further decoders.
 */
package app.scan.decode;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds helper instances that every decode call reuses, and each call overwrites their fields.
 */
public class MatrixDecoder {
    /**
     * Set on each call that gets past detection; the standard decoding path reads its bits and
     * size.
     */
    public RawBits rawData;
    public QrDetector detector;
    public SampleBuffer buffer;
    /**
     * Reused across calls, so values written by one call stay in place until the next call
     * overwrites them.
     */
    public DecodeState decodeParams;
    public ColorDecoder colorDecoder;
    public FallbackDecoder fallbackDecoder;

    /**
     * Builds one of each helper; the SampleBuffer constructor also creates the PlanStore used for
     * plan lookups.
     */
    public MatrixDecoder() {
        detector = new QrDetector();
        buffer = new SampleBuffer();
        decodeParams = new DecodeState();
        colorDecoder = new ColorDecoder();
        fallbackDecoder = new FallbackDecoder();
    }

    /**
     * Returns null when detection fails, when no orientation gives matching header and checksum
     * copies that are not all ones, when no plan is found, or when all three decoders fail. invert
     * is passed only to detect.
     */
    public String decode(int[] pixels, int width, int height, boolean invert) {
        // The detector reads its input from these fields, so they must be set before detect is
        // called.
        detector.pixels = pixels;
        detector.width = width;
        detector.height = height;

        boolean detected = detector.detect(invert);
        if (!detected) return null;

        // Convert to raw bits
        RawBits raw = new RawBits();
        // After a successful detect, result holds the cropped image. Its width is used as the grid
        // size, so the grid is treated as square.
        PixelGrid img = detector.result;
        byte[] grayscale = new byte[img.width * img.height];
        raw.size = img.width;

        // The same array is passed as source and destination, so the binarized cells replace the
        // gray values. A cell equal to -1 counts as a 1 bit in every read below.
        detector.toGrayscale(img.pixels, grayscale);
        detector.binarizeRows(grayscale, grayscale, img.width, img.height);
        raw.bits = grayscale;
        rawData = raw;

        // buffer and raw share this one array.
        buffer.bits = grayscale;
        buffer.size = raw.size;
        buffer.orientation = 0;

        // Read the header and its checksum
        int header = 0;
        int headerCopy = 0;
        // header and headerCopy are two copies of one field, in rows 2 and 3 at columns 10..25.
        // With size 40 they start at cells 90 and 130.
        int offset = raw.size * 2 + 10;
        int offset2 = raw.size * 3 + 10;

        // Each pass shifts left and then adds the cell, so column 10 ends up as the top bit of the
        // 16-bit value.
        for (int i = 10; i < 26; i++) {
            header <<= 1;
            headerCopy <<= 1;
            if (buffer.bits[offset] == -1) header++;
            if (buffer.bits[offset2] == -1) headerCopy++;
            offset++;
            offset2++;
        }
        // A mismatch marks the field unreadable with -1; the value 65535, with all sixteen cells
        // set, is also rejected below.
        if (header != headerCopy) header = -1;

        int checksum = 0;
        int checksumCopy = 0;
        // checksum comes from row 0 and its copy checksumCopy from row 1, in the same columns.
        offset = buffer.size + 10;
        offset2 = 10;

        for (int i = 10; i < 26; i++) {
            checksum <<= 1;
            checksumCopy <<= 1;
            if (buffer.bits[offset2] == -1) checksum++;
            if (buffer.bits[offset] == -1) checksumCopy++;
            offset2++;
            offset++;
        }
        if (checksum != checksumCopy) checksum = -1;

        // Try the other orientations
        if (header == -1 || checksum == -1 || header == 65535 || checksum == 65535) {
            // Orientation 1, the symbol turned 90 degrees. The same fields are read down columns
            // size-3/size-4 and size-1/size-2, starting at row 10. From here on orientation is the
            // orientation and selects the layout of every later read.
            buffer.orientation = 1;
            // Row 10, column size-3 for the header and column size-4 for its copy; with size 40
            // the header starts at index 437. Each step adds size to move down one row.
            offset = buffer.size * 11 - 3;
            offset2 = buffer.size * 11 - 4;

            header = 0;
            headerCopy = 0;
            for (int i = 10; i < 26; i++) {
                header <<= 1;
                headerCopy <<= 1;
                if (buffer.bits[offset] == -1) header++;
                if (buffer.bits[offset2] == -1) headerCopy++;
                offset += buffer.size;
                offset2 += buffer.size;
            }
            if (header != headerCopy) header = -1;

            checksum = 0;
            checksumCopy = 0;
            // The checksum comes from column size-1 and its copy from column size-2.
            offset = buffer.size * 11 - 1;
            offset2 = buffer.size * 11 - 2;

            for (int i = 10; i < 26; i++) {
                checksum <<= 1;
                checksumCopy <<= 1;
                if (buffer.bits[offset] == -1) checksum++;
                if (buffer.bits[offset2] == -1) checksumCopy++;
                offset += buffer.size;
                offset2 += buffer.size;
            }
            if (checksum != checksumCopy) checksum = -1;
        }

        // Orientation 2 is the symbol turned upside down. The header pair sits in rows size-3 and
        // size-4 and the checksum pair in rows size-1 and size-2, read leftward from column
        // size-11. The offset size*(size-3)-11 equals row size-4, column size-11.
        if (header == -1 || checksum == -1 || header == 65535 || checksum == 65535) {
            buffer.orientation = 2;
            offset = buffer.size * (buffer.size - 3) - 11;
            offset2 = buffer.size * (buffer.size - 2) - 11;

            header = 0;
            headerCopy = 0;
            for (int i = 10; i < 26; i++) {
                header <<= 1;
                headerCopy <<= 1;
                if (buffer.bits[offset2] == -1) header++;
                if (buffer.bits[offset] == -1) headerCopy++;
                offset2--;
                offset--;
            }
            if (header != headerCopy) header = -1;

            checksum = 0;
            checksumCopy = 0;
            offset = buffer.size * buffer.size - 11;
            offset2 = buffer.size * (buffer.size - 1) - 11;

            for (int i = 10; i < 26; i++) {
                checksum <<= 1;
                checksumCopy <<= 1;
                if (buffer.bits[offset] == -1) checksum++;
                if (buffer.bits[offset2] == -1) checksumCopy++;
                offset--;
                offset2--;
            }
            if (checksum != checksumCopy) checksum = -1;
        }

        // Orientation 3 reads up columns 2 and 3 for the header pair and up columns 0 and 1 for
        // the checksum pair, starting at row size-11.
        if (header == -1 || checksum == -1 || header == 65535 || checksum == 65535) {
            buffer.orientation = 3;
            offset = buffer.size * (buffer.size - 11) + 3;
            offset2 = buffer.size * (buffer.size - 11) + 2;

            header = 0;
            headerCopy = 0;
            for (int i = 10; i < 26; i++) {
                header <<= 1;
                headerCopy <<= 1;
                if (buffer.bits[offset2] == -1) header++;
                if (buffer.bits[offset] == -1) headerCopy++;
                offset2 -= buffer.size;
                offset -= buffer.size;
            }
            if (header != headerCopy) header = -1;

            checksum = 0;
            checksumCopy = 0;
            offset = buffer.size * (buffer.size - 11);
            offset2 = buffer.size * (buffer.size - 11) + 1;

            for (int i = 10; i < 26; i++) {
                checksum <<= 1;
                checksumCopy <<= 1;
                if (buffer.bits[offset] == -1) checksum++;
                if (buffer.bits[offset2] == -1) checksumCopy++;
                offset -= buffer.size;
                offset2 -= buffer.size;
            }
            if (checksum != checksumCopy) checksum = -1;
        }

        // If all four orientations fail, decoding stops; otherwise orientation stays at the first
        // one that passed.
        if (header == -1 || checksum == -1 || header == 65535 || checksum == 65535) {
            return null;
        }

        // Decode the header
        long planKey = header & 0xFF;
        // The low 8 bits of header start the plan key. Bit 8 set means extension rows follow.
        boolean noExtensionRows = ((header >> 8) & 1) == 0;
        // count ends as the number of extension rows read, from 0 to 4, and later blanks those
        // rows in every mask.
        int count = 0;

        if (!noExtensionRows) {
            boolean more;
            do {
                int data = 0;
                // In orientation 0, extension rows run inward from the bottom edge: row size-1,
                // then size-2. The other branches read the same cells under each rotation.
                if (buffer.orientation == 0) {
                    int pos = 10 + buffer.size * (buffer.size - 1 - count);
                    for (int i = 10; i < 26; i++) {
                        data <<= 1;
                        if (buffer.bits[pos] == -1) data++;
                        pos++;
                    }
                } else if (buffer.orientation == 1) {
                    int pos = count + buffer.size * 10;
                    for (int i = 10; i < 26; i++) {
                        data <<= 1;
                        if (buffer.bits[pos] == -1) data++;
                        pos += buffer.size;
                    }
                } else if (buffer.orientation == 2) {
                    int pos = buffer.size - 11 + buffer.size * count;
                    for (int i = 10; i < 26; i++) {
                        data <<= 1;
                        if (buffer.bits[pos] == -1) data++;
                        pos--;
                    }
                } else {
                    int pos = buffer.size * (buffer.size - 10) - 1 - count;
                    for (int i = 10; i < 26; i++) {
                        data <<= 1;
                        if (buffer.bits[pos] == -1) data++;
                        pos -= buffer.size;
                    }
                }
                // The low 15 bits of each chunk go above the 8 header bits: chunk 0 fills key bits
                // 8 to 22 and chunk 1 fills bits 23 to 37.
                planKey |= ((long) data & 0x7FFFL) << (count * 15 + 8);
                // Bit 15 set means another key chunk follows
                more = (data >> 15 & 1) != 0;
            } while (++count < 4 && more);
        }

        // length is the 16-bit value in row 4 for orientation 0, in column size-5 going down from
        // row 10 for orientation 1, and in the matching rotated cells otherwise.
        int length = 0;
        if (buffer.orientation == 0) {
            int pos = 10 + buffer.size * 4;
            for (int i = 10; i < 26; i++) {
                length <<= 1;
                if (buffer.bits[pos] == -1) length++;
                pos++;
            }
        } else if (buffer.orientation == 1) {
            int pos = buffer.size * 11 - 5;
            for (int i = 10; i < 26; i++) {
                length <<= 1;
                if (buffer.bits[pos] == -1) length++;
                pos += buffer.size;
            }
        } else if (buffer.orientation == 2) {
            int pos = buffer.size * (buffer.size - 4) - 11;
            for (int i = 10; i < 26; i++) {
                length <<= 1;
                if (buffer.bits[pos] == -1) length++;
                pos--;
            }
        } else {
            int pos = buffer.size * (buffer.size - 11) + 4;
            for (int i = 10; i < 26; i++) {
                length <<= 1;
                if (buffer.bits[pos] == -1) length++;
                pos -= buffer.size;
            }
        }

        // Look up the plan: in-memory cache, then the local database, then a fetch
        PlanStore cache = buffer.cache;
        byte[] planData;
        // planData is assigned only when the key matches the cached key. The cache fields are
        // static in PlanStore, so every decoder instance shares them, and a cached null forces a
        // fresh lookup.
        if (PlanStore.cachedKey != planKey || (planData = PlanStore.cachedPlan) == null) {
            PlanStore.cachedKey = planKey;
            SQLiteDatabase database = SQLiteDatabase.openDatabase(cache.dbPath, null, 0);
            // The key is looked up as a decimal string in the planNum column.
            Cursor cursor = database.query("rules", new String[]{"data"}, "planNum=?", new String[]{"" + planKey}, null,
                    null, null);
            lookup: {
                if (!cursor.moveToNext()) {
                    cursor.close();
                    // On the main thread, a background PlanFetchTask is started and cachedPlan is
                    // polled every 100 ms, giving up after about 100 polls, roughly ten seconds.
                    // If a fetch is already marked as in progress, the lookup ends with no plan.
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                        PlanStore.cachedPlan = null;
                        if (PlanStore.fetching) {
                            planData = null;
                            database.close();
                            break lookup;
                        }
                        PlanStore.fetching = true;
                        new Thread(new PlanFetchTask(cache)).start();
                        int waited = 0;
                        while (PlanStore.cachedPlan == null) {
                            try {
                                Thread.sleep(100L);
                                if (++waited > 100) {
                                    break;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Off the main thread, the fetch runs synchronously and the in-progress
                        // flag is cleared afterward.
                        PlanStore.cachedPlan = cache.fetchPlan(PlanStore.cachedKey);
                        PlanStore.fetching = false;
                    }
                    planData = PlanStore.cachedPlan;
                    // A plan shorter than 8192 bytes, one full layer, is discarded. Longer plans
                    // are stored in rules with the key and a GMT timestamp, so the next lookup
                    // finds them locally.
                    if (planData != null && planData.length >= 8192) {
                        DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        TimeZone timeZone = TimeZone.getTimeZone("Etc/GMT+0");
                        Date date = new Date();
                        format.setTimeZone(timeZone);
                        String time = format.format(date);
                        ContentValues values = new ContentValues();
                        values.put("planNum", Long.valueOf(planKey));
                        values.put("data", planData);
                        values.put("time", time);
                        database.insert("rules", null, values);
                    } else {
                        planData = null;
                    }
                    database.close();
                } else {
                    planData = cursor.getBlob(0);
                    cursor.close();
                    database.close();
                }
            }
            // The result, including null, becomes the cached plan for the current key.
            PlanStore.cachedPlan = planData;
        }
        if (planData == null) return null;

        // Each layer is 8192 bytes, which is 65536 bits or a 256 by 256 grid. A 20000-byte plan
        // gives 2 layers, and its trailing bytes are ignored.
        int numLayers = planData.length >> 13;
        int[][][] layers = new int[numLayers][][];

        for (int layerIdx = numLayers - 1; layerIdx >= 0; layerIdx--) {
            int[][] threshold = new int[256][256];
            int bitIdx = layerIdx * 65536;
            int threshIdx = 0;

            for (int i = 0; i < 65536; i++) {
                // Bits are read most significant first. A 1 bit becomes 255 and a 0 bit becomes 1,
                // so only 0 bits later mark cells to sample.
                int bitVal = (planData[bitIdx >> 3] >> (7 - bitIdx % 8) & 1) * 254 + 1;
                threshold[threshIdx >> 8][threshIdx & 255] = bitVal;
                threshIdx++;
                bitIdx++;
            }

            int[][] scaled = new int[buffer.size][buffer.size];
            for (int y = 0; y < buffer.size; y++) {
                // Nearest-neighbor scaling from 256 cells down to size: with size 40, y=1 reads
                // source row 6 and y=39 reads row 249.
                int srcY = y * 256 / buffer.size;
                for (int x = 0; x < buffer.size; x++) {
                    int srcX = x * 256 / buffer.size;
                    scaled[y][x] = threshold[srcY][srcX];
                }
            }

            // The value -128 removes the four 10 by 10 corner blocks from sampling.
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 10; j++) {
                    scaled[i][j] = -128;
                    scaled[i][j + buffer.size - 10] = -128;
                    scaled[i + buffer.size - 10][j] = -128;
                    scaled[i + buffer.size - 10][j + buffer.size - 10] = -128;
                }
            }

            // Rows 0 to 5 in columns 10 to 25 are excluded; these include the checksum, header and
            // length rows.
            for (int j = 0; j < 16; j++) {
                scaled[0][j + 10] = -128;
                scaled[1][j + 10] = -128;
                scaled[2][j + 10] = -128;
                scaled[3][j + 10] = -128;
                scaled[4][j + 10] = -128;
                scaled[5][j + 10] = -128;
            }

            // The extension rows found above are excluded too, counted upward from the bottom row.
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 16; j++) {
                    scaled[buffer.size - i - 1][j + 10] = -128;
                }
            }

            // Masks stay in orientation-0 coordinates; the rotation is applied when cells are
            // read.
            layers[layerIdx] = scaled;
        }

        DecodeResult result = new DecodeResult();
        // The decoded payload must match this checksum.
        result.checksum = checksum;
        result.orientation = buffer.orientation;
        result.length = length;
        result.layers = layers;

        // Standard decoding
        if (rawData != null) {
            DecodeState params = decodeParams;
            params.bits = rawData.bits;
            params.size = rawData.size;
            params.orientation = result.orientation;
            params.symbolBits = 8;
            // Symbol width grows with length: 8 bits up to 160 and above 3000, 10 bits for 161 to
            // 750, and 12 bits for 751 to 3000.
            if (length > 160 && length <= 750) {
                params.symbolBits = 10;
            } else if (length > 750 && length <= 3000) {
                params.symbolBits = 12;
            }
            // eccCount is a quarter of length, with a minimum of 2: length 100 gives 25 and length
            // 5 gives 2.
            params.eccCount = length >> 2;
            if (params.eccCount < 2) {
                params.eccCount = 2;
            }
            int symbolBits = params.symbolBits;
            params.maxSymbols = (1 << symbolBits) - 1;
            // maxSymbols is 255 for 8-bit symbols, 1023 for 10-bit and 4095 for 12-bit;
            // dataSymbols subtracts twice the orientation from it.
            int dataSymbols = params.maxSymbols - (params.orientation << 1);

            byte[] data = null;
            if (dataSymbols > 0 && params.maxSymbols >= dataSymbols
                    && (symbolBits == 8 || symbolBits == 10 || symbolBits == 12 || symbolBits == 14 || symbolBits == 16)
                    && params.eccCount <= 1000) {
                // Total bits, rounded up to whole symbols
                params.totalBits = (length << 3) + (params.eccCount * params.symbolBits << 1);
                // Example: length 201 gives 10-bit symbols, eccCount 50 and 1608 + 1000 = 2608
                // bits, which rounds up to 2610 bits, or 261 symbols.
                if (params.totalBits % params.symbolBits != 0) {
                    params.totalBits = (params.totalBits / params.symbolBits + 1) * params.symbolBits;
                }
                params.symbols = new int[params.maxSymbols];
                // Layers are tried from last to first, each with a fresh symbols array, stopping
                // at the first one whose RsDecoder result matches the checksum.
                for (int layerIdx = result.layers.length - 1; layerIdx >= 0; layerIdx--) {
                    params.symbols = new int[params.maxSymbols];
                    int[][] mask = result.layers[layerIdx];
                    params.bitCount = 0;
                    for (int y = 0; y < params.size; y++) {
                        for (int x = 0; x < params.size; x++) {
                            if (mask[y][x] != 1) continue;
                            // Reading stops at whichever limit comes first, the symbol array
                            // capacity or totalBits; any later mask cells are skipped.
                            if (params.bitCount >= params.maxSymbols * params.symbolBits
                                    || params.bitCount >= params.totalBits) continue;

                            // Map mask coordinates onto the rotated symbol
                            int row;
                            int col;
                            int last = params.size - 1;
                            // Orientation 1 maps mask cell (y, x) to row x, column last-y. With
                            // size 40, (0, 10) becomes row 10, column 39, which is the checksum
                            // cell read for that orientation.
                            if (params.orientation == 0) {
                                row = y;
                                col = x;
                            } else if (params.orientation == 1) {
                                col = last - y;
                                row = x;
                            } else if (params.orientation == 2) {
                                row = last - y;
                                col = last - x;
                            } else {
                                row = last - x;
                                col = y;
                            }

                            if (x >= 0 && x < params.size && y >= 0 && y < params.size) {
                                int pos = row * params.size + col;
                                // Grid cells equal to -128 are skipped without using up a bit
                                // position.
                                if (params.bits[pos] != -128) {
                                    // Bits fill each symbol most significant first; with 8-bit
                                    // symbols, bits 0 to 7 form symbol 0.
                                    int sym = params.bitCount / params.symbolBits;
                                    params.symbols[sym] <<= 1;
                                    if (params.bits[pos] == -1) {
                                        params.symbols[sym]++;
                                    }
                                    params.bitCount++;
                                }
                            }
                        }
                    }
                    byte[] candidate = new RsDecoder(params.symbolBits, params.eccCount).decode(params.symbols);
                    // The candidate is accepted only when Checksum.compute on it equals the
                    // checksum read from the symbol.
                    if (Checksum.compute(candidate) == checksum) {
                        data = candidate;
                        break;
                    }
                }
            }
            // The payload is read as GBK text. An encoding error returns null at once, without
            // trying the later decoders.
            if (data != null) {
                try {
                    return new String(data, "GBK");
                } catch (Exception e) {
                    return null;
                }
            }
        }

        // Try color decoding
        PixelGrid colorImg = new PixelGrid();
        // The color path works on the cropped image from the detector, not on the binarized grid.
        int w = detector.result.width;
        int h = detector.result.height;
        int[] colorPixels = new int[w * h];
        colorImg.width = w;
        colorImg.height = h;

        // The reference color is the per-channel average of pixel 8 and the last pixel, and
        // threshold is the largest of the three averages.
        int r1 = (img.pixels[8] >> 16 & 255) + (img.pixels[img.pixels.length - 1] >> 16 & 255);
        r1 = r1 >> 1;
        int g1 = (img.pixels[8] >> 8 & 255) + (img.pixels[img.pixels.length - 1] >> 8 & 255);
        g1 = g1 >> 1;
        int b1 = (img.pixels[8] & 255) + (img.pixels[img.pixels.length - 1] & 255);
        b1 = b1 >> 1;

        int threshold = Math.max(Math.max(g1, b1), r1);
        // The static toggle flips on every call that reaches this point, so alternate calls raise
        // the threshold by 15.
        QrDetector.thresholdToggle ^= 1;

        int idx = 0;
        for (int pixel : img.pixels) {
            int r = (pixel >> 16) & 255;
            int g = (pixel >> 8) & 255;
            int b = pixel & 255;

            r -= r1;
            g -= g1;
            b -= b1;

            int[] rgb = {r, g, b};
            // Channel indices ordered from largest to smallest
            int[] indices = new int[3];
            // Ties are resolved by branch order: equal r and g with a smaller b gives the order
            // green, red, blue.
            if (r > g) {
                if (r > b) {
                    if (g > b) {
                        indices[0] = 0;
                        indices[1] = 1;
                        indices[2] = 2;
                    } else {
                        indices[0] = 0;
                        indices[1] = 2;
                        indices[2] = 1;
                    }
                } else {
                    indices[0] = 2;
                    indices[1] = 0;
                    indices[2] = 1;
                }
            } else if (r < b) {
                if (g < b) {
                    indices[0] = 2;
                    indices[1] = 1;
                    indices[2] = 0;
                } else {
                    indices[0] = 1;
                    indices[1] = 2;
                    indices[2] = 0;
                }
            } else {
                indices[0] = 1;
                indices[1] = 0;
                indices[2] = 2;
            }

            int thresholdOffset = 0;
            if ((QrDetector.thresholdToggle & 1) == 1) {
                thresholdOffset = 15;
            }

            // Each pixel becomes black, red, green, blue or white. Example with threshold 100 and
            // offset 0: differences {150, 20, 10} are not below 100, and 300 exceeds 54, so red
            // gives shift 16 and the pixel becomes 0xFFFF0000.
            if (rgb[indices[0]] < threshold + thresholdOffset) {
                colorPixels[idx] = 0xFF000000;
            } else if (rgb[indices[0]] * 2 > rgb[indices[1]] + rgb[indices[2]] + 24) {
                int shift = (2 - indices[0]) * 8;
                colorPixels[idx] = 255 << shift | 0xFF000000;
            } else if (rgb[indices[2]] > 128) {
                colorPixels[idx] = 0xFFFFFFFF;
            } else {
                colorPixels[idx] = 0xFF000000;
            }
            idx++;
        }
        colorImg.pixels = colorPixels;

        // Both the color decoder and the fallback decoder receive result, with its checksum,
        // orientation, length and masks.
        byte[] colorData = colorDecoder.decode(colorImg, result);
        if (colorData != null) {
            try {
                return new String(colorData, "GBK");
            } catch (Exception e) {
                return null;
            }
        }

        // Fallback decoder
        PixelGrid fallbackImg = detector.toImage();
        byte[] fallbackData = fallbackDecoder.decode(fallbackImg, result);
        if (fallbackData != null) {
            try {
                return new String(fallbackData, "GBK");
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }
}

/*
 * Locates four square markers in an ARGB image and resamples the area they bound onto a square
 * grid of cells. detect converts pixels to gray, binarizes it with binarizeRows, and can
 * optionally remove short runs. It then calls findPattern four times, each search starting at the
 * previous match's row and wiping that match with clearArea. assignPattern sorts the matches into
 * corners around their mean, verticalScore and horizontalScore estimate the grid size, and a
 * solved perspective transform maps each cell to a pixel, stored in result. Callers set pixels,
 * width and height before detect; toImage then binarizes each colour channel of that grid.
 */
package app.scan.decode;

public class QrDetector {
    public static int thresholdToggle;
    /**
     * Marker centres as {x, y} pixel pairs, like topLeft and topRight; detect replaces these
     * arrays with the matches that assignPattern sorts into each corner.
     */
    public int[] bottomLeft = null;
    public int[] bottomRight = null;
    /**
     * Input image as packed ARGB ints, row-major with width*height entries; detect reads it once
     * to build the gray image and again to sample the final grid.
     */
    public int[] pixels;
    /**
     * Binarized image from the last detect, one byte per pixel: 0 for pixels darker than the local
     * threshold, -1 for the rest.
     */
    public byte[] binary;
    public int height;
    public int width;
    /**
     * Side length in cells of the sampled grid, rounded to a multiple of ten between 40 and 150
     * when detect succeeds.
     */
    public int dimension;
    /**
     * detect writes the sampled dimension-by-dimension grid of original ARGB pixels into this same
     * object, and toImage reads it.
     */
    public PixelGrid result;
    public int[] topLeft = null;
    public int[] topRight = null;
    /**
     * Pixel length of the last matched seven-run group; between matches it holds checkRunRatios'
     * scaled scratch total, so it is only meaningful right after a match.
     */
    public int patternSize;
    /**
     * Row-wise pattern lengths in the order top-left, top-right, bottom-left, bottom-right.
     * patternHeights holds the column-wise lengths in the same order.
     */
    public int[] patternWidths = null;
    public int[] patternHeights = null;

    public QrDetector() {
        this.result = new PixelGrid();
        this.patternWidths = new int[4];
        this.patternHeights = new int[4];
        this.topLeft = new int[2];
        this.topRight = new int[2];
        this.bottomLeft = new int[2];
        this.bottomRight = new int[2];
    }

    /**
     * Writes (3*R + 4*G + B) >> 3 per pixel; the weights sum to eight, so white gives 2040 >> 3 =
     * 255, stored as byte -1. Returns false, writing nothing, when gray is shorter than argb.
     */
    public boolean toGrayscale(int[] argb, byte[] gray) {
        if (argb.length > gray.length) return false;
        for (int i = 0; i < argb.length; i++)
            gray[i] = (byte) (((argb[i] >> 16 & 0xFF) * 3 + (argb[i] >> 8 & 0xFF) * 4 + (argb[i] & 0xFF)) >> 3);
        return true;
    }

    public boolean detect(boolean denoise) {
        // This one array is converted, binarized in place and kept as binary, so the denoise
        // passes, findPattern and clearArea all work on it.
        byte[] gray = new byte[this.width * this.height];
        toGrayscale(this.pixels, gray);
        binarizeRows(gray, gray, this.width, this.height);
        this.binary = gray;
        if (denoise) {
            // runs no longer than this count as noise
            int maxRun = Math.min(this.width, this.height) >> 9;
            // mark short horizontal runs as white
            int rowIndex = 0;
            for (int y = 0; y < this.height; y++) {
                int run = 1;
                for (int x = 1; x < this.width; x++) {
                    // rowIndex is advanced before the compare so it points at pixel x of row y. A
                    // run is only closed by a colour change, so a short run touching the right
                    // edge is left as it is.
                    rowIndex++;
                    if (gray[rowIndex] == gray[(rowIndex - 1)]) run++;
                    else {
                        if (run <= maxRun) {
                            for (int k = 0; k < run; k++)
                                gray[(rowIndex - k - 1)] = -1;
                        }
                        run = 1;
                    }
                }
                // Steps past the row's last pixel onto the first pixel of the next row.
                rowIndex++;
            }
            // mark short vertical runs as white
            int columnIndex = 0;
            for (int x = 0; x < this.width; x++) {
                int run = 1;
                for (int y = 1; y < this.height; y++) {
                    columnIndex += this.width;
                    if (gray[columnIndex] == gray[(columnIndex - this.width)]) run++;
                    else {
                        if (run <= maxRun) {
                            for (int k = 0; k < run; k++)
                                gray[(columnIndex - (k + 1) * this.width)] = -1;
                        }
                        run = 1;
                    }
                }
                // After the inner loop columnIndex is (height-1)*width + x; subtracting
                // width*height and adding width + 1 gives x + 1, the top of the next column.
                columnIndex = columnIndex - this.width * this.height + this.width + 1;
            }
            // fill short horizontal runs with the following pixel
            int fillRowIndex = 0;
            for (int y = 0; y < this.height; y++) {
                int run = 1;
                for (int x = 1; x < this.width; x++) {
                    fillRowIndex++;
                    if (gray[fillRowIndex] == gray[(fillRowIndex - 1)]) run++;
                    else {
                        if (run <= maxRun) {
                            for (int k = 0; k < run; k++)
                                gray[(fillRowIndex - k - 1)] = gray[fillRowIndex];
                        }
                        run = 1;
                    }
                }
                fillRowIndex++;
            }
            // fill short vertical runs with the following pixel
            int fillColumnIndex = 0;
            for (int x = 0; x < this.width; x++) {
                int run = 1;
                for (int y = 1; y < this.height; y++) {
                    fillColumnIndex += this.width;
                    if (gray[fillColumnIndex] == gray[(fillColumnIndex - this.width)]) run++;
                    else {
                        if (run <= maxRun) {
                            for (int k = 0; k < run; k++)
                                gray[(fillColumnIndex - (k + 1) * this.width)] = gray[fillColumnIndex];
                        }
                        run = 1;
                    }
                }
                fillColumnIndex = fillColumnIndex - this.width * this.height + this.width + 1;
            }
        }
        // find four finder patterns, clearing each one before searching for the next
        int[] firstSizes = new int[2];
        // findPattern returns {0, 0} when nothing matches, so a zero product means not found; a
        // real match at x 0 or y 0 is rejected the same way.
        int[] first = findPattern(this.binary, this.width, this.height, 0, firstSizes);
        if (first[0] * first[1] == 0) return false;
        // Zeroing the matched square makes its rows uniform, so the next search, which restarts at
        // this row, cannot match the same marker again.
        clearArea(first, this.patternSize);
        int[] secondSizes = new int[2];
        int[] second = findPattern(this.binary, this.width, this.height, first[1], secondSizes);
        if (second[0] * second[1] == 0) return false;
        clearArea(second, this.patternSize);
        int[] thirdSizes = new int[2];
        int[] third = findPattern(this.binary, this.width, this.height, second[1], thirdSizes);
        if (third[0] * third[1] == 0) return false;
        clearArea(third, this.patternSize);
        int[] fourthSizes = new int[2];
        int[] fourth = findPattern(this.binary, this.width, this.height, third[1], fourthSizes);
        if (fourth[0] * fourth[1] == 0) return false;
        clearArea(fourth, this.patternSize);
        // The sum is taken before the shift, so this is the mean of the four centres;
        // assignPattern splits the matches into quadrants around it.
        int centerX = first[0] + second[0] + third[0] + fourth[0] >> 2;
        int centerY = first[1] + second[1] + third[1] + fourth[1] >> 2;
        // A corner that no pattern takes stays {0, 0}, which the checks below reject.
        this.topLeft = this.topRight = this.bottomLeft = this.bottomRight = new int[2];
        assignPattern(first, centerX, centerY, firstSizes);
        assignPattern(second, centerX, centerY, secondSizes);
        assignPattern(third, centerX, centerY, thirdSizes);
        assignPattern(fourth, centerX, centerY, fourthSizes);

        // A zero x means no match landed in that corner; the right corners must also lie at least
        // 20 pixels right of the left ones.
        if (this.topLeft[0] == 0 || this.bottomLeft[0] == 0) return false;
        if ((this.topRight[0] < this.topLeft[0] + 20) || (this.bottomRight[0] < this.bottomLeft[0] + 20))
            return false;

        int topScore = verticalScore(this.topLeft, this.topRight, this.patternWidths[0], this.patternWidths[1]);
        int bottomScore = verticalScore(this.bottomLeft, this.bottomRight, this.patternWidths[2], this.patternWidths[3]);
        int leftScore = horizontalScore(this.topLeft, this.bottomLeft, this.patternHeights[0], this.patternHeights[2]);
        int rightScore = horizontalScore(this.topRight, this.bottomRight, this.patternHeights[1], this.patternHeights[3]);
        int largest;
        if (topScore > bottomScore)
            largest = topScore;
        else
            largest = bottomScore;
        if (largest <= leftScore)
            largest = leftScore;
        if (largest <= rightScore)
            largest = rightScore;
        int smallest;
        if (topScore < bottomScore)
            smallest = topScore;
        else
            smallest = bottomScore;
        if (smallest >= leftScore)
            smallest = leftScore;
        if (smallest >= rightScore)
            smallest = rightScore;
        // The -1 sentinel from verticalScore or horizontalScore, when it is the smallest score,
        // fails detection.
        if (smallest == -1) {
            return false;
        }
        // average of the two middle scores
        int middle = topScore + bottomScore + leftScore + rightScore - largest - smallest >> 1;
        this.dimension = middle;
        if (this.dimension < 40) {
            return false;
        }
        // Rounds to the nearest multiple of ten with halves going up: 44 becomes 40 and 45 becomes
        // 50.
        if (this.dimension % 10 > 4) {
            this.dimension = (this.dimension / 10 + 1);
            this.dimension *= 10;
        } else {
            this.dimension = (this.dimension / 10);
            this.dimension *= 10;
        }
        if ((this.dimension <= 0) || (this.dimension > 150)) {
            return false;
        }

        // Holds the unknowns a to h of x = (a*u + b*v + c) / (g*u + h*v + 1) and y = (d*u + e*v +
        // f) / (g*u + h*v + 1), where (u, v) is a grid position. Each centre gives two rows of the
        // form a*u + b*v + c - g*u*x - h*v*x = x, with the right-hand side in the ninth column.
        double[] coefficients = new double[8];
        double topLeftX = this.topLeft[0];
        double topLeftY = this.topLeft[1];
        double topRightX = this.topRight[0];
        double topRightY = this.topRight[1];
        // Marker centres sit at grid coordinates 4 and dimension - 5 on each axis; for dimension
        // 40 that is 4 and 35.
        double edge = this.dimension - 5;
        double bottomLeftX = this.bottomLeft[0];
        double bottomLeftY = this.bottomLeft[1];
        double bottomRightX = this.bottomRight[0];
        double bottomRightY = this.bottomRight[1];

        // linear system for the perspective transform from grid to image coordinates
        double[][] system = new double[][]{
                {
                        4.0, 4.0, 1.0, 0.0, 0.0, 0.0, topLeftX * -4.0, topLeftX * -4.0, topLeftX
                },
                {
                        0.0, 0.0, 0.0, 4.0, 4.0, 1.0, topLeftY * -4.0, topLeftY * -4.0, topLeftY
                },
                {
                        edge, 4.0, 1.0, 0.0, 0.0, 0.0, -edge * topRightX, topRightX * -4.0, topRightX
                },
                {
                        0.0, 0.0, 0.0, edge, 4.0, 1.0, -edge * topRightY, topRightY * -4.0, topRightY
                },
                {
                        4.0, edge, 1.0, 0.0, 0.0, 0.0, bottomLeftX * -4.0, -edge * bottomLeftX, bottomLeftX
                },
                {
                        0.0, 0.0, 0.0, 4.0, edge, 1.0, bottomLeftY * -4.0, -edge * bottomLeftY, bottomLeftY
                },
                {
                        edge, edge, 1.0, 0.0, 0.0, 0.0, -edge * bottomRightX, -edge * bottomRightX, bottomRightX
                },
                {
                        0.0, 0.0, 0.0, edge, edge, 1.0, -edge * bottomRightY, -edge * bottomRightY, bottomRightY
                }
        };
        // Gaussian elimination with partial pivoting
        for (int col = 0; col < 8; col++) {
            // Picks the row at or below col with the largest absolute entry in this column and
            // swaps it up, so the division by diag uses the largest value available.
            int max = col;
            double pivotSize = Math.abs(system[col][col]);
            for (int i = col + 1; i < 8; i++)
                if (pivotSize < Math.abs(system[i][col])) {
                    pivotSize = Math.abs(system[i][col]);
                    max = i;
                }
            if (max != col) {
                for (int i = col; i <= 8; i++) {
                    double tmp = system[col][i];
                    system[col][i] = system[max][i];
                    system[max][i] = tmp;
                }
            }
            // Normalising the pivot row leaves 1 on the diagonal, which is why the back
            // substitution below never divides.
            double diag = system[col][col];
            for (int i = col; i <= 8; i++)
                system[col][i] /= diag;
            // Subtracting lead times the pivot row gives every lower row 0 in column col, leaving
            // an upper triangular matrix.
            for (int row = col + 1; row < 8; row++) {
                double lead = system[row][col];
                for (int i = col; i <= 8; i++)
                    system[row][i] -= system[col][i] * lead;
            }
        }
        // back substitution
        coefficients[7] = system[7][8];
        // Solves from the last unknown upward, each row using the unknowns already found.
        for (int i = 7; i >= 0; i--) {
            coefficients[i] = system[i][8];
            for (int j = i + 1; j < 8; j++)
                coefficients[i] -= system[i][j] * coefficients[j];
        }

        int[] sampled = new int[this.dimension * this.dimension];
        for (int row = 0; row < this.dimension; row++) {
            // Each cell is sampled 0.4 of a cell past its corner; the int casts below truncate
            // toward zero.
            double gridY = row + 0.4;
            for (int col = 0; col < this.dimension; col++) {
                double gridX = col + 0.4;
                int imageX = (int) ((coefficients[0] * gridX + coefficients[1] * gridY + coefficients[2]) / (coefficients[6] * gridX + coefficients[7] * gridY + 1.0));
                int imageY = (int) ((coefficients[3] * gridX + coefficients[4] * gridY + coefficients[5]) / (coefficients[6] * gridX + coefficients[7] * gridY + 1.0));
                // A single cell mapping outside the image fails the whole detection rather than
                // being clamped.
                if ((imageX < 0) || (imageY < 0)) {
                    return false;
                }
                if ((imageX > this.width - 1) || (imageY > this.height - 1)) {
                    return false;
                }
                sampled[this.dimension * row + col] = this.pixels[(imageY * this.width + imageX)];
            }
        }
        // result is reused, so a PixelGrid taken from it earlier is overwritten by a later
        // successful detect.
        PixelGrid grid = this.result;
        grid.pixels = sampled;
        grid.width = this.dimension;
        grid.height = this.dimension;
        return true;
    }

    public final void clearArea(int[] center, int size) {
        // Covers a size-by-size square whose top-left is the centre minus size/2, clamped at 0.
        int half = size >> 1;
        int startX = center[0] - half;
        int y = center[1] - half;
        if (startX <= 0) startX = 0;
        if (y <= 0) y = 0;
        for (int i = 0; i < size; i++) {
            // Positions past the bottom or right edge are clamped to the last row or column, so
            // those pixels are written again instead of indexing past the array.
            if (y >= this.height) y = this.height - 1;
            int x = startX;
            for (int j = 0; j < size; j++) {
                if (x >= this.width)
                    x = this.width - 1;
                this.binary[(this.width * y + x)] = 0;
                x++;
            }
            y++;
        }
    }

    /**
     * Splits each row from startRow down into runs of equal bytes and tests them with
     * checkRunRatios. A row match is kept only if a column near it also matches, with the column's
     * central run starting within one unit above the row and its length within a factor of two of
     * the row's. Returns {column, row} and writes the row and column lengths into sizes, or
     * returns {0, 0} with -1 sizes.
     */
    public final int[] findPattern(byte[] grid, int gridWidth, int gridHeight, int startRow, int[] sizes) {
        int[] runs = new int[gridWidth];
        int index = this.width * startRow;
        for (int y = startRow; y < gridHeight; y++) {
            int x = 1;
            int count = 0;
            int run = 1;
            while (true) {
                // At x == gridWidth this increment has already moved index onto the next row's
                // first pixel, where the next row's compares start.
                index++;
                if (x >= gridWidth) {
                    break;
                }
                if (grid[index] == grid[index - 1]) {
                    run++;
                } else {
                    runs[count] = run;
                    count++;
                    run = 1;
                }
                x++;
            }
            // Closes the final run, which no colour change ended.
            runs[count] = run;
            count++;
            int start = checkRunRatios(runs, count);
            if (start != -1) {
                // Saved before the column scan, because checkRunRatios overwrites patternSize.
                // After a vertical match, columnSize reads the column's pattern length.
                int rowSize = this.patternSize;
                int unit = rowSize / 9;
                // confirm the pattern vertically in the columns near the match
                for (int column = start; column < (unit >> 1) + start + 1; column++) {
                    int[] columnRuns = new int[gridHeight];
                    // The column scan starts five units above the current row, clamped at 0, so
                    // runs above the row are included.
                    int top = y - unit * 5;
                    if (top <= 0) {
                        top = 0;
                    }
                    int cell = this.width * top + column;
                    int columnRun = 1;
                    int columnCount = 0;
                    for (int row = top + 1; row < gridHeight; row++) {
                        int stride = this.width;
                        cell += stride;
                        if (grid[cell] == grid[cell - stride]) {
                            columnRun++;
                        } else {
                            columnRuns[columnCount] = columnRun;
                            columnCount++;
                            columnRun = 1;
                        }
                    }
                    columnRuns[columnCount] = columnRun;
                    // checkRunRatios gives the central run's offset within the scanned column;
                    // adding top turns it into an image row.
                    int patternTop = checkRunRatios(columnRuns, columnCount + 1) + top;
                    // Example: unit 10 and row 200 accept a central run starting at rows 191 to
                    // 200.
                    if (y - patternTop < unit && y >= patternTop && patternTop != -1) {
                        int columnSize = this.patternSize;
                        // Example: rowSize 90 accepts column lengths 46 to 179.
                        if (columnSize < rowSize << 1 && columnSize << 1 > rowSize) {
                            sizes[0] = rowSize;
                            sizes[1] = columnSize;
                            return new int[]{column, y};
                        }
                    }
                }
            }
        }
        sizes[1] = -1;
        sizes[0] = -1;
        return new int[]{0, 0};
    }

    /**
     * Looks for seven consecutive runs in the proportions 1:1:2:1:2:1:1 of nine units. Each
     * cumulative sum, scaled by 1024 to keep fractions, must lie within half a unit of its ideal
     * boundary. On a match it stores the group's pixel length in patternSize and returns where the
     * fourth run starts; otherwise -1. The loop only runs when count is at least 7.
     */
    public final int checkRunRatios(int[] runs, int count) {
        if (runs.length > 6) {
            // offset is the sum of all runs before runs[i], the fourth run of the window; adding
            // runs[i] at the end of each pass keeps that true.
            int offset = runs[0] + runs[1] + runs[2];
            for (int i = 3; i < count - 3; i++) {
                // cumulative run lengths in 1/1024 units
                int sum1 = runs[i - 3] << 10;
                int sum2 = (runs[i - 2] << 10) + sum1;
                int sum3 = (runs[i - 1] << 10) + sum2;
                int sum4 = (runs[i] << 10) + sum3;
                int sum5 = (runs[i + 1] << 10) + sum4;
                int sum6 = (runs[i + 2] << 10) + sum5;
                int total = (runs[i + 3] << 10) + sum6;
                // While scanning, patternSize holds the fixed-point total (<< 10). It is only
                // reduced to pixels on a match, so after a miss it is left as a fixed-point value.
                this.patternSize = total;
                // Example: runs 10, 10, 20, 10, 20, 10, 10 give total 92160 and unit 10240; sum3 =
                // 40960 is 4*unit and every other sum hits its target exactly.
                int unit = total / 9;
                int tolerance = unit / 2;
                boolean matches = (sum1 > unit - tolerance) && (sum1 < unit + tolerance)
                        && (sum2 > (unit << 1) - tolerance) && (sum2 < (unit << 1) + tolerance)
                        && (sum3 > (unit << 2) - tolerance) && (sum3 < (unit << 2) + tolerance)
                        && (sum4 > total - (unit << 2) - tolerance) && (sum4 < total - (unit << 2) + tolerance)
                        && (sum5 > total - (unit << 1) - tolerance) && (sum5 < total - (unit << 1) + tolerance)
                        && (sum6 > total - unit - tolerance) && (sum6 < total - unit + tolerance);
                if (matches) {
                    this.patternSize = total >> 10;
                    return offset;
                }
                offset += runs[i];
            }
        }
        return -1;
    }


    /**
     * For a roughly horizontal pair, (dx*dx + dy*dy)/dx approximates the centre distance, dividing
     * by averageSize/9 turns it into cells, and nine cells are added. Example: dx 300, dy 0 and
     * sizes 90 give 30720 + 9216 = 39936 >> 10 = 39.
     */
    public final int verticalScore(int[] from, int[] to, int firstSize, int secondSize) {
        long dx = to[0] - from[0];
        long dy = to[1] - from[1];
        int averageSize = firstSize + secondSize >> 1;
        if (dx == 0L) {
            return -1;
        }
        return (int) ((dx * dx + dy * dy) * 9216L / (averageSize * dx) + 9216L >> 10);
    }

    /**
     * The same estimate as verticalScore for a roughly vertical pair, dividing by dy; returns -1
     * when dy is 0.
     */
    public final int horizontalScore(int[] from, int[] to, int firstSize, int secondSize) {
        long dx = to[0] - from[0];
        long dy = to[1] - from[1];
        int averageSize = firstSize + secondSize >> 1;
        if (dy == 0L) {
            return -1;
        }
        return (int) ((dx * dx + dy * dy) * 9216L / (averageSize * dy) + 9216L >> 10);
    }

    /**
     * With y growing downward, a centre above and left of the mean becomes topLeft, and so on; a
     * coordinate equal to the mean counts as bottom or right. Two matches in one quadrant leave
     * the later one.
     */
    public final void assignPattern(int[] pattern, int centerX, int centerY, int[] sizes) {
        if (pattern[1] < centerY) {
            if (pattern[0] < centerX) {
                this.topLeft = pattern;
                this.patternWidths[0] = sizes[0];
                this.patternHeights[0] = sizes[1];
            } else {
                this.topRight = pattern;
                this.patternWidths[1] = sizes[0];
                this.patternHeights[1] = sizes[1];
            }
        } else if (pattern[0] < centerX) {
            this.bottomLeft = pattern;
            this.patternWidths[2] = sizes[0];
            this.patternHeights[2] = sizes[1];
        } else {
            this.bottomRight = pattern;
            this.patternWidths[3] = sizes[0];
            this.patternHeights[3] = sizes[1];
        }
    }

    /**
     * Thresholds each pixel against 0.85 of a local mean that mixes an exponential running sum
     * along the row with the previous row's sum at the same column. source and target may be one
     * array, since each pixel is read before it is written.
     */
    public void binarizeRows(byte[] source, byte[] target, int rowWidth, int rowCount) {
        int window = rowWidth >> 3;

        int scale = 1 << 12;
        // Threshold is average*factor/2^21, 0.85 of the local mean. The running sum below settles
        // near value*scale/(scale/window), so factor is 0.85*512*(scale/window). Example: rowWidth
        // 800 gives window 100 and factor 43520*40/100 = 17408.
        int factor = 43520 * (scale / window) / 100;
        int sum = 127 * window;
        int decay = scale - scale / window;
        // Per-column sums from the row above; they start at mid-grey, so the first row is compared
        // against grey.
        int[] previousSums = new int[rowWidth];
        for (int i = 0; i < rowWidth; i++)
            previousSums[i] = sum;
        // rows are scanned alternately left-to-right and right-to-left
        for (int y = 0; y < rowCount; y++) {
            int rowStart = y * rowWidth;
            for (int x = 0; x < rowWidth; x++) {
                int value = source[rowStart + x] & 0xFF;

                // Exponential running sum with weight 1 - 1/window. It settles near
                // value*scale/(scale/window), about window*value, and starts at 127*window as mid-grey.
                sum = (sum * decay >> 12) + value;

                // Example: window 100 and a steady value 200 give sum near 20480; 20480 * 17408 >>
                // 21 = 170, which is 0.85 * 200, so only values below 170 turn dark.
                int average = previousSums[x] + sum >> 1;
                previousSums[x] = sum;
                if (value < (average * factor >> 21)) {
                    target[rowStart + x] = 0;
                } else
                    target[rowStart + x] = -1;
            }
            // Advancing y here and in the loop header handles two rows per pass; the second runs
            // right to left so the running sum continues from where the previous row ended. The
            // return ends an odd row count.
            y++;
            if (y == rowCount)
                return;
            rowStart = y * rowWidth;
            for (int x = rowWidth - 1; x >= 0; x--) {
                int value = source[rowStart + x] & 0xFF;
                sum = (sum * decay >> 12) + value;
                int average = previousSums[x] + sum >> 1;
                previousSums[x] = sum;
                if (value < (average * factor >> 21)) {
                    target[rowStart + x] = 0;
                } else
                    target[rowStart + x] = -1;
            }
        }
    }

    /**
     * Binarizes the red, green and blue planes of the grid in result separately and repacks them
     * with alpha 0xFF, so each output channel is 0 or 255; result itself is left unchanged.
     */
    public PixelGrid toImage() {
        PixelGrid image = new PixelGrid();
        int imageWidth = this.result.width;
        int imageHeight = this.result.height;
        int[] output = new int[imageWidth * imageHeight];
        image.width = imageWidth;
        image.height = imageHeight;
        int[] source = this.result.pixels;
        int sourceWidth = this.result.width;
        int sourceHeight = this.result.height;
        int size = sourceWidth * sourceHeight;
        byte[] red = new byte[size];
        byte[] green = new byte[size];
        byte[] blue = new byte[size];
        int index = 0;
        for (int color : source) {
            red[index] = (byte) (color >> 16 & 0xFF);
            green[index] = (byte) (color >> 8 & 0xFF);
            blue[index] = (byte) (color & 0xFF);
            index++;
        }
        binarizeRows(red, red, sourceWidth, sourceHeight);
        binarizeRows(green, green, sourceWidth, sourceHeight);
        binarizeRows(blue, blue, sourceWidth, sourceHeight);
        for (int i = 0; i < size; i++)
            output[i] = (red[i] & 0xFF) << 16 | 0xFF000000 | (green[i] & 0xFF) << 8 | blue[i] & 0xFF;
        image.pixels = output;
        return image;
    }
}

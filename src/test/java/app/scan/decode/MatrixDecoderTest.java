package app.scan.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fileserver.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MatrixDecoderTest {
    static final String TEXT = "扫码结果：你好世界 hdcode";
    static final long KEY = 77;
    static final int SIZE = 40;
    static final int CELL = 8;
    static final int PIXELS = (SIZE + 8) * CELL;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FileServer server;
    private File rules;

    @Before
    public void setUp() throws Exception {
        PlanStore.cachedKey = -1;
        PlanStore.cachedPlan = null;
        PlanStore.fetching = false;
        File plans = folder.newFolder("site", "plans");
        Files.write(new File(plans, "" + KEY).toPath(), CodeDrawer.plan());
        server = new FileServer(plans.getParentFile().toPath());
        rules = new File(folder.getRoot(), "rules.db");
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(rules, null);
        database.execSQL("CREATE TABLE rules(planNum INTEGER, data BLOB, time TEXT)");
        database.close();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String decode(String text, long key, int size, int turns, int one, int zero, int wrongSymbols) {
        return decoder().decode(pixels(text, key, size, turns, one, zero, wrongSymbols),
                (size + 8) * CELL, (size + 8) * CELL, false);
    }

    private MatrixDecoder decoder() {
        MatrixDecoder decoder = new MatrixDecoder();
        decoder.buffer.cache.dbPath = rules.getPath();
        decoder.buffer.cache.serverUrl = server.url();
        return decoder;
    }

    static int[] pixels(String text, long key, int size, int turns, int one, int zero, int wrongSymbols) {
        int[][] cells = CodeDrawer.draw(text, key, CodeDrawer.plan(), size, turns, one, zero, wrongSymbols);
        return CodeDrawer.render(cells, CELL, 4 * CELL, 4 * CELL, (size + 8) * CELL, (size + 8) * CELL);
    }

    private String decodeBlackWhite(int turns, int wrongSymbols) {
        return decode(TEXT, KEY, SIZE, turns, CodeDrawer.WHITE, CodeDrawer.BLACK, wrongSymbols);
    }

    @Test
    public void readsGbkTextWithPlanFromServerThenFromRulesTable() {
        assertEquals(TEXT, decodeBlackWhite(0, 0));

        SQLiteDatabase database = SQLiteDatabase.openDatabase(rules.getPath(), null, 0);
        Cursor cursor = database.rawQuery("SELECT data FROM rules WHERE planNum = ?", new String[]{"" + KEY});
        assertTrue(cursor.moveToNext());
        assertEquals(8192, cursor.getBlob(0).length);
        cursor.close();
        database.close();

        server.stop();
        PlanStore.cachedPlan = null;
        assertEquals(TEXT, decodeBlackWhite(0, 0));
    }

    @Test
    public void correctsUpToEccCountWrongSymbolsAndNoMore() {
        int eccCount = TEXT.getBytes(java.nio.charset.Charset.forName("GBK")).length / 4;
        assertEquals(TEXT, decodeBlackWhite(0, eccCount));
        assertNull(decodeBlackWhite(0, eccCount + 1));
    }

    @Test
    public void readsTheThreeOtherTurns() {
        for (int turns = 1; turns < 4; turns++) {
            assertEquals("turns " + turns, TEXT, decodeBlackWhite(turns, 0));
        }
    }

    @Test
    public void readsACodeInRowsWiderThan3480Pixels() {
        int[][] cells = CodeDrawer.draw(TEXT, KEY, CodeDrawer.plan(), SIZE, 0, CodeDrawer.WHITE, CodeDrawer.BLACK, 0);
        int[] pixels = CodeDrawer.render(cells, CELL, 4 * CELL, 4 * CELL, 4000, PIXELS);
        assertEquals(TEXT, decoder().decode(pixels, 4000, PIXELS, false));
    }

    @Test
    public void readsTenBitSymbolsOfALongerText() {
        StringBuilder text = new StringBuilder();
        while (text.length() < 100) text.append("码").append(text.length() % 10);
        assertEquals(text.toString(), decode(text.toString(), KEY, 60, 0, CodeDrawer.WHITE, CodeDrawer.BLACK, 0));
    }

    /** The code drawn in colours one and zero is read, and no longer once the pass is left out. */
    private void assertReadByThePassAlone(int one, int zero, MatrixDecoder withoutThePass) {
        int[] pixels = pixels(TEXT, KEY, SIZE, 0, one, zero, 0);
        assertEquals(TEXT, decoder().decode(pixels, PIXELS, PIXELS, false));
        assertNull(withoutThePass.decode(pixels, PIXELS, PIXELS, false));
    }

    @Test
    public void colourPassAloneReadsRedAndGreenCells() {
        MatrixDecoder withoutColour = decoder();
        withoutColour.colorDecoder = new ColorDecoder() {
            @Override
            public byte[] decode(PixelGrid image, DecodeResult result) {
                return null;
            }
        };
        assertReadByThePassAlone(0xFFFF0000, 0xFF00BE00, withoutColour);
    }

    @Test
    public void fallbackPassAloneReadsMagentaAndGreenCells() {
        MatrixDecoder withoutFallback = decoder();
        withoutFallback.fallbackDecoder = new FallbackDecoder() {
            @Override
            public byte[] decode(PixelGrid image, DecodeResult result) {
                return null;
            }
        };
        assertReadByThePassAlone(0xFFFF00FF, 0xFF00FF00, withoutFallback);
    }

    @Test
    public void noPlanOnTheServerGivesNull() throws Exception {
        String[] result = {"not run"};
        // Off the main thread the plan is fetched inline.
        Thread worker = new Thread(() -> result[0] = decode(TEXT, KEY + 1, SIZE, 0, CodeDrawer.WHITE, CodeDrawer.BLACK, 0));
        worker.start();
        worker.join();
        assertNull(result[0]);
    }

    @Test
    public void imageWithoutCodeGivesNull() {
        int[] blank = new int[PIXELS * PIXELS];
        java.util.Arrays.fill(blank, CodeDrawer.WHITE);
        assertNull(decoder().decode(blank, PIXELS, PIXELS, false));
    }
}

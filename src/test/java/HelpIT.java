/*
 * Opens help (state 13) from the title menu and checks its paging on the painted 176-pixel-wide
 * screen: which scroll arrows show below row 180, that text stays inside its box, that each DOWN
 * moves the text up one line, and that FIRE or the left soft key return to the title menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Job 4 and its rules: the help text, wrapped into its box, paged with UP and DOWN. */
public class HelpIT {

    /**
     * GLYPH and ARROW are the painted colours of text and arrows; TOP is the first row text may
     * use and LINE the height of one text line, in pixels.
     */
    static final int GLYPH = 0xFFE000, ARROW = 0xE08020, TOP = 14, LINE = 10;

    static Elf openHelp() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.FIRE);
        g.menuTo(0);
        g.tap(Elf.FIRE);
        assertEquals(13, g.state());
        return g;
    }

    /** The arrows under the text: {up, down}. */
    static boolean[] arrows(int[] px) {
        boolean[] a = new boolean[2];
        // Scans from row 180 to the bottom; column 92 is skipped, ARROW pixels left of it count as
        // the up arrow, right of it as the down arrow.
        for (int i = 176 * 180; i < px.length; i++) {
            // The mask drops the alpha byte so only the colour is compared.
            if ((px[i] & 0xFFFFFF) == ARROW && i % 176 != 92) {
                a[i % 176 < 92 ? 0 : 1] = true;
            }
        }
        return a;
    }

    /** The text's pixels, one row of 176 a line of the screen. */
    static boolean[] text(int[] px) {
        boolean[] t = new boolean[px.length];
        for (int i = 0; i < px.length; i++) {
            t[i] = (px[i] & 0xFFFFFF) == GLYPH;
        }
        return t;
    }

    @After
    public void stop() throws Exception {
        Elf.stop();
    }

    @Test
    public void helpPagesAndGoesBack() throws Exception {
        Elf g = openHelp();
        assertArrayEquals(new boolean[] {false, true}, arrows(g.shown()));
        g.tap(Elf.DOWN);
        assertEquals(1, g.num("dialogCursor"));
        assertArrayEquals(new boolean[] {true, true}, arrows(g.shown()));
        g.tap(Elf.UP);
        assertEquals(0, g.num("dialogCursor"));
        assertArrayEquals(new boolean[] {false, true}, arrows(g.shown()));
        g.tap(Elf.FIRE);
        assertEquals(0, g.state());
        assertEquals(0, g.entry());
        g.host.end();
    }

    @Test
    public void textWrapsInsideItsBoxAndScrollsLineByLineToItsEnd() throws Exception {
        Elf g = openHelp();
        List<boolean[]> pages = new ArrayList<>();
        int[] first = g.shown();
        pages.add(text(first));
        // DOWN pages on until dialogCursor stays at the last page's index, meaning the text is at
        // its end; the 500 cap bounds the loop.
        while (pages.size() < 500) {
            g.tap(Elf.DOWN);
            if (g.num("dialogCursor") == pages.size() - 1) {
                break;
            }
            pages.add(text(g.shown()));
        }
        int down = pages.size() - 1;
        assertTrue("help fits one page", down > 0);
        // arrowsTop becomes the first row on the first page that holds an ARROW pixel, the lower
        // limit for text.
        int arrowsTop = first.length / 176, bottom = 0;
        for (int i = 0; i < first.length; i++) {
            arrowsTop = (first[i] & 0xFFFFFF) == ARROW ? Math.min(arrowsTop, i / 176) : arrowsTop;
        }
        for (int p = 0; p <= down; p++) {
            boolean[] now = pages.get(p);
            for (int i = 0; i < now.length; i++) {
                int x = i % 176, y = i / 176;
                // Text must lie within x 20 to 155 and between row TOP and the arrows.
                assertTrue("page " + p + " draws at " + x + "," + y,
                        !now[i] || x >= 20 && x < 20 + 136 && y >= TOP && y < arrowsTop);
                bottom = now[i] ? Math.max(bottom, y) : bottom;
            }
        }
        // Counts text lines: a lowest text row of 93 gives (93 - 14) / 10 + 1 = 8.
        int lines = (bottom - TOP) / LINE + 1;
        for (int p = 1; p <= down; p++) {
            // the text moved up by one line: what was on lines 2.. is now on lines 1..
            int from = 176 * (TOP + LINE), to = 176 * (TOP + lines * LINE);
            assertArrayEquals("page " + p, Arrays.copyOfRange(pages.get(p - 1), from, to),
                    Arrays.copyOfRange(pages.get(p), 176 * TOP, to - 176 * LINE));
        }
        boolean onBottomLine = false;
        // The bottom line of the last page must still hold text, so paging stopped at the end and
        // not beyond it.
        for (int i = 176 * (TOP + (lines - 1) * LINE); i < 176 * (TOP + lines * LINE); i++) {
            onBottomLine |= pages.get(down)[i];
        }
        assertTrue("scrolled past the end", onBottomLine);
        int[] last = g.shown();
        assertArrayEquals(new boolean[] {true, false}, arrows(last));
        // UP then DOWN at the end must give back the same picture, pixel for pixel.
        g.tap(Elf.UP);
        g.tap(Elf.DOWN);
        assertArrayEquals(last, g.shown());
        // These are one more UP taps than pages, so the cursor must stop at 0.
        for (int i = 0; i <= down; i++) {
            g.tap(Elf.UP);
        }
        assertEquals(0, g.num("dialogCursor"));
        g.tap(Elf.SOFT_L);
        assertEquals(0, g.state());
        g.host.end();
    }
}

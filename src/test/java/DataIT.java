import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The data as the game reads it: the sprite sheets' layout tables (loadSprite), the tile table
 * (loadTileTable) and what each board's record places (loadMap, readMapData, readTile,
 * parseCommands), against the contents FORMATS lists.
 */
public class DataIT {

    /** Elf start/facing, sleepwalker, route cells, gold, then pieces, switches, spikes (k), plates (l), trapdoors (t mode), movers. */
    static final String[] BOARDS = {
        "e6,2,1/2 s3,1,1 r5 g1",
        "e4,1,1/3 s2,1,1 r5 g1 p50@6,4,1 p8@5,3,1 p9@5,5,1",
        "e5,6,1/1 s2,1,1 r7 g1 p20@5,1,1 p44@6,6,1",
        "e6,6,1/0 s5,1,1 r7 g1 k1,1/1 k1,2/11 k3,2/20 p8@6,2,1 w21@2,1/1",
        "e2,1,1/2 s4,1,1 r5 g1 l1,2/2 p50@2,6,1 t0@1,4/2 t0@6,3/20",
        "e11,3,1/1 s3,1,1 r5 g1 m18@8,1/2 p51@13,2,1",
        "e10,3,1/3 s2,1,1 r7 g2 m19@12,6/0",
        "e3,0,1/2 s1,1,1 r5 g1 p51@3,6,1 p81@3,2,1 p9@6,1,1",
        "e5,3,1/3 s3,1,1 r5 g1 t1@6,2/3 t2@6,5/13 w23@5,0/3 w24@7,7/13",
        "e0,4,1/3 s3,1,1 r5 g1 k6,2/12 k6,4/2 l5,6/2",
        "e3,1,1/2 s1,1,1 r9 g2 t0@6,3/14 w22@3,2/4",
        "e4,4,1/1 s2,1,1 r5 g1 k6,2/20 k6,3/20 k7,4/5 k7,5/15 l6,6/5 p8@4,6,1",
        "e0,0,1/2 s5,1,1 r5 g1 p44@1,2,1 p44@1,5,1",
        "e3,6,1/0 s5,1,1 r5 g2 p20@1,6,1 p50@2,2,1 p51@2,4,1 p8@2,2,2",
        "e14,6,1/1 s12,1,1 r7 g1 m18@2,1/2 m19@4,6/3",
        "e1,0,1/2 s4,1,1 r5 g3 p20@1,2,1 p20@1,4,1 p20@6,5,1",
        "e2,7,1/0 s4,1,1 r5 g1 k0,0/6 k0,2/16 k0,4/7 k0,6/18 k4,4/8 t0@7,3/9 w21@1,1/6 w22@1,3/7 w23@1,5/8 w24@6,6/9",
        "e6,0,1/2 s3,1,1 r6 g1 l6,2/1 l6,5/11 p44@6,7,1 p50@7,0,1 t0@1,5/11 t1@1,2/1",
        "e11,3,1/1 s2,1,1 r9 g3 k12,3/3 p20@13,1,1 p9@10,6,1 w21@13,5/3",
        "e8,2,1/2 s3,1,1 r8 g0 k9,6/14 l14,2/14 m18@10,1/2 p20@1,6,1 p44@12,3,1 p51@1,2,1 p81@0,3,1 t2@12,6/4 w24@13,6/4",
    };

    static Object table(Elf g, int sheet, String name) throws Exception {
        return GameHost.field(((Object[]) g.host.get("GameCanvas", "animations"))[sheet], name);
    }

    static String at(Elf g, int entity, boolean z) throws Exception {
        int[] c = g.cell(entity);
        return c[0] + "," + c[1] + (z ? "," + c[2] : "");
    }

    static void list(Elf g, List<String> out, String tag, String count, String entities, String kinds, String channels)
            throws Exception {
        for (int i = 0; i < g.num(count); i++) {
            int e = entities.equals("moverAnimator") ? ((short[]) g.host.get("GameCanvas", "slotHandle"))[g.bytes("moverAnimator")[i]]
                    : g.bytes(entities)[i];
            out.add(tag + (kinds == null ? "" : g.bytes(kinds)[i] + "@") + at(g, e, tag.equals("p"))
                    + (channels == null ? "" : "/" + g.bytes(channels)[i]));
        }
    }

    /** What the loaded board holds, in the form of BOARDS. */
    static String summary(Elf g, int board) throws Exception {
        int route = 0;
        for (byte b : g.bytes("visitedMap")) {
            route += Integer.bitCount(b & 255);
        }
        String s = "e" + at(g, g.num("activeIndex"), true) + "/" + g.facing() + " s" + at(g, g.num("currentMover"), true)
                + " r" + route + " g" + g.bytes("levelGoldTotal")[board - 1];
        List<String> items = new ArrayList<>();
        list(g, items, "p", "blockCount", "blockEntity", "blockType", null);
        list(g, items, "w", "switchCount", "switchEntity", "switchType", "switchChannel");
        list(g, items, "k", "spikeCount", "spikeEntity", null, "spikeChannel");
        list(g, items, "l", "plateCount", "plateEntity", null, "plateChannel");
        list(g, items, "t", "trapdoorCount", "trapdoorEntity", "trapdoorMode", "trapdoorChannel");
        for (int i = 0; i < g.num("moverCount"); i++) {
            int slot = g.bytes("moverAnimator")[i];
            items.add("m" + g.bytes("moverTrack")[i] + "@" + at(g, ((short[]) g.host.get("GameCanvas", "slotHandle"))[slot], false)
                    + "/" + g.bytes("slotFacing")[slot]);
        }
        items.sort(null);
        return s + (items.isEmpty() ? "" : " " + String.join(" ", items));
    }

    @After
    public void end() throws Exception {
        Elf.stop();
    }

    @Test
    public void spriteSheetTablesAndTileTable() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.play();
        // pack: 123 frame rows, 97 sprites, 190 link shorts, all ten tables
        assertEquals((short) 0x3FF, table(g, 0, "flags"));
        assertEquals(123, ((short[]) table(g, 0, "xs")).length);
        assertEquals(97, ((short[]) table(g, 0, "firstFrames")).length);
        assertEquals(190, ((short[]) table(g, 0, "linkTable")).length);
        // the elf (37): 20 frames of 12 x 20 anchored at (6, 19); link slot 0 is sprite 96 at (3, -7)
        int row = ((short[]) table(g, 0, "firstFrames"))[37];
        assertEquals(20, ((short[]) table(g, 0, "frameCounts"))[37]);
        short[] frame = new short[4];
        String[] names = {"widths", "heights", "originX", "originY"};
        for (int i = 0; i < 4; i++) {
            frame[i] = ((short[]) table(g, 0, names[i]))[row];
        }
        assertArrayEquals(new short[] {12, 20, 6, 19}, frame);
        assertEquals(1, ((short[]) table(g, 0, "linkCounts"))[37]);
        short[] links = (short[]) table(g, 0, "linkTable");
        int start = ((short[]) table(g, 0, "linkStarts"))[37];
        assertArrayEquals(new short[] {96, 3, -7}, new short[] {links[start], links[start + 1], links[start + 2]});
        // arial11, the font: 93 glyphs, "M" (glyph 32) 8 wide, no link table
        assertEquals((short) 0xFF, table(g, 2, "flags"));
        short[] glyphRow = (short[]) table(g, 2, "firstFrames");
        assertEquals(93, glyphRow.length);
        assertEquals(8, ((short[]) table(g, 2, "widths"))[glyphRow[32]]);

        // the tile table: 94 codes; node 82 solid and 2 high, gold 73 a sprite tile of 11 x 11
        byte[] flags = g.bytes("tileFlags");
        assertEquals(94, flags.length);
        assertEquals(0x12, flags[82]);
        assertEquals(82, ((short[]) g.host.get("GameCanvas", "spriteImageIds"))[82]);
        assertEquals(0x21, flags[73]);
        assertEquals(11, g.bytes("tileSizeX")[73] + 128);
        assertEquals(0x42, flags[5]);
        assertEquals(-1, ((short[]) g.host.get("GameCanvas", "spriteImageIds"))[78]);
        g.host.end();
    }

    @Test
    public void everyRecordPlacesItsBoard() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.play();
        // the hub: 20 entrances in scan order, all but board 1's locked
        int[] nodes = (int[]) g.host.get("GameCanvas", "pathNodes");
        for (int k = 0; k < 20; k++) {
            int x = k < 7 ? 2 + 2 * k : k < 14 ? 2 * k - 12 : 2 * k - 25;
            int y = k < 7 ? 2 : k < 14 ? 7 : 12;
            assertEquals((y * 16 + x) * 4 + 1, nodes[k]);
            assertEquals(82, g.tile(x, y, 1));
            assertEquals(k == 0 ? 255 : 83, g.overlay(x, y, 1));
        }
        // the game loop held (hidden), each board is loaded as the game loads one
        g.host.call(g.host.current(), "hideNotify");
        for (int n = 1; n <= 20; n++) {
            // the frames drawn between two boards empty the sprite queue (55 at most)
            g.host.set("GameCanvas", "spriteQueueCount", 0);
            g.call("GameCanvas", "loadBoard", n);
            assertEquals(n, g.num("currentMapId"));
            assertEquals("board " + n, BOARDS[n - 1], summary(g, n));
        }
        g.host.end();
    }
}

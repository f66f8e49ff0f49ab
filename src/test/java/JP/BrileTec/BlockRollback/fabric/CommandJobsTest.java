/*
 * Drives a running server through ServerHarness and checks the BlockRollback commands by the text
 * they print. The run and await calls take script lines such as "join", "as <player> ..." or "cmd
 * ..." and return output in which each script line is echoed after "> ". For await, the first
 * argument is the text expected in that output. Database effects are checked with awaitCount and
 * count, which take a SQL condition on action_logs and its arguments. The tests share one world
 * and database, so each uses its own coordinates and player names. The reload test restores the
 * config and English language file in a finally block so that later tests see the defaults.
 */
package JP.BrileTec.BlockRollback.fabric;

import static JP.BrileTec.BlockRollback.fabric.ServerHarness.await;
import static JP.BrileTec.BlockRollback.fabric.ServerHarness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Jobs 2 to 8 and 13 to 15, and 25: the commands, from the console and from players. */
class CommandJobsTest {
    /**
     * Counts non-overlapping occurrences of part as literal text. The -1 limit keeps trailing
     * empty pieces, so a match at the very end still counts: "a/b/" split on "/" gives three
     * pieces and a count of 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void helpForConsoleAndOpsButNotForOtherPlayers() {
        // "br" and "help" each print one page with its own header, two headers in all, and 14
        // command lines across both.
        String console = run("cmd br", "cmd blockrollback help");
        assertEquals(2, count(console, "----- BlockRollback -----"));
        assertEquals(14, count(console, "/blockrollback "));
        // Hana is op and sees seven help lines; Hugo is not, and the command is unknown to him.
        String players = run("join Hana op", "join Hugo", "as Hana br help", "as Hugo br help");
        assertEquals(7, count(players, "[Hana] /blockrollback "));
        assertTrue(players.contains("[Hugo] Unknown or incomplete command"));
    }

    @Test
    void inspectModeTogglesAndSetsForPlayersOnly() {
        // The bare form and its alias "i" toggle, while "on" and "off" set the mode, so the second
        // "on" in a row prints the on message again. With the first toggle, that makes three on
        // messages.
        String out = run("join Ines op", "as Ines br inspect", "as Ines br i", "as Ines br inspect on", "as Ines br inspect on",
                "as Ines br inspect off", "cmd br inspect");
        assertTrue(out.contains("[Ines] Inspect mode on.\n> as Ines br i\n[Ines] Inspect mode off.\n"), out);
        assertEquals(3, count(out, "[Ines] Inspect mode on."));
        assertTrue(out.contains("[Ines] Inspect mode off.\n> cmd br inspect\nOnly players can use inspect mode."), out);
    }

    @Test
    void inspectByClickShowsHistoryWithoutMiningPlacingOrLogging() throws Exception {
        // Logs a break of an oak log, then replaces it with dirt and puts stone below, so the
        // history at 100 64 100 differs from the block there now.
        run("join Iris op", "set 100 64 100 minecraft:oak_log[axis=y]", "break Iris 100 64 100", "set 100 64 100 minecraft:dirt",
                "set 100 63 100 minecraft:stone", "as Iris br inspect on");
        // Waits for the break record before clicking, so the inspect output has something to show.
        ServerHarness.awaitCount(1, "player_name = ? AND action_type = ?", "Iris", "BLOCK_BREAK");
        String attack = await("Page 1", "attack Iris 100 64 100 up");
        // The header comes first, then one entry, then the footer at index 19 although only one
        // record exists, so the page is padded to a fixed height.
        String[] lines = attack.substring(attack.indexOf("[Iris] -----")).split("\n");
        assertTrue(lines[0].endsWith("minecraft:overworld 100 64 100"));
        assertTrue(lines[1].endsWith("Iris broke minecraft:oak_log"));
        assertEquals("[Iris] Page 1", lines[19]);
        // The attack made in inspect mode left the dirt in place.
        assertTrue(run("block 100 64 100").contains("minecraft:dirt"));
        // Holding a block, a right click on the block below shows the adjacent block and places nothing.
        String use = await("Page 1", "hold Iris minecraft:glass", "use Iris 100 63 100 up");
        assertTrue(use.contains("minecraft:overworld 100 64 100") && use.contains("Iris broke"), use);
        assertTrue(run("block 100 64 100").contains("minecraft:dirt"));
        // A break after the clicks: once it is written, any record of the clicks would be too.
        run("as Iris br inspect off", "break Iris 100 64 100");
        ServerHarness.awaitCount(2, "player_name = ? AND action_type = ?", "Iris", "BLOCK_BREAK");
        // Neither click made in inspect mode wrote an interaction record.
        assertEquals(0, ServerHarness.count(ServerHarness.DATA.resolve("logs.db"), "player_name = ? AND action_type LIKE ?", "Iris", "INTERACT%"));
    }

    @Test
    void inspectPagesLinkEachOther() throws Exception {
        run("join Ida op", "hold Ida minecraft:stone 64");
        // Each round places stone on top of 110 63 110 and breaks it, giving 16 records at 110 64
        // 110, shown as pages of 7, 7 and 2.
        for (int i = 0; i < 8; i++) {
            run("use Ida 110 63 110 up", "tick", "break Ida 110 64 110");
        }
        ServerHarness.awaitCount(16, "player_name = ? AND x = ? AND y = ?", "Ida", 110, 64);
        String page2 = await("Page 2", "as Ida br inspect page \"minecraft:overworld\" 110 64 110 2");
        String previous = "/blockrollback inspect page \"minecraft:overworld\" 110 64 110 1";
        String next = "/blockrollback inspect page \"minecraft:overworld\" 110 64 110 3";
        // Clickable commands show in the output in brackets, and the middle page links both ways.
        assertTrue(page2.contains("[" + previous + "]") && page2.contains("[" + next + "]"), page2);
        assertEquals(7, count(page2, " - Ida "));
        assertEquals(2, count(await("Page 3", "as Ida " + next), " - Ida "));
        assertEquals(7, count(await("Page 1", "as Ida " + previous), " - Ida "));
    }

    @Test
    void lookupListsNewestFirstWithCoordinatesRadiusPagingAndErrors() throws Exception {
        // The ticks between the breaks give each record its own time, so newest first means sand,
        // then dirt, then stone.
        run("join Lena op", "set 120 64 120 minecraft:stone", "set 121 64 120 minecraft:dirt", "set 300 64 300 minecraft:sand",
                "break Lena 120 64 120", "tick", "break Lena 121 64 120", "tick", "break Lena 300 64 300");
        ServerHarness.awaitCount(3, "player_name = ?", "Lena");
        String out = await("Page 1", "cmd br lookup Lena 1h");
        assertTrue(out.indexOf("broke minecraft:sand") < out.indexOf("broke minecraft:dirt"), out);
        assertTrue(out.indexOf("broke minecraft:dirt") < out.indexOf("broke minecraft:stone"), out);
        String link = "/blockrollback tp \"minecraft:overworld\" 120 64 120";
        assertTrue(out.contains("[" + link + "]"), out);
        // After following the teleport link, a radius of 5 around 120 64 120 takes in the stone
        // and dirt records but not the sand at 300 64 300.
        String near = await("Page 1", "as Lena " + link, "as Lena br lookup Lena 1h 5");
        assertTrue(near.contains("[Lena] Teleported to 120 64 120 in minecraft:overworld."), near);
        assertTrue(near.contains("minecraft:stone") && !near.contains("minecraft:sand"), near);
        // Three records fill only page 1, so page 2 is empty yet still links back to page 1.
        String paged = await("Page 2", "cmd br lookup page Lena 1h - 2");
        assertTrue(paged.contains("No matching records.") && paged.contains("[/blockrollback lookup page Lena 1h - 1]"), paged);
        // Text that is not a duration and a zero duration are both refused, and so is a radius
        // given from the console.
        assertTrue(run("cmd br lookup Lena abc").contains("Invalid time"));
        assertTrue(run("cmd br lookup Lena 0").contains("Invalid time"));
        assertTrue(run("cmd br lookup Lena 1h 5").contains("Only players can use this."));
        // One record for each filter tag around 153 64 150; each tag finds its own, * finds all seven.
        run("as Lena br tp world 153 64 150", "summon zombie 150 64 150 Zed", "hurt Zed 30 Lena", "drop Lena minecraft:stick 1 5999",
                "set 152 64 152 minecraft:stone", "explode 152 64 152 0 minecraft:tnt", "set 154 64 152 minecraft:stone",
                "explode 154 64 152 0 creeper", "set 156 64 152 minecraft:stone", "explode 156 64 152 0",
                "set 158 64 150 minecraft:oak_planks", "burn 158 64 150", "flow 158 64 152 north water");
        // Waits for all seven records in the box x 150 to 158, z 150 to 152 before looking them up
        // within radius 5 of the player at 153 64 150.
        ServerHarness.awaitCount(7, "x BETWEEN ? AND ? AND z BETWEEN ? AND ?", 150, 158, 150, 152);
        assertEquals(7, count(await("Page 1", "as Lena br lookup * 1h 5"), " ago - "));
        String[][] found = {{"#Mobs", "Lena killed minecraft:zombie"}, {"#DespawnItem", "Lena lost to despawn minecraft:stick"},
                {"#TNT", "#TNT blew up"}, {"#Creeper", "#Creeper blew up"}, {"#Fire", "#Fire burned"}, {"#Fluid", "#Fluid spread"},
                {"#BlockExplosion", "#BlockExplosion blew up"}};
        // Each tag must match exactly its own record, with the actor name or tag shown at the
        // start of the entry.
        for (String[] filter : found) {
            String lookup = await("Page 1", "as Lena br lookup " + filter[0] + " 1h 5");
            assertTrue(lookup.contains(" ago - " + filter[1]) && count(lookup, " ago - ") == 1, lookup);
        }
    }

    @Test
    void fullWidthFiltersAreRewrittenByTheCommandMixin() {
        // Rolled back around a player in an empty area, so that no other test's records are touched.
        run("join Fay op", "as Fay br tp world 400 64 400");
        // A full-width asterisk or number sign becomes its ASCII form, and a known tag takes its
        // listed spelling whatever its case, as the echoed filter shows.
        assertTrue(await("Nothing to roll back.", "as Fay br rollback ＊ 1s").contains("filter *,"));
        assertTrue(await("Nothing to roll back.", "as Fay br rb ＃mobs 1s").contains("filter #Mobs,"));
        assertTrue(await("Nothing to roll back.", "as Fay br rollback ＃CREEPER 1s").contains("filter #Creeper,"));
        // An unknown tag is left as typed, and a word argument cannot hold it.
        String out = run("as Fay br rollback ＃unknown 1s");
        assertTrue(out.contains("[Fay] Expected whitespace to end one argument, but found trailing data"), out);
        // The rewritten filter also appears in the page links of lookup page.
        String page = await("Page 3", "cmd br lookup page ＃tnt 1s - 3");
        assertTrue(page.contains("[/blockrollback lookup page #TNT 1s - 2]"), page);
    }

    @Test
    void filterCompletionOffersOnlinePlayers() {
        // An empty filter suggests both online players, op or not, and a prefix narrows the
        // suggestions to Sven.
        String out = run("join Sora op", "join Sven", "suggest Sora br lookup ");
        assertTrue(out.contains("Sora") && out.contains("Sven"), out);
        assertTrue(run("suggest Sora br lookup Sv").contains("suggestions: Sven"));
    }

    @Test
    void statusShowsRecordsSizeWriterAndRollback() {
        // Status reports the record count, the database size in MiB with two decimals, the writer
        // state and its queue, and whether a rollback is running.
        String out = await("Rollback running", "cmd br status");
        assertTrue(out.matches("(?s).*Database: \\d+ records, \\d+\\.\\d\\d MiB\\..*"), out);
        assertTrue(out.contains("Writer running: true, queue: "), out);
        assertTrue(out.contains("Rollback running: false."), out);
    }

    @Test
    void teleportMovesPlayersAndRejectsUnknownWorldsAndTheConsole() {
        // "world" and "the_nether" are accepted as short names. An unquoted namespaced id fails as
        // a word argument, a quoted unknown world is refused, and the console cannot teleport.
        String out = run("join Tomo op", "as Tomo br tp world 10 70 10", "as Tomo br teleport the_nether 10 70 10",
                "as Tomo br tp minecraft:the_end 1 2 3", "as Tomo br tp \"minecraft:nowhere\" 1 2 3", "cmd br tp world 1 2 3",
                "as Tomo br tp \"minecraft:the_end\" 20 70 20", "entities");
        assertTrue(out.contains("[Tomo] Teleported to 10 70 10 in minecraft:overworld."), out);
        assertTrue(out.contains("[Tomo] Teleported to 10 70 10 in minecraft:the_nether."), out);
        assertTrue(out.contains("> as Tomo br tp minecraft:the_end 1 2 3\n[Tomo] Expected whitespace to end one argument"), out);
        assertTrue(out.contains("[Tomo] Unknown world."), out);
        assertTrue(out.contains("> cmd br tp world 1 2 3\nOnly players can use this."), out);
        assertTrue(out.contains("[Tomo] Teleported to 20 70 20 in minecraft:the_end."), out);
        // The entities listing confirms the player's position after the last teleport, at the
        // block's centre in x and z.
        assertTrue(out.contains(" Tomo 20.50 71.00 20.50"), out);
        // A player who changed worlds still gets the replies of inspect mode.
        assertTrue(await("[Tomo] Page 1", "as Tomo br inspect on", "attack Tomo 20 70 20 up").contains("[Tomo] Page 1"));
    }

    @Test
    void reloadAppliesLanguageDatabaseAndFlagsWithEnglishAndKeyFallbacks() throws Exception {
        ServerHarness.console();
        Path config = ServerHarness.DATA.resolve("config.json");
        Path english = ServerHarness.DATA.resolve("lang/en_us.lang");
        String original = Files.readString(config);
        String originalEnglish = Files.readString(english);
        // The test language defines only two keys, so every other key must come from English or
        // fall back to the key itself.
        Files.writeString(ServerHarness.DATA.resolve("lang/xx_test.lang"), "command.reload.done=Neu geladen.\nlabel.on=an\n");
        try {
            // label.off is then in neither file, and command.inspect.mode only in English.
            Files.writeString(english, originalEnglish.replace("label.off=off\n", ""));
            // Switches the language, the database file and the interactions flag at once, so one
            // reload is checked for all three.
            Files.writeString(config, original.replace("\"en_us\"", "\"xx_test\"").replace("\"logs.db\"", "\"other.db\"")
                    .replace("\"interactions\": true", "\"interactions\": false"));
            String out = run("cmd br reload", "join Rena op", "as Rena br inspect on", "as Rena br inspect off",
                    "attack Rena 130 64 130 up", "set 130 64 131 minecraft:stone", "break Rena 130 64 131");
            assertTrue(out.contains("Neu geladen."), out);
            // command.inspect.mode is taken from English while label.on comes from the test
            // language; label.off is in neither file and prints as its key.
            assertTrue(out.contains("[Rena] Inspect mode an."), out);
            assertTrue(out.contains("[Rena] Inspect mode label.off."), out);
            // The break is written after the click would have been, to the new database.
            Path other = ServerHarness.DATA.resolve("other.db");
            // Records made after the reload go to other.db, and with interactions off, the attack
            // writes no INTERACT row.
            assertEquals(1, ServerHarness.awaitCount(other, 1, "player_name = ? AND action_type = ?", "Rena", "BLOCK_BREAK"));
            assertEquals(0, ServerHarness.count(other, "player_name = ? AND action_type LIKE ?", "Rena", "INTERACT%"));
        } finally {
            Files.writeString(english, originalEnglish);
            Files.writeString(config, original);
            run("cmd br reload");
        }
        // After the restore, the reply is in English again.
        assertTrue(run("cmd br reload").contains("Config and language files reloaded."));
    }
}

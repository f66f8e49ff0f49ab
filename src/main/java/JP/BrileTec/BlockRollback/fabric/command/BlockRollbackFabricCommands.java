/*
 * Registers the BlockRollback command tree through Fabric's CommandRegistrationCallback and
 * carries out each subcommand: inspect, lookup, rollback, teleport, cancel, status, reload and
 * help. Builder helpers assemble the Brigadier nodes, and a second root, br, redirects into the
 * first. Inspect paging, lookup and status read the database through mod on CompletableFuture's
 * async pool. They hand each result back through mod.executeNextTick, which formats and sends it.
 * Paged output fetches one extra record to detect a next page and writes clickable page commands
 * that re-enter the page branches. Rollback is passed to the mod's rollback service with limits
 * read from the JSON config, and the only shared state here is the two static constants.
 */
package JP.BrileTec.BlockRollback.fabric.command;

import JP.BrileTec.BlockRollback.fabric.BlockRollbackFabricMod;
import JP.BrileTec.BlockRollback.fabric.storage.ActionRecord;
import JP.BrileTec.BlockRollback.fabric.util.DurationParser;
import JP.BrileTec.BlockRollback.fabric.util.FabricStyleFormatter;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public final class BlockRollbackFabricCommands {
    /**
     * Filters that must be matched as literal nodes: StringArgumentType.word() only accepts
     * letters, digits and _ - . +, so a token such as * or #Mobs could never parse as the free
     * filter argument. Every builder that takes a filter loops over this list before it adds the
     * generic filter argument.
     */
    private static final List<String> SPECIAL_FILTERS = List.of("*", "#Mobs", "#DespawnItem", "#TNT", "#Creeper", "#Fire", "#Fluid", "#Natural", "#BlockExplosion");
    /**
     * Feeds the free filter argument with the names built by buildFilterSuggestions; the special
     * filters are offered through their own literal nodes instead.
     */
    private static final SuggestionProvider<class_2168> FILTER_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(buildFilterSuggestions(context.getSource()), builder);

    private BlockRollbackFabricCommands() {
    }

    /**
     * The tree is built inside the registration callback, so it is rebuilt each time the event
     * fires; mod is captured by every executes lambda and is the only route to storage, config,
     * translations and the rollback service.
     */
    public static void register(BlockRollbackFabricMod mod) {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The built node is kept so that br can redirect to it. inspect and i, tp and
            // teleport, and rollback and rb are separate subtrees built by the same helper, so
            // they behave identically but exist twice in the tree.
            LiteralCommandNode<class_2168> root = dispatcher.register(class_2170.method_9247("blockrollback")
                    .requires(class_2170.method_71774(class_2170.field_31840))
                    .executes(context -> sendHelp(context.getSource(), mod, "blockrollback"))
                    .then(class_2170.method_9247("help").executes(context -> sendHelp(context.getSource(), mod, "blockrollback")))
                    .then(buildInspectCommand(mod, "inspect"))
                    .then(buildInspectCommand(mod, "i"))
                    .then(buildLookupCommand(mod))
                    .then(buildRollbackCommand(mod))
                    .then(buildRollbackAlias(mod))
                    .then(buildTpCommand(mod, "tp"))
                    .then(buildTpCommand(mod, "teleport"))
                    .then(class_2170.method_9247("cancel").executes(context -> cancelRollback(context.getSource(), mod)))
                    .then(class_2170.method_9247("status").executes(context -> sendStatus(context.getSource(), mod)))
                    .then(class_2170.method_9247("reload").executes(context -> reloadFiles(context.getSource(), mod))));

            // The alias redirects to the registered root node, so every subcommand added under
            // blockrollback is reachable through br without building the tree twice. The
            // requirement is repeated because a redirecting node checks its own requires. A
            // redirect only forwards what follows it, so a bare br needs its own help command.
            dispatcher.register(class_2170.method_9247("br")
                    .requires(class_2170.method_71774(class_2170.field_31840))
                    .executes(context -> sendHelp(context.getSource(), mod, "blockrollback"))
                    .redirect(root));
        });
    }

    /**
     * Builds the inspect subtree under the given literal, so that inspect and i share identical
     * behaviour. The page branch has no default for world or coordinates; it is the target of the
     * clickable footer links in sendInspectResult. world is a string, so a full id such as
     * "minecraft:overworld" is given in quotes.
     */
    private static LiteralArgumentBuilder<class_2168> buildInspectCommand(BlockRollbackFabricMod mod, String name) {
        return class_2170.method_9247(name)
                .executes(context -> toggleInspect(context.getSource(), mod))
                .then(class_2170.method_9247("on").executes(context -> setInspect(context.getSource(), mod, true)))
                .then(class_2170.method_9247("off").executes(context -> setInspect(context.getSource(), mod, false)))
                .then(class_2170.method_9247("page")
                        .then(class_2170.method_9244("world", StringArgumentType.string())
                                .then(class_2170.method_9244("x", IntegerArgumentType.integer())
                                        .then(class_2170.method_9244("y", IntegerArgumentType.integer())
                                                .then(class_2170.method_9244("z", IntegerArgumentType.integer())
                                                        .executes(context -> inspectPage(
                                                                context.getSource(),
                                                                mod,
                                                                StringArgumentType.getString(context, "world"),
                                                                IntegerArgumentType.getInteger(context, "x"),
                                                                IntegerArgumentType.getInteger(context, "y"),
                                                                IntegerArgumentType.getInteger(context, "z"),
                                                                1
                                                        ))
                                                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                                                .executes(context -> inspectPage(
                                                                        context.getSource(),
                                                                        mod,
                                                                        StringArgumentType.getString(context, "world"),
                                                                        IntegerArgumentType.getInteger(context, "x"),
                                                                        IntegerArgumentType.getInteger(context, "y"),
                                                                        IntegerArgumentType.getInteger(context, "z"),
                                                                        IntegerArgumentType.getInteger(context, "page")
                                                                )))
                                                )
                                        )
                                )
                        )
                );
    }

    /**
     * Two shapes live under lookup. In the typed form, radius is an integer of at least 0 and both
     * radius and page are optional. Under lookup page, radius is a word so that "-" can stand for
     * no radius, and all four arguments are required. The page form is what sendLookupResult
     * writes into its footer links.
     */
    private static LiteralArgumentBuilder<class_2168> buildLookupCommand(BlockRollbackFabricMod mod) {
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("lookup");
        addLookupBranches(root, mod);

        LiteralArgumentBuilder<class_2168> pageRoot = class_2170.method_9247("page");
        addLookupPageBranches(pageRoot, mod);
        root.then(pageRoot);
        return root;
    }

    private static LiteralArgumentBuilder<class_2168> buildRollbackCommand(BlockRollbackFabricMod mod) {
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("rollback");
        addRollbackBranches(root, mod);
        return root;
    }

    /**
     * rb gets its own copy of the rollback branches rather than a redirect, so any change to
     * addRollbackBranches reaches both names.
     */
    private static LiteralArgumentBuilder<class_2168> buildRollbackAlias(BlockRollbackFabricMod mod) {
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("rb");
        addRollbackBranches(root, mod);
        return root;
    }

    /**
     * Teleport takes all four arguments with no defaults; it is the kind of command a formatted
     * entry can point at, and world accepts the aliases handled by resolveWorld.
     */
    private static LiteralArgumentBuilder<class_2168> buildTpCommand(BlockRollbackFabricMod mod, String name) {
        return class_2170.method_9247(name)
                .then(class_2170.method_9244("world", StringArgumentType.string())
                        .then(class_2170.method_9244("x", IntegerArgumentType.integer())
                                .then(class_2170.method_9244("y", IntegerArgumentType.integer())
                                        .then(class_2170.method_9244("z", IntegerArgumentType.integer())
                                                .executes(context -> teleport(
                                                        context.getSource(),
                                                        mod,
                                                        StringArgumentType.getString(context, "world"),
                                                        IntegerArgumentType.getInteger(context, "x"),
                                                        IntegerArgumentType.getInteger(context, "y"),
                                                        IntegerArgumentType.getInteger(context, "z")
                                                )))
                                )
                        )
                );
    }

    /**
     * Each special filter gets the chain time, optional radius, optional page. The lambdas capture
     * the loop variable, so each literal node passes its own constant filter. A missing radius is
     * passed as null and a missing page as 1.
     */
    private static void addLookupBranches(LiteralArgumentBuilder<class_2168> root, BlockRollbackFabricMod mod) {
        for (String filter : SPECIAL_FILTERS) {
            root.then(class_2170.method_9247(filter)
                    .then(class_2170.method_9244("time", StringArgumentType.word())
                            .executes(context -> lookup(context.getSource(), mod, filter, StringArgumentType.getString(context, "time"), null, 1))
                            .then(class_2170.method_9244("radius", IntegerArgumentType.integer(0))
                                    .executes(context -> lookup(context.getSource(), mod, filter, StringArgumentType.getString(context, "time"), IntegerArgumentType.getInteger(context, "radius"), 1))
                                    .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                            .executes(context -> lookup(context.getSource(), mod, filter, StringArgumentType.getString(context, "time"), IntegerArgumentType.getInteger(context, "radius"), IntegerArgumentType.getInteger(context, "page"))))
                            )
                    )
            );
        }

        // Any filter that fits word(), such as a player name, lands on this branch; the value is
        // passed to the database unchanged.
        root.then(class_2170.method_9244("filter", StringArgumentType.word()).suggests(FILTER_SUGGESTIONS)
                .then(class_2170.method_9244("time", StringArgumentType.word())
                        .executes(context -> lookup(context.getSource(), mod, StringArgumentType.getString(context, "filter"), StringArgumentType.getString(context, "time"), null, 1))
                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(0))
                                .executes(context -> lookup(context.getSource(), mod, StringArgumentType.getString(context, "filter"), StringArgumentType.getString(context, "time"), IntegerArgumentType.getInteger(context, "radius"), 1))
                                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                        .executes(context -> lookup(context.getSource(), mod, StringArgumentType.getString(context, "filter"), StringArgumentType.getString(context, "time"), IntegerArgumentType.getInteger(context, "radius"), IntegerArgumentType.getInteger(context, "page"))))
                        )
                )
        );
    }

    /**
     * Every argument is required here. Radius goes through parseOptionalRadius, so the "-", empty
     * or non-numeric tokens written by or typed into a page link mean no radius.
     */
    private static void addLookupPageBranches(LiteralArgumentBuilder<class_2168> root, BlockRollbackFabricMod mod) {
        for (String filter : SPECIAL_FILTERS) {
            root.then(class_2170.method_9247(filter)
                    .then(class_2170.method_9244("time", StringArgumentType.word())
                            .then(class_2170.method_9244("radius", StringArgumentType.word())
                                    .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                            .executes(context -> lookup(context.getSource(), mod, filter, StringArgumentType.getString(context, "time"), parseOptionalRadius(StringArgumentType.getString(context, "radius")), IntegerArgumentType.getInteger(context, "page"))))
                            )
                    )
            );
        }

        root.then(class_2170.method_9244("filter", StringArgumentType.word()).suggests(FILTER_SUGGESTIONS)
                .then(class_2170.method_9244("time", StringArgumentType.word())
                        .then(class_2170.method_9244("radius", StringArgumentType.word())
                                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                        .executes(context -> lookup(context.getSource(), mod, StringArgumentType.getString(context, "filter"), StringArgumentType.getString(context, "time"), parseOptionalRadius(StringArgumentType.getString(context, "radius")), IntegerArgumentType.getInteger(context, "page"))))
                        )
                )
        );
    }

    /**
     * Rollback has no page argument; an omitted radius reaches rollback as null, where a player
     * source may get the configured default instead.
     */
    private static void addRollbackBranches(LiteralArgumentBuilder<class_2168> root, BlockRollbackFabricMod mod) {
        for (String filter : SPECIAL_FILTERS) {
            root.then(class_2170.method_9247(filter)
                    .then(class_2170.method_9244("time", StringArgumentType.word())
                            .executes(context -> rollback(context.getSource(), mod, filter, StringArgumentType.getString(context, "time"), null))
                            .then(class_2170.method_9244("radius", IntegerArgumentType.integer(0))
                                    .executes(context -> rollback(context.getSource(), mod, filter, StringArgumentType.getString(context, "time"), IntegerArgumentType.getInteger(context, "radius"))))
                    )
            );
        }

        root.then(class_2170.method_9244("filter", StringArgumentType.word()).suggests(FILTER_SUGGESTIONS)
                .then(class_2170.method_9244("time", StringArgumentType.word())
                        .executes(context -> rollback(context.getSource(), mod, StringArgumentType.getString(context, "filter"), StringArgumentType.getString(context, "time"), null))
                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(0))
                                .executes(context -> rollback(context.getSource(), mod, StringArgumentType.getString(context, "filter"), StringArgumentType.getString(context, "time"), IntegerArgumentType.getInteger(context, "radius"))))
                )
        );
    }

    /**
     * The new state is whatever mod.toggleInspectEnabled returns for the player's method_5667 key.
     * A source that is not a class_3222 gets the players_only message and result 0, so the command
     * counts as failed.
     */
    private static int toggleInspect(class_2168 source, BlockRollbackFabricMod mod) {
        if (source.method_9228() instanceof class_3222 player) {
            boolean enabled = mod.toggleInspectEnabled(player.method_5667());
            source.method_9226(() -> class_2561.method_43470(mod.tr("command.inspect.mode", enabled ? mod.tr("label.on") : mod.tr("label.off"))).method_27692(class_124.field_1062), false);
            return 1;
        }
        source.method_9213(class_2561.method_43470(mod.tr("command.inspect.players_only")).method_27692(class_124.field_1061));
        return 0;
    }

    /**
     * Unlike toggling, the state is set outright, so turning inspect on while it is already on
     * still succeeds and reports on.
     */
    private static int setInspect(class_2168 source, BlockRollbackFabricMod mod, boolean enabled) {
        if (source.method_9228() instanceof class_3222 player) {
            mod.setInspectEnabled(player.method_5667(), enabled);
            source.method_9226(() -> class_2561.method_43470(mod.tr("command.inspect.mode", enabled ? mod.tr("label.on") : mod.tr("label.off"))).method_27692(class_124.field_1062), false);
            return 1;
        }
        source.method_9213(class_2561.method_43470(mod.tr("command.inspect.players_only")).method_27692(class_124.field_1061));
        return 0;
    }

    /**
     * Math.max repeats the minimum of 1 for direct callers; the argument itself already refuses 0.
     * With a page size of 8, page 3 reads offset 16 with a limit of 9.
     */
    private static int inspectPage(class_2168 source, BlockRollbackFabricMod mod, String worldId, int x, int y, int z, int page) {
        int safePage = Math.max(1, page);
        int pageSize = FabricStyleFormatter.inspectPageSize();
        int offset = (safePage - 1) * pageSize;
        // One extra record is fetched to tell whether a next page exists
        CompletableFuture.supplyAsync(() -> mod.getDatabaseManager().getLogsAtLocation(worldId, x, y, z, pageSize + 1, offset))
                .thenAccept(records -> mod.executeNextTick(() -> sendInspectResult(source, mod, worldId, x, y, z, safePage, pageSize, records)));
        // The command returns 1 as soon as the query is queued, before any record exists, so
        // success here does not mean results were found.
        return 1;
    }

    private static int lookup(class_2168 source, BlockRollbackFabricMod mod, String filter, String timeToken, Integer radius, int page) {
        // Any non-positive duration is refused before the database is touched; the same check
        // guards rollback.
        long seconds = DurationParser.parseToSeconds(timeToken);
        if (seconds <= 0L) {
            source.method_9213(class_2561.method_43470(mod.tr("common.invalid_time")).method_27692(class_124.field_1061));
            return 0;
        }

        String worldId = null;
        Integer centerX = null;
        Integer centerZ = null;
        if (radius != null) {
            // A radius needs a centre, so only a player source may give one. Without a radius,
            // world and centre stay null and the search ignores position.
            if (!(source.method_9228() instanceof class_3222 player)) {
                source.method_9213(class_2561.method_43470(mod.tr("common.players_only")).method_27692(class_124.field_1061));
                return 0;
            }
            // The world id string and the player's method_31477 and method_31479 values become the
            // centre passed to getLogsByPlayer alongside the radius.
            worldId = player.method_51469().method_27983().method_29177().toString();
            centerX = player.method_31477();
            centerZ = player.method_31479();
        }

        // If timeToken parses to 3600 and the clock reads 100,000 seconds, records since 96,400
        // are requested. The offset follows the same arithmetic as inspectPage with
        // lookupPageSize.
        long sinceEpoch = (System.currentTimeMillis() / 1000L) - seconds;
        int safePage = Math.max(1, page);
        int pageSize = FabricStyleFormatter.lookupPageSize();
        int offset = (safePage - 1) * pageSize;
        // These copies exist because worldId, centerX and centerZ are reassigned above, and a
        // lambda can only capture effectively final locals.
        String lookupWorldId = worldId;
        Integer lookupCenterX = centerX;
        Integer lookupCenterZ = centerZ;
        CompletableFuture.supplyAsync(() -> mod.getDatabaseManager().getLogsByPlayer(
                filter,
                sinceEpoch,
                lookupWorldId,
                lookupCenterX,
                lookupCenterZ,
                radius,
                pageSize + 1,
                offset
        )).thenAccept(records -> mod.executeNextTick(() -> sendLookupResult(source, mod, filter, timeToken, radius, safePage, pageSize, records)));
        return 1;
    }

    private static int rollback(class_2168 source, BlockRollbackFabricMod mod, String filter, String timeToken, Integer radius) {
        long seconds = DurationParser.parseToSeconds(timeToken);
        if (seconds <= 0L) {
            source.method_9213(class_2561.method_43470(mod.tr("common.invalid_time")).method_27692(class_124.field_1061));
            return 0;
        }

        // A non-player source with no radius keeps null and rolls back globally; a player with no
        // radius gets the configured default instead.
        Integer effectiveRadius = radius;
        if (effectiveRadius == null && source.method_9228() instanceof class_3222) {
            effectiveRadius = mod.getJsonConfig().getRollbackDefaultRadius();
        }

        // A maximum of 0 or below switches the limit off. With a maximum of 50, radius 80 is
        // refused and 50 passes; a global rollback with a null radius is never checked.
        int maxRadius = mod.getJsonConfig().getRollbackMaxRadius();
        if (effectiveRadius != null && maxRadius > 0 && effectiveRadius > maxRadius) {
            source.method_9213(class_2561.method_43470(mod.tr("command.rollback.radius_limit", maxRadius)).method_27692(class_124.field_1061));
            return 0;
        }

        Object radiusLabel = effectiveRadius == null ? mod.tr("label.global") : effectiveRadius;
        // The queued line is sent before startRollback, so when a run is already active the source
        // sees queued followed by already_running.
        source.method_9226(() -> class_2561.method_43470(mod.tr("command.rollback.queued", filter, timeToken, radiusLabel)).method_27692(class_124.field_1062), false);
        // The cutoff is recomputed from the clock at this point. The per-run record cap and
        // per-tick apply count are read from config on each call, so a reload affects the next
        // run.
        boolean started = mod.getRollbackService().startRollback(
                source,
                filter,
                (System.currentTimeMillis() / 1000L) - seconds,
                effectiveRadius,
                mod.getJsonConfig().getRollbackMaxRecordsPerRun(),
                mod.getJsonConfig().getRollbackApplyPerTick()
        );
        if (!started) {
            source.method_9213(class_2561.method_43470(mod.tr("command.rollback.already_running", "blockrollback")).method_27692(class_124.field_1061));
            return 0;
        }
        return 1;
    }

    private static int teleport(class_2168 source, BlockRollbackFabricMod mod, String worldArg, int x, int y, int z) {
        // Only a class_3222 source can be moved; a world that does not resolve fails with
        // invalid_world before any movement.
        if (source.method_9228() instanceof class_3222 player) {
            class_3218 world = resolveWorld(source, worldArg);
            if (world == null) {
                source.method_9213(class_2561.method_43470(mod.tr("command.tp.invalid_world")).method_27692(class_124.field_1061));
                return 0;
            }
            // Adding 0.5 to x and z and 1.0 to y lands the player at the centre of the block above
            // the given position: 10, 64, -3 becomes 10.5, 65.0, -2.5. The player's own
            // method_36454 and method_36455 values are passed back in.
            player.method_48105(world, x + 0.5D, y + 1.0D, z + 0.5D, Set.of(), player.method_36454(), player.method_36455(), true);
            source.method_9226(() -> class_2561.method_43470(mod.tr("command.tp.success", x, y, z, world.method_27983().method_29177().toString())).method_27692(class_124.field_1062), false);
            return 1;
        }
        source.method_9213(class_2561.method_43470(mod.tr("common.players_only")).method_27692(class_124.field_1061));
        return 0;
    }

    private static int cancelRollback(class_2168 source, BlockRollbackFabricMod mod) {
        // The reply depends only on the service's boolean; true means a cancel was requested, and
        // stopping is left to the service.
        if (mod.getRollbackService().cancelRollback()) {
            source.method_9226(() -> class_2561.method_43470(mod.tr("command.rollback.cancel_requested")).method_27692(class_124.field_1062), false);
            return 1;
        }
        source.method_9213(class_2561.method_43470(mod.tr("command.rollback.none_running")).method_27692(class_124.field_1061));
        return 0;
    }

    private static int sendStatus(class_2168 source, BlockRollbackFabricMod mod) {
        // The collecting line goes out at once because the database figures arrive on a later
        // tick.
        source.method_9226(() -> class_2561.method_43470(mod.tr("command.status.collecting")).method_27692(class_124.field_1080), false);

        // These in-memory figures are read on the calling thread before the async step, so they
        // describe the moment the command ran. The log count and file size are taken later,
        // off-thread.
        boolean rollbackRunning = mod.getRollbackService().isRollbackRunning();
        int progressCurrent = mod.getRollbackService().getProgressCurrent();
        int progressTotal = mod.getRollbackService().getProgressTotal();
        int queueSize = mod.getDatabaseManager().getWriteQueueSize();
        boolean writerRunning = mod.getDatabaseManager().isWriterRunning();

        CompletableFuture.supplyAsync(() -> new StatusSnapshot(mod.getDatabaseManager().countLogs(), mod.getDatabaseManager().getDatabaseSizeBytes()))
                .thenAccept(snapshot -> mod.executeNextTick(() -> {
                    // Bytes are shown in MiB with two decimals under Locale.ROOT, so the separator
                    // is always a dot: 5,242,880 bytes prints 5.00.
                    source.method_9226(() -> class_2561.method_43470(mod.tr("command.status.db", snapshot.totalLogs(), String.format(Locale.ROOT, "%.2f", snapshot.databaseSizeBytes() / (1024.0D * 1024.0D)))).method_27692(class_124.field_1062), false);
                    source.method_9226(() -> class_2561.method_43470(mod.tr("command.status.writer", writerRunning, queueSize)).method_27692(class_124.field_1062), false);
                    // The progress suffix appears only while a rollback runs, for example "
                    // (120/500)"; otherwise an empty string fills the slot.
                    source.method_9226(() -> class_2561.method_43470(mod.tr("command.status.rollback", rollbackRunning, rollbackRunning ? " (" + progressCurrent + "/" + progressTotal + ")" : "")).method_27692(class_124.field_1062), false);
                }));
        return 1;
    }

    private static int reloadFiles(class_2168 source, BlockRollbackFabricMod mod) {
        // Reload runs synchronously, so the done line is sent only after mod.reloadFiles returns.
        mod.reloadFiles();
        source.method_9226(() -> class_2561.method_43470(mod.tr("command.reload.done")).method_27692(class_124.field_1062), false);
        return 1;
    }

    /**
     * Every caller passes "blockrollback", so help reached through br also shows the full name.
     * The header line is a fixed string, not a translation key.
     */
    private static int sendHelp(class_2168 source, BlockRollbackFabricMod mod, String label) {
        source.method_9226(() -> class_2561.method_43470("----- BlockRollback -----").method_27692(class_124.field_1062), false);
        source.method_9226(() -> class_2561.method_43470(mod.tr("help.inspect_toggle", label)).method_27692(class_124.field_1080), false);
        source.method_9226(() -> class_2561.method_43470(mod.tr("help.inspect", label)).method_27692(class_124.field_1080), false);
        source.method_9226(() -> class_2561.method_43470(mod.tr("help.lookup", label)).method_27692(class_124.field_1080), false);
        source.method_9226(() -> class_2561.method_43470(mod.tr("help.rollback", label)).method_27692(class_124.field_1080), false);
        source.method_9226(() -> class_2561.method_43470(mod.tr("help.cancel", label)).method_27692(class_124.field_1080), false);
        source.method_9226(() -> class_2561.method_43470(mod.tr("help.status", label)).method_27692(class_124.field_1080), false);
        source.method_9226(() -> class_2561.method_43470(mod.tr("help.reload", label)).method_27692(class_124.field_1080), false);
        return 1;
    }

    private static void sendInspectResult(class_2168 source, BlockRollbackFabricMod mod, String worldId, int x, int y, int z, int page, int pageSize, List<ActionRecord> fetchedRecords) {
        boolean hasPreviousPage = page > 1;
        // The surplus record proves a next page exists. subList keeps only the first pageSize
        // records as a view of the fetched list; the extra one is never shown.
        boolean hasNextPage = fetchedRecords.size() > pageSize;
        List<ActionRecord> records = hasNextPage ? fetchedRecords.subList(0, pageSize) : fetchedRecords;
        int linesSent = 0;
        // The header counts as one line, so an empty location still sends a header and the no-data
        // line before padding.
        sendLine(source, FabricStyleFormatter.formatLocationHeader(worldId, x, y, z));
        linesSent++;
        if (records.isEmpty()) {
            sendLine(source, FabricStyleFormatter.formatNoLocationDataMessage(mod));
            linesSent++;
        } else {
            for (ActionRecord record : records) {
                sendLine(source, FabricStyleFormatter.formatEntry(mod, record));
                linesSent++;
            }
        }

        // Pad with blank lines so the footer always lands on the same chat line
        while (linesSent < 19) {
            sendLine(source, FabricStyleFormatter.blankLine());
            linesSent++;
        }

        // The world id is quoted because the page branch reads it with
        // StringArgumentType.string(), which needs quotes for a value containing a colon.
        String pageCommandBase = "/blockrollback inspect page \"" + worldId + "\" " + x + " " + y + " " + z;
        // Links are null when there is no page in that direction. On page 1, with fewer records
        // than the page size plus one, neither link exists.
        sendLine(source, FabricStyleFormatter.formatPageFooter(
                mod,
                page,
                hasPreviousPage,
                hasNextPage,
                hasPreviousPage ? pageCommandBase + " " + (page - 1) : null,
                hasNextPage ? pageCommandBase + " " + (page + 1) : null
        ));
    }

    private static void sendLookupResult(class_2168 source, BlockRollbackFabricMod mod, String filter, String timeToken, Integer radius, int page, int pageSize, List<ActionRecord> fetchedRecords) {
        boolean hasPreviousPage = page > 1;
        // Paging follows the same rules as sendInspectResult: a surplus record enables the next
        // link and page above 1 enables the previous one.
        boolean hasNextPage = fetchedRecords.size() > pageSize;
        List<ActionRecord> records = hasNextPage ? fetchedRecords.subList(0, pageSize) : fetchedRecords;
        int linesSent = 0;
        sendLine(source, FabricStyleFormatter.formatLookupHeader(mod));
        linesSent++;
        if (records.isEmpty()) {
            sendLine(source, FabricStyleFormatter.formatNoResultsMessage(mod));
            linesSent++;
        } else {
            for (ActionRecord record : records) {
                // Each record costs two lines, entry and coordinates, so fewer blank lines are
                // needed. With 9 records, 1 + 18 reaches 19 and no padding is sent; beyond that
                // the footer simply moves down.
                sendLine(source, FabricStyleFormatter.formatEntry(mod, record));
                sendLine(source, FabricStyleFormatter.formatCoordinates(mod, record));
                linesSent += 2;
            }
        }

        while (linesSent < 19) {
            sendLine(source, FabricStyleFormatter.blankLine());
            linesSent++;
        }

        // A null radius is written as "-" so that parseOptionalRadius reads it back as null.
        // Filter and time token are written raw, so a special filter such as #Fire matches its
        // literal node in the page subtree. For filter #Fire, no radius and page 2, the next link
        // ends in "#Fire", the time token, "-" and 3.
        String pageCommandBase = "/blockrollback lookup page " + filter + " " + timeToken + " " + (radius == null ? "-" : radius);
        sendLine(source, FabricStyleFormatter.formatPageFooter(
                mod,
                page,
                hasPreviousPage,
                hasNextPage,
                hasPreviousPage ? pageCommandBase + " " + (page - 1) : null,
                hasNextPage ? pageCommandBase + " " + (page + 1) : null
        ));
    }

    /**
     * Bukkit-style names such as world, world_nether and world_the_end, together with the vanilla
     * short names, map to the vanilla dimension ids. Anything else is parsed as a full identifier.
     * A null result means the text is no identifier or the dimension is not loaded.
     */
    private static class_3218 resolveWorld(class_2168 source, String worldArg) {
        // Lowercasing only serves the alias match. The default branch parses the original
        // worldArg, so "World" maps to the overworld while a custom id keeps its own case.
        String normalized = worldArg == null ? "" : worldArg.toLowerCase(Locale.ROOT);
        class_2960 worldId = switch (normalized) {
            case "world", "overworld" -> class_2960.method_60655("minecraft", "overworld");
            case "world_nether", "the_nether" -> class_2960.method_60655("minecraft", "the_nether");
            case "world_the_end", "the_end" -> class_2960.method_60655("minecraft", "the_end");
            default -> class_2960.method_12829(worldArg);
        };
        if (worldId == null) {
            return null;
        }
        // The id becomes a registry key under class_7924.field_41223, and the lookup through
        // method_9211 decides whether a loaded dimension exists for it.
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, worldId);
        return source.method_9211().method_3847(key);
    }

    /**
     * "-", blank or null means no radius. Text that is not an integer, including a value too large
     * for int, also yields null and so drops the radius limit. Negatives clamp to 0, so "-5"
     * becomes 0.
     */
    private static Integer parseOptionalRadius(String token) {
        if (token == null || token.isBlank() || token.equals("-")) {
            return null;
        }
        try {
            return Math.max(0, Integer.parseInt(token));
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * A null source, or a null from method_9211, gives an empty list.
     */
    private static List<String> buildFilterSuggestions(class_2168 source) {
        LinkedHashSet<String> suggestions = new LinkedHashSet<>();
        if (source == null || source.method_9211() == null) {
            return new ArrayList<>();
        }
        // LinkedHashSet drops repeated names while keeping the order in which the players are
        // listed.
        source.method_9211().method_3760().method_14571().forEach(player -> suggestions.add(player.method_5477().getString()));
        return new ArrayList<>(suggestions);
    }

    private static void sendLine(class_2168 source, class_2561 text) {
        // The text is built before the call and only wrapped in a supplier here; false is passed
        // as in every other reply in this class.
        source.method_9226(() -> text, false);
    }

    /**
     * Carries the two database figures out of the async task as a single value for the next-tick
     * callback.
     */
    private record StatusSnapshot(long totalLogs, long databaseSizeBytes) {
    }
}

/*
 * Rewrites the command string passed into class_2170.method_44252 before it runs, and brackets
 * that call with a push and pop on CommandTrackingContext. A rewrite happens only when the first
 * token is blockrollback or br and the second is lookup, rollback or rb. In that case one filter
 * token is put into a canonical form. Every other input is returned unchanged.
 */
package JP.BrileTec.BlockRollback.fabric.mixin;

import JP.BrileTec.BlockRollback.fabric.command.CommandTrackingContext;

import java.util.Locale;

import net.minecraft.class_2168;
import net.minecraft.class_2170;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2170.class)
public abstract class CommandManagerMixin {

	@ModifyVariable(method = "method_44252", at = @At("HEAD"), argsOnly = true, ordinal = 0)
	private String blockrollback$normalizeCommand(String command) {
		// Fewer than three tokens means there is no filter argument, so the string passes through.
		// When a rewrite happens, the tokens are rejoined with single spaces, so "br  rb ＃tnt 10m"
		// becomes "br rb #TNT 10m".
		if (command == null || command.isBlank()) return command;

		String[] parts = command.trim().split("\\s+");
		if (parts.length < 3) return command;

		String root = parts[0].toLowerCase(Locale.ROOT);
		if (!root.equals("blockrollback") && !root.equals("br")) return command;

		String sub = parts[1].toLowerCase(Locale.ROOT);
		if (sub.equals("lookup")) {
			// With "lookup page <filter> <time> <radius> <page>" the filter is the fourth token;
			// otherwise it is the third.
			if (parts.length >= 4 && parts[2].equalsIgnoreCase("page")) {
				parts[3] = normalizeFilter(parts[3]);
				return String.join(" ", parts);
			}
			// A "lookup page" with only three tokens falls through to here and sends "page" itself
			// to normalizeFilter, which returns it unchanged because it has no leading hash.
			parts[2] = normalizeFilter(parts[2]);
			return String.join(" ", parts);
		}

		if (sub.equals("rollback") || sub.equals("rb")) {
			if (parts.length >= 3) {
				parts[2] = normalizeFilter(parts[2]);
				return String.join(" ", parts);
			}
		}

		// Subcommands other than lookup, rollback and rb are returned untouched, even when they
		// carry three or more tokens.
		return command;
	}

	@Inject(method = "method_44252", at = @At("HEAD"))
	private void blockrollback$pushCommand(class_2168 source, String command, CallbackInfo ci) {
		CommandTrackingContext.push(command);
	}

	/**
	 * The pop pairs with the push made at HEAD for the same call on a normal return.
	 */
	@Inject(method = "method_44252", at = @At("RETURN"))
	private void blockrollback$popCommand(class_2168 source, String command, CallbackInfo ci) {
		CommandTrackingContext.pop();
	}

	/**
	 * Maps a full-width or ASCII asterisk to "*" and turns a leading full-width ＃ into #. It then
	 * rewrites the eight known keys case-insensitively to a fixed capitalisation, so "＃creeper"
	 * becomes "#Creeper". Non-hash tokens and unknown keys return the original untrimmed input, so
	 * "＃foo" keeps its full-width hash.
	 */
	private String normalizeFilter(String input) {
		if (input == null || input.isBlank()) return input;
		String trimmed = input.trim();
		if ("＊".equals(trimmed) || "*".equals(trimmed)) return "*";
		if (trimmed.startsWith("＃")) trimmed = "#" + trimmed.substring(1);
		if (!trimmed.startsWith("#")) return input;
		String key = trimmed.substring(1).toLowerCase(Locale.ROOT);
		return switch (key) {
			case "tnt" -> "#TNT";
			case "creeper" -> "#Creeper";
			case "blockexplosion" -> "#BlockExplosion";
			case "fire" -> "#Fire";
			case "fluid" -> "#Fluid";
			case "despawnitem" -> "#DespawnItem";
			case "natural" -> "#Natural";
			case "mobs" -> "#Mobs";
			default -> input;
		};
	}
}

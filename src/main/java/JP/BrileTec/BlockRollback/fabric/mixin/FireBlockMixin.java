/*
 * Wraps each call to class_2358.method_10196 with begin and end fire-tracking calls on the event
 * logger, keyed by the world and position passed in.
 */
package JP.BrileTec.BlockRollback.fabric.mixin;

import JP.BrileTec.BlockRollback.fabric.BlockRollbackFabricMod;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2358;
import net.minecraft.class_3218;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2358.class)
public abstract class FireBlockMixin {
	@Inject(method = "method_10196", at = @At("HEAD"))
	private void blockrollback$beginFireTracking(class_1937 world, class_2338 pos, int spreadFactor, class_5819 random, int currentAge, CallbackInfo ci) {
		// Worlds that are not class_3218 are rejected by the same test at HEAD and at RETURN, so
		// begin and end are issued for the same calls.
		if (!(world instanceof class_3218 serverWorld)) {
			return;
		}
		BlockRollbackFabricMod mod = BlockRollbackFabricMod.getInstance();
		if (mod != null && mod.getEventLogger() != null) {
			mod.getEventLogger().beginFireTracking(serverWorld, pos);
		}
	}

	/**
	 * End receives the same world and position as begin. The spreadFactor, random and currentAge
	 * arguments are not forwarded by either hook.
	 */
	@Inject(method = "method_10196", at = @At("RETURN"))
	private void blockrollback$endFireTracking(class_1937 world, class_2338 pos, int spreadFactor, class_5819 random, int currentAge, CallbackInfo ci) {
		if (!(world instanceof class_3218 serverWorld)) {
			return;
		}
		BlockRollbackFabricMod mod = BlockRollbackFabricMod.getInstance();
		if (mod != null && mod.getEventLogger() != null) {
			mod.getEventLogger().endFireTracking(serverWorld, pos);
		}
	}
}

/*
 * Brackets class_3057.method_13354 with begin and end calls on the mod's event logger. The begin
 * call gets the command source and the class_3341 range, and the end call gets only the source.
 * Both hooks skip silently when the mod instance or its logger is missing.
 */
package JP.BrileTec.BlockRollback.fabric.mixin;

import JP.BrileTec.BlockRollback.fabric.BlockRollbackFabricMod;

import java.util.function.Predicate;

import net.minecraft.class_2168;
import net.minecraft.class_2247;
import net.minecraft.class_2694;
import net.minecraft.class_3057;
import net.minecraft.class_3341;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3057.class)
public abstract class FillCommandMixin {

	@Inject(method = "method_13354", at = @At("HEAD"))
	private static void blockrollback$beginFillTracking(class_2168 source, class_3341 range, class_2247 block, @Coerce Object mode, Predicate<class_2694> filter, boolean force, CallbackInfoReturnable<Integer> cir) {
		BlockRollbackFabricMod mod = BlockRollbackFabricMod.getInstance();
		if (mod != null && mod.getEventLogger() != null) {
			mod.getEventLogger().beginFillTracking(source, range);
		}
	}

	/**
	 * RETURN only fires on normal return; if the fill throws, the end call is skipped and the next
	 * begin drops the capture.
	 */
	@Inject(method = "method_13354", at = @At("RETURN"))
	private static void blockrollback$endFillTracking(class_2168 source, class_3341 range, class_2247 block, @Coerce Object mode, Predicate<class_2694> filter, boolean force, CallbackInfoReturnable<Integer> cir) {
		BlockRollbackFabricMod mod = BlockRollbackFabricMod.getInstance();
		if (mod != null && mod.getEventLogger() != null) {
			mod.getEventLogger().endFillTracking(source);
		}
	}
}

/*
 * Hands the source and the target collection of class_3075.method_13430 to the event logger before
 * the method runs.
 */
package JP.BrileTec.BlockRollback.fabric.mixin;

import JP.BrileTec.BlockRollback.fabric.BlockRollbackFabricMod;

import java.util.Collection;

import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_3075;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3075.class)
public abstract class KillCommandMixin {

	/**
	 * Runs only at HEAD, so the targets are captured before the method body acts on them, and
	 * nothing is called at return.
	 */
	@Inject(method = "method_13430", at = @At("HEAD"))
	private static void blockrollback$captureKillTargets(class_2168 source, Collection<? extends class_1297> targets, CallbackInfoReturnable<Integer> cir) {
		BlockRollbackFabricMod mod = BlockRollbackFabricMod.getInstance();
		if (mod != null && mod.getEventLogger() != null) {
			mod.getEventLogger().captureKillCommand(source, targets);
		}
	}
}

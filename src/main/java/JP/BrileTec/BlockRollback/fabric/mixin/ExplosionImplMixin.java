/*
 * Logs each call to class_9892.method_61732 before its body runs. It passes the list of class_2338
 * positions the method receives, together with three values read through shadowed methods, to the
 * mod's event logger.
 */
package JP.BrileTec.BlockRollback.fabric.mixin;

import JP.BrileTec.BlockRollback.fabric.BlockRollbackFabricMod;

import java.util.List;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_9892;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_9892.class)
public abstract class ExplosionImplMixin {

	@Shadow
	public abstract class_3218 method_64504();

	@Shadow
	public abstract class_1297 method_46406();

	@Shadow
	public abstract class_1282 method_65132();

	/**
	 * Because this runs at HEAD, the logger sees the block list as passed in. If the mod instance
	 * or its logger is absent, the call is skipped silently.
	 */
	@Inject(method = "method_61732", at = @At("HEAD"))
	private void blockrollback$logExplosion(List<class_2338> blocks, CallbackInfo ci) {
		BlockRollbackFabricMod mod = BlockRollbackFabricMod.getInstance();
		if (mod != null && mod.getEventLogger() != null) {
			mod.getEventLogger().logExplosion(method_64504(), method_46406(), method_65132(), blocks);
		}
	}
}

/*
 * Reports each call of class_3609.method_15745 to the event logger before it runs, but only when
 * the world argument is a class_3218.
 */
package JP.BrileTec.BlockRollback.fabric.mixin;

import JP.BrileTec.BlockRollback.fabric.BlockRollbackFabricMod;

import net.minecraft.class_1936;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3609;
import net.minecraft.class_3610;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3609.class)
public abstract class FlowableFluidMixin {
	@Inject(method = "method_15745", at = @At("HEAD"))
	private void blockrollback$logFluidFlow(class_1936 world, class_2338 pos, class_2680 state, class_2350 direction, class_3610 fluidState, CallbackInfo ci) {
		if (!(world instanceof class_3218 serverWorld)) return;
		BlockRollbackFabricMod mod = BlockRollbackFabricMod.getInstance();
		if (mod != null && mod.getEventLogger() != null) {
			// Forwards the position after method_10062, the block state argument, and the fluid
			// state's method_15759 value. It also sends the string form of
			// class_7923.field_41173.method_10221 applied to the fluid's method_15772 result. The
			// direction argument is not used.
			mod.getEventLogger().logFluidFlow(
				serverWorld,
				pos.method_10062(),
				state,
				fluidState.method_15759(),
				class_7923.field_41173.method_10221(fluidState.method_15772()).toString()
			);
		}
	}
}

/*
 * Brackets class_1703.method_7593 with begin and end container-tracking calls on the event logger,
 * passing the handler itself and the acting player to both.
 */
package JP.BrileTec.BlockRollback.fabric.mixin;

import JP.BrileTec.BlockRollback.fabric.BlockRollbackFabricMod;

import java.util.Locale;

import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1713;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1703.class)
public abstract class ScreenHandlerMixin {

	@Inject(method = "method_7593", at = @At("HEAD"))
	private void blockrollback$beginContainerTracking(int slotIndex, int button, class_1713 actionType, class_1657 player, CallbackInfo ci) {
		BlockRollbackFabricMod mod = BlockRollbackFabricMod.getInstance();
		if (mod != null && mod.getEventLogger() != null) {
			// The action type is sent as its enum constant name, lower-cased with Locale.ROOT so
			// the string does not vary with the default locale. The cast through Object lets this
			// class pass the target instance.
			mod.getEventLogger().beginContainerTracking((class_1703) (Object) this, player, actionType.name().toLowerCase(Locale.ROOT));
		}
	}

	@Inject(method = "method_7593", at = @At("RETURN"))
	private void blockrollback$endContainerTracking(int slotIndex, int button, class_1713 actionType, class_1657 player, CallbackInfo ci) {
		BlockRollbackFabricMod mod = BlockRollbackFabricMod.getInstance();
		if (mod != null && mod.getEventLogger() != null) {
			// End receives only the handler and player; no action type, slot or button is passed.
			mod.getEventLogger().endContainerTracking((class_1703) (Object) this, player);
		}
	}
}

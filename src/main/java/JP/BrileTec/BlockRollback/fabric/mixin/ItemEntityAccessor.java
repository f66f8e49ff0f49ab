/*
 * Gives read access to two fields of class_1542 through getters used by casting an instance to
 * this interface: a UUID and a class_10583 of class_1297.
 */
package JP.BrileTec.BlockRollback.fabric.mixin;

import java.util.UUID;

import net.minecraft.class_10583;
import net.minecraft.class_1297;
import net.minecraft.class_1542;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1542.class)
public interface ItemEntityAccessor {
	@Accessor("field_41893")
	UUID blockrollback$getOwnerUuid();

	@Accessor("field_7200")
	class_10583<class_1297> blockrollback$getThrower();
}

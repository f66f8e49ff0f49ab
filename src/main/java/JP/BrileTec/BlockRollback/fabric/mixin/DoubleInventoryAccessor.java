/*
 * Exposes the two class_1263 fields of class_1258 as getters, reached by casting a class_1258
 * instance to this interface.
 */
package JP.BrileTec.BlockRollback.fabric.mixin;

import net.minecraft.class_1258;
import net.minecraft.class_1263;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1258.class)
public interface DoubleInventoryAccessor {
	@Accessor("field_5769")
	class_1263 blockrollback$getFirst();

	@Accessor("field_5771")
	class_1263 blockrollback$getSecond();
}

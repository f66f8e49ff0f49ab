// The stand-in game's block entity of chests and barrels (27 slots); the player's 36-slot inventory
// is one with no world or position.
package standin;

import java.util.Arrays;
import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;

public final class ContainerBlockEntity extends class_2586 implements class_1263 {
    private final class_1799[] stacks;

    public ContainerBlockEntity(class_1937 world, class_2338 pos, int size) {
        super(world, pos);
        stacks = new class_1799[size];
        Arrays.fill(stacks, class_1799.field_8037);
    }

    @Override
    public int method_5439() {
        return stacks.length;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return stacks[slot];
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        stacks[slot] = stack;
    }
}

// Stand-in for Minecraft's ScreenHandler (intermediary class_1703): the container's slots, then
// the player's 36.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1703 {
    public final List<class_1735> field_7761 = new ArrayList<>();
    private final int containerSize;

    public class_1703(class_1263 container, class_1263 playerInventory) {
        containerSize = container.method_5439();
        for (int slot = 0; slot < containerSize; slot++) {
            field_7761.add(new class_1735(container, slot));
        }
        for (int slot = 0; slot < playerInventory.method_5439(); slot++) {
            field_7761.add(new class_1735(playerInventory, slot));
        }
    }

    /** QUICK_MOVE moves the whole stack into the first free slots of the other part. */
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        if (actionType != class_1713.QUICK_MOVE || slotIndex < 0 || slotIndex >= field_7761.size()) {
            return;
        }
        class_1735 from = field_7761.get(slotIndex);
        boolean toPlayer = slotIndex < containerSize;
        List<class_1735> targets = toPlayer ? field_7761.subList(containerSize, field_7761.size()) : field_7761.subList(0, containerSize);
        for (class_1735 target : targets) {
            if (from.getStack().method_7960()) {
                return;
            }
            // Only empty slots receive the stack; Minecraft's quick move also tops up matching
            // stacks first.
            if (target.getStack().method_7960()) {
                target.setStack(from.getStack());
                from.setStack(class_1799.field_8037);
            }
        }
    }
}

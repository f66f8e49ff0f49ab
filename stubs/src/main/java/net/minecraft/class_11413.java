// Stand-in for Minecraft's permission check (intermediary class_11413): a minimum permission level.
package net.minecraft;

import java.util.function.Predicate;

public final class class_11413 implements Predicate<class_2168> {
    private final int level;

    class_11413(int level) {
        this.level = level;
    }

    @Override
    public boolean test(class_2168 source) {
        return source.permissionLevel >= level;
    }
}

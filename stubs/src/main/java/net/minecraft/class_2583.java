// Stand-in for Minecraft's Style (intermediary class_2583).
package net.minecraft;

/**
 * Immutable; only the click event is kept.
 */
public final class class_2583 {
    public static final class_2583 EMPTY = new class_2583(null);

    private final class_2558 clickEvent;

    private class_2583(class_2558 clickEvent) {
        this.clickEvent = clickEvent;
    }

    /** withClickEvent */
    public class_2583 method_10958(class_2558 event) {
        return new class_2583(event);
    }

    public class_2558 clickEvent() {
        return clickEvent;
    }
}

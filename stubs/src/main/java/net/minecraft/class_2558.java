// Stand-in for Minecraft's ClickEvent (intermediary class_2558).
package net.minecraft;

public interface class_2558 {
    /** RunCommand; comp_3506 is the command. */
    record class_10609(String comp_3506) implements class_2558 {
    }
}

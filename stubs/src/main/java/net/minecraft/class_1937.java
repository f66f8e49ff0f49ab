// Stand-in for Minecraft's World (intermediary class_1937).
package net.minecraft;

public abstract class class_1937 implements class_1936 {
    public abstract class_5321<class_1937> method_27983();
}

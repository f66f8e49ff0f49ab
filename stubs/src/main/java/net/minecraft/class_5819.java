// Stand-in for Minecraft's Random (intermediary class_5819).
package net.minecraft;

public final class class_5819 extends java.util.Random {
}

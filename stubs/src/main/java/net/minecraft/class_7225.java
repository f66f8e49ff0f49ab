// Stand-in for Minecraft's RegistryWrapper (intermediary class_7225) and its WrapperLookup.
package net.minecraft;

public interface class_7225<T> {
    interface class_7874 {
    }
}

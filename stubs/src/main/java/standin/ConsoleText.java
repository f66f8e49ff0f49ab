// The stand-in console's rendering of the game's text.
package standin;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * How the console prints a text: its plain string, with the command of each part that runs one on
 * click in square brackets after that part. Colours are not shown.
 */
public final class ConsoleText {
    private ConsoleText() {
    }

    public static String render(class_2561 text) {
        if (!(text instanceof class_5250 part)) {
            return text == null ? "" : text.getString();
        }
        StringBuilder out = new StringBuilder(part.content());
        if (part.style().clickEvent() instanceof class_2558.class_10609 run) {
            out.append(" [").append(run.comp_3506()).append(']');
        }
        part.siblings().forEach(sibling -> out.append(render(sibling)));
        return out.toString();
    }
}

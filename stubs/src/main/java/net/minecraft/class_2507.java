// Stand-in for Minecraft's NbtIo (intermediary class_2507): gzip of the stand-in's own binary form
// of a compound (a type byte, the key, the value; 0 ends a compound).
package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    private class_2507() {
    }

    public static void method_10634(class_2487 nbt, OutputStream stream) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(stream);
        DataOutputStream out = new DataOutputStream(gzip);
        write(out, nbt);
        out.flush();
        gzip.finish();
    }

    /**
     * The size tracker argument is ignored here, so nothing limits what is read, whereas the
     * game's compressed reader counts bytes against the tracker and fails once its limit is
     * passed.
     */
    public static class_2487 method_10629(InputStream stream, class_2505 tracker) throws IOException {
        return read(new DataInputStream(new GZIPInputStream(stream)));
    }

    private static void write(DataOutputStream out, class_2487 nbt) throws IOException {
        for (Map.Entry<String, Object> entry : nbt.entries.entrySet()) {
            Object value = entry.getValue();
            // These type numbers belong to this stub alone and are not the NBT tag ids (in NBT an
            // int is tag 3, not 1), so files written here cannot be read by the game's reader, nor
            // the reverse.
            int type = value instanceof Integer ? 1 : value instanceof Float ? 2 : value instanceof Double ? 3
                    : value instanceof String ? 4 : value instanceof byte[] ? 5 : value instanceof class_2487 ? 6
                    : value instanceof List ? 7 : 8;
            out.writeByte(type);
            out.writeUTF(entry.getKey());
            switch (type) {
                case 1 -> out.writeInt((Integer) value);
                case 2 -> out.writeFloat((Float) value);
                case 3 -> out.writeDouble((Double) value);
                case 4 -> out.writeUTF((String) value);
                case 5 -> {
                    out.writeInt(((byte[]) value).length);
                    out.write((byte[]) value);
                }
                case 6 -> write(out, (class_2487) value);
                case 7 -> {
                    out.writeInt(((List<?>) value).size());
                    for (Object text : (List<?>) value) {
                        out.writeUTF((String) text);
                    }
                }
                default -> {
                    out.writeInt(((double[]) value).length);
                    for (double number : (double[]) value) {
                        out.writeDouble(number);
                    }
                }
            }
        }
        out.writeByte(0);
    }

    private static class_2487 read(DataInputStream in) throws IOException {
        class_2487 nbt = new class_2487();
        for (int type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            Object value = switch (type) {
                case 1 -> in.readInt();
                case 2 -> in.readFloat();
                case 3 -> in.readDouble();
                case 4 -> in.readUTF();
                case 5 -> in.readNBytes(in.readInt());
                case 6 -> read(in);
                case 7 -> {
                    List<String> list = new ArrayList<>();
                    for (int i = in.readInt(); i > 0; i--) {
                        list.add(in.readUTF());
                    }
                    yield list;
                }
                case 8 -> {
                    double[] numbers = new double[in.readInt()];
                    for (int i = 0; i < numbers.length; i++) {
                        numbers[i] = in.readDouble();
                    }
                    yield numbers;
                }
                default -> throw new IOException("Unknown NBT type " + type);
            };
            nbt.entries.put(key, value);
        }
        return nbt;
    }
}

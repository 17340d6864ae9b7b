// SKELETON: compile-only placeholder, to be replaced whole.
import java.io.DataInputStream;
import java.io.IOException;
public final class Chunk {
    public static Chunk[][] grid;
    public static void load(DataInputStream in) throws IOException { }
    public void activate() { }
    public void setActive(boolean active) { }
    public static void resetAll() { }
    public static void unloadAll() { }
}

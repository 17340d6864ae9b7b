/**
 * A sprite sheet: an image of equal frames stacked from the top, and its definition, a text
 * resource whose first line is the frame width and height and whose further lines are the
 * animations, each a list of frame numbers, one shown per drawn frame.
 */
public final class CloudGenerator {

    final Image2 image;
    final int width;
    final int height;
    final int[][] animations;

    /**
     * Reads the definition at path and the image at path + ".png".
     */
    public CloudGenerator(String path) {
        this(Image2.create(ResourceLoader.loadResource(path + ".png")), path);
    }

    /**
     * Uses a loaded image with the definition at path.
     */
    public CloudGenerator(Image2 image, String path) {
        this.image = image;
        String[] lines = Draw.loadTextFile(path);
        int[] size = numbers(lines[0]);
        width = size[0];
        height = size[1];
        animations = new int[lines.length - 1][];
        for (int i = 1; i < lines.length; i++) {
            animations[i - 1] = numbers(lines[i]);
        }
    }

    /**
     * The numbers of a line, separated by single spaces.
     */
    private static int[] numbers(String line) {
        if (line.length() == 0) {
            return new int[0];
        }
        int count = 1;
        for (int i = line.indexOf(' '); i >= 0; i = line.indexOf(' ', i + 1)) {
            count++;
        }
        int[] result = new int[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = line.indexOf(' ', start);
            result[i] = Integer.parseInt(line.substring(start, end < 0 ? line.length() : end));
            start = end + 1;
        }
        return result;
    }

    /**
     * A sprite playing the animation from its frame startFrame.
     */
    public CloudSprite createSprite(int animation, boolean loop, int startFrame) {
        return new CloudSprite(this, animation, loop, startFrame);
    }

    /**
     * A looping sprite of animation 0.
     */
    public CloudSprite build() {
        return createSprite(0, true, 0);
    }
}

/*
 * Holds an immutable pixel width and height pair.
 */
package unnamed;

public final class ImageSize extends ReflectiveToString {
    public final int width;
    public final int height;

    ImageSize(int w, int h) {

        this.width = w;
        this.height = h;
    }
}

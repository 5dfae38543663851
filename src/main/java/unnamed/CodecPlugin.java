/*
 * Immutable pair of a shared library path and the name of its factory init function, both fixed at
 * construction.
 */
package unnamed;

/**
 * An extra audio codec library the stack loads at start: its shared library and the name of its
 * factory init function.
 */
public final class CodecPlugin {
    public final String sharedLibPath;
    public final String initFactoryName;

    public CodecPlugin(String sharedLibPath, String initFactoryName) {
        this.sharedLibPath = sharedLibPath;
        this.initFactoryName = initFactoryName;
    }
}

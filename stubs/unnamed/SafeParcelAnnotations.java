// Stand-in for the Google Maps SDK client (not served): the SDK's source annotations of parcelable fields;
// they carry no behaviour.
package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public final class SafeParcelAnnotations {
    private SafeParcelAnnotations() {
    }

    @Target(ElementType.TYPE)
    public @interface Class {
        String creator();
    }

    @Target(ElementType.TYPE)
    public @interface Version {
        int value();
    }

    @Target(ElementType.FIELD)
    public @interface Field2 {
        int id();
        String getter() default "";
        String type() default "";
        String defaultValue() default "";
    }

    @Target(ElementType.CONSTRUCTOR)
    public @interface Constructor {
    }

    @Target(ElementType.PARAMETER)
    public @interface ConstructorParam {
        int id();
    }
}

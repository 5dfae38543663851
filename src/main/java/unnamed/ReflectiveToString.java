package unnamed;

import java.lang.reflect.Field;

/**
 * 
 * Parent class that lists its declared fields and their values in string form
 * 
 */
public class ReflectiveToString {

	/**
	 * Lists the declared fields of the direct superclass and of this class; inaccessible values are shown as PRIVATE FIELD
	 */
	@Override
	public String toString() {

		// A line separator is always "\n", whatever the platform.
		@SuppressWarnings("HardcodedLineSeparator") final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append(" Object {").append("\n");

		/* Fields of the superclass */
		Class<?> superclass = getClass(); // = Class-Object of child class
		// Only the direct parent is covered; fields of classes further up are not listed.
		superclass = superclass.getSuperclass(); // = Class-Object of parent class
		appendFields(sb, superclass.getDeclaredFields());
			
		/* Also get from extended class */
		appendFields(sb, getClass().getDeclaredFields());

		sb.append("}");
		return sb.toString();
	}

	private void appendFields(final StringBuilder builder, final Field[] fields) {
		for (Field o: fields) {
			builder.append("  ");
			try {
				builder.append(o.getName());
			} catch (final Exception ignored) {
			}

			builder.append(": ");

			try {
				// Fields that cannot be read show "PRIVATE FIELD"; static fields are listed as
				// well.
				builder.append(o.get(this));
			} catch (final Exception e) {
				builder.append("PRIVATE FIELD");
			}

            builder.append("\n");
		}
	}
}

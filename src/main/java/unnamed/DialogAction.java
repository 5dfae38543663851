/*
 * Lists the three buttons of a Dialog2 a click can come from.
 */
package unnamed;

/**
 * The button of a {@link Dialog2} that was clicked.
 */
public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}

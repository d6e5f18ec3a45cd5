/*
 * Holds integer resource identifiers as constants; the private constructor prevents instances.
 */
package androidx.activity;

public final class R$id {

    private R$id() {
    }

    public static final int report_drawn = 2131230948;
    public static final int view_tree_on_back_pressed_dispatcher_owner = 2131231023;
}

/*
 * Holds one view resource identifier as a compile-time constant.
 */
package app.extras;

public abstract class ResourceIds {
    public static final int VIEW_ID = 2131362339;
}

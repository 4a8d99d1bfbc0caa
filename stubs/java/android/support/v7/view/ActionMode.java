// Stands in for appcompat's ActionMode, used by the app only as a parameter type.
package android.support.v7.view;

public abstract class ActionMode {
}

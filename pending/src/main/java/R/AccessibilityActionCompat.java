/*
 * Wraps a platform AccessibilityNodeInfo.AccessibilityAction together with its numeric id, an
 * optional command and an optional argument-type marker class. The static initializer builds one
 * wrapper per standard action. Plain ids go through the short constructors. Newer actions use the
 * platform constant when the running SDK has it, or pass null so that the main constructor builds
 * a fresh AccessibilityAction from the android.R.id resource. Equality and hashing follow only the
 * wrapped platform action. toString turns the id into a readable name through
 * ReadClipboardBlock.actionName and falls back to the action's label.
 */
package R;

import android.os.Build.VERSION;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

import view.ProbeLambda;

public final class AccessibilityActionCompat {
    public static final AccessibilityActionCompat ACTION_CLICK;
    public static final AccessibilityActionCompat ACTION_SCROLL_FORWARD;
    public static final AccessibilityActionCompat ACTION_SCROLL_BACKWARD;
    public static final AccessibilityActionCompat ACTION_EXPAND;
    public static final AccessibilityActionCompat ACTION_COLLAPSE;
    public static final AccessibilityActionCompat ACTION_DISMISS;
    public static final AccessibilityActionCompat ACTION_SCROLL_UP;
    public static final AccessibilityActionCompat ACTION_SCROLL_DOWN;
    /**
     * Id exactly as passed to the constructor; toString names the wrapper from this value, while
     * getId asks the wrapped platform action instead.
     */
    public final int actionId;
    /**
     * Optional RefreshTask stored as given; only the five-argument constructor can set it, and
     * every entry built in the static initializer leaves it null.
     */
    public final RefreshTask command;
    /**
     * Platform AccessibilityAction typed as Object and non-null after construction, because a null
     * argument is replaced by a new AccessibilityAction built from the id and label; getId and
     * toString cast it back.
     */
    public final Object action;
    /**
     * Marker class naming the argument type the action expects, such as SetTextAction for id
     * 131072; null for actions that take no arguments.
     */
    public final Class argumentsClass;

    static {
        // Ids in this run are single bits (1, 2, 4 up to 2097152), each double the last, matching
        // the bit-flag action constants of AccessibilityNodeInfo; those with an argument class
        // carry the matching marker type.
        new AccessibilityActionCompat(1);
        new AccessibilityActionCompat(2);
        new AccessibilityActionCompat(4);
        new AccessibilityActionCompat(8);
        ACTION_CLICK = new AccessibilityActionCompat(16);
        new AccessibilityActionCompat(32);
        new AccessibilityActionCompat(64);
        new AccessibilityActionCompat(128);
        new AccessibilityActionCompat(256, GranularityAction.class);
        new AccessibilityActionCompat(512, GranularityAction.class);
        new AccessibilityActionCompat(1024, HtmlElementAction.class);
        new AccessibilityActionCompat(2048, HtmlElementAction.class);
        ACTION_SCROLL_FORWARD = new AccessibilityActionCompat(4096);
        ACTION_SCROLL_BACKWARD = new AccessibilityActionCompat(8192);
        new AccessibilityActionCompat(16384);
        new AccessibilityActionCompat(32768);
        new AccessibilityActionCompat(65536);
        new AccessibilityActionCompat(131072, SetTextAction.class);
        ACTION_EXPAND = new AccessibilityActionCompat(262144);
        ACTION_COLLAPSE = new AccessibilityActionCompat(524288);
        ACTION_DISMISS = new AccessibilityActionCompat(1048576);
        new AccessibilityActionCompat(2097152, SetSelectionAction.class);
        // Reused for every SDK-gated entry below: each block sets it to the platform constant when
        // VERSION.SDK_INT is high enough, else to null, and the constructor then builds an
        // equivalent action from the android.R.id value with a null label.
        AccessibilityAction accessibilityAction;
        if (VERSION.SDK_INT >= 23) {
            accessibilityAction = AccessibilityAction.ACTION_SHOW_ON_SCREEN;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionShowOnScreen, null, null, null);
        if (VERSION.SDK_INT >= 23) {
            accessibilityAction = AccessibilityAction.ACTION_SCROLL_TO_POSITION;
        } else {
            accessibilityAction = null;
        }
        // Scroll-to-position is the first gated action that carries an argument type,
        // ScrollToPositionAction.
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionScrollToPosition, null, null, ScrollToPositionAction.class);
        if (VERSION.SDK_INT >= 23) {
            accessibilityAction = AccessibilityAction.ACTION_SCROLL_UP;
        } else {
            accessibilityAction = null;
        }
        ACTION_SCROLL_UP = new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionScrollUp, null, null, null);
        if (VERSION.SDK_INT >= 23) {
            accessibilityAction = AccessibilityAction.ACTION_SCROLL_LEFT;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionScrollLeft, null, null, null);
        if (VERSION.SDK_INT >= 23) {
            accessibilityAction = AccessibilityAction.ACTION_SCROLL_DOWN;
        } else {
            accessibilityAction = null;
        }
        ACTION_SCROLL_DOWN = new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionScrollDown, null, null, null);
        if (VERSION.SDK_INT >= 23) {
            accessibilityAction = AccessibilityAction.ACTION_SCROLL_RIGHT;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionScrollRight, null, null, null);
        // Page actions need SDK 29; on older releases the wrapper still exists and holds a
        // self-built action carrying the resource id.
        if (VERSION.SDK_INT >= 29) {
            accessibilityAction = AccessibilityAction.ACTION_PAGE_UP;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionPageUp, null, null, null);
        if (VERSION.SDK_INT >= 29) {
            accessibilityAction = AccessibilityAction.ACTION_PAGE_DOWN;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionPageDown, null, null, null);
        if (VERSION.SDK_INT >= 29) {
            accessibilityAction = AccessibilityAction.ACTION_PAGE_LEFT;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionPageLeft, null, null, null);
        if (VERSION.SDK_INT >= 29) {
            accessibilityAction = AccessibilityAction.ACTION_PAGE_RIGHT;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionPageRight, null, null, null);
        if (VERSION.SDK_INT >= 23) {
            accessibilityAction = AccessibilityAction.ACTION_CONTEXT_CLICK;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionContextClick, null, null, null);
        if (VERSION.SDK_INT >= 24) {
            accessibilityAction = AccessibilityAction.ACTION_SET_PROGRESS;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionSetProgress, null, null, SetProgressAction.class);
        if (VERSION.SDK_INT >= 26) {
            accessibilityAction = AccessibilityAction.ACTION_MOVE_WINDOW;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionMoveWindow, null, null, MoveWindowAction.class);
        if (VERSION.SDK_INT >= 28) {
            accessibilityAction = AccessibilityAction.ACTION_SHOW_TOOLTIP;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionShowTooltip, null, null, null);
        if (VERSION.SDK_INT >= 28) {
            accessibilityAction = AccessibilityAction.ACTION_HIDE_TOOLTIP;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionHideTooltip, null, null, null);
        if (VERSION.SDK_INT >= 30) {
            accessibilityAction = AccessibilityAction.ACTION_PRESS_AND_HOLD;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionPressAndHold, null, null, null);
        if (VERSION.SDK_INT >= 30) {
            accessibilityAction = AccessibilityAction.ACTION_IME_ENTER;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionImeEnter, null, null, null);
        if (VERSION.SDK_INT >= 32) {
            accessibilityAction = AccessibilityAction.ACTION_DRAG_START;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionDragStart, null, null, null);
        if (VERSION.SDK_INT >= 32) {
            accessibilityAction = AccessibilityAction.ACTION_DRAG_DROP;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionDragDrop, null, null, null);
        if (VERSION.SDK_INT >= 32) {
            accessibilityAction = AccessibilityAction.ACTION_DRAG_CANCEL;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionDragCancel, null, null, null);
        if (VERSION.SDK_INT >= 33) {
            accessibilityAction = AccessibilityAction.ACTION_SHOW_TEXT_SUGGESTIONS;
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionShowTextSuggestions, null, null, null);
        // The scroll-in-direction action comes from ProbeLambda.scrollInDirectionAction rather
        // than a direct constant, and only on SDK 34 or later.
        if (VERSION.SDK_INT >= 34) {
            accessibilityAction = ProbeLambda.scrollInDirectionAction();
        } else {
            accessibilityAction = null;
        }
        new AccessibilityActionCompat(accessibilityAction, android.R.id.accessibilityActionScrollInDirection, null, null, null);
    }

    /**
     * Builds a wrapper with no platform action, label, command or argument class, so the main
     * constructor creates AccessibilityAction(actionId, null).
     */
    public AccessibilityActionCompat(int actionId) {
        this(null, actionId, null, null, null);
    }

    /**
     * Same as the one-argument form but records the argument marker class, e.g. GranularityAction
     * for ids 256 and 512.
     */
    public AccessibilityActionCompat(int actionId, Class argumentsClass) {
        this(null, actionId, null, null, argumentsClass);
    }

    /**
     * Main constructor: stores id, command and argument class as given, and guarantees a non-null
     * action by building one from actionId and label when action is null.
     */
    public AccessibilityActionCompat(Object action, int actionId, String label, RefreshTask command, Class argumentsClass) {
        this.actionId = actionId;
        this.command = command;
        if (action == null) {
            action = new AccessibilityAction(actionId, label);
        }
        this.action = action;
        this.argumentsClass = argumentsClass;
    }

    /**
     * Returns the id of the wrapped platform action, not the actionId field; the cast throws
     * ClassCastException if some other object type was passed in as action.
     */
    public final int getId() {
        return ((AccessibilityAction) this.action).getId();
    }

    /**
     * Compares only the wrapped actions, so actionId, command and argumentsClass play no part; a
     * null or non-wrapper argument gives false.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AccessibilityActionCompat)) {
            return false;
        }
        AccessibilityActionCompat accessibilityActionCompat = (AccessibilityActionCompat) obj;
        Object otherAction = accessibilityActionCompat.action;
        Object ownAction = this.action;
        if (ownAction == null) {
            if (otherAction != null) {
                return false;
            }
        } else if (!ownAction.equals(otherAction)) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the wrapped action alone, as equals compares it alone, returning 0 in the null case
     * so equal wrappers share a hash.
     */
    @Override
    public final int hashCode() {
        Object current = this.action;
        if (current != null) {
            return current.hashCode();
        }
        return 0;
    }

    /**
     * Example: for id 16 the text after the prefix is whatever ReadClipboardBlock.actionName gives
     * for 16; when the name is ACTION_UNKNOWN and the label is also null, the text stays
     * ACTION_UNKNOWN.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("AccessibilityActionCompat: ");
        String str = ReadClipboardBlock.actionName(this.actionId);
        // Unknown ids fall back to the action's own label
        if (str.equals("ACTION_UNKNOWN")) {
            Object current = this.action;
            if (((AccessibilityAction) current).getLabel() != null) {
                str = ((AccessibilityAction) current).getLabel().toString();
            }
        }
        return sb.append(str).toString();
    }
}

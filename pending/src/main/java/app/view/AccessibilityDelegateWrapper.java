/*
 * One accessibility delegate class serves several host widgets, and the int type fixed at
 * construction decides how host is cast and what each callback adds. Type 0 gives a
 * MaterialButtonToggleGroup child its place among the group's buttons. Type 1 reports the
 * checkable and checked state of a CheckableImageButton. Type 2 marks a NavigationMenuItemView
 * checkable, and type 3 chooses a node label for a k_2 host. Any other type lets an
 * AutoClickService's own delegate fill the node and then passes the item position to the adapter.
 * Only type 4 routes performAction to that service.
 */
package app.view;

import app.lists.AutoClickService;
import app.lists.RefreshController;
import app.nodeinfo.ItemInfo;
import app.nodeinfo.ReadClipboardBlock;
import app.recycler.MainBinding;
import app.recycler.YawAxis;
import app.widget.AccessibilityDelegateBase;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.datepicker.k_2;
import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.internal.NavigationMenuItemView;

public final class AccessibilityDelegateWrapper extends AccessibilityDelegateBase {

    /**
     * Chooses the branch in every override and must match the runtime class of host, or the casts
     * throw ClassCastException.
     */
    public final int type;

    public final Object host;

    public AccessibilityDelegateWrapper(Object obj, int i) {
        this.type = i;
        this.host = obj;
    }

    @Override // app.widget.AccessibilityDelegateBase
    public void onInitializeEvent(View view, AccessibilityEvent accessibilityEvent) {
        // Only type 1 adds anything to the event, setting its checked state from the host; every
        // other type gets the base behaviour alone.
        switch (this.type) {
            case 1:
                super.onInitializeEvent(view, accessibilityEvent);
                accessibilityEvent.setChecked(((CheckableImageButton) this.host).i);
                break;
            default:
                super.onInitializeEvent(view, accessibilityEvent);
                break;
        }
    }

    @Override // app.widget.AccessibilityDelegateBase
    public final void onInitializeNodeInfo(View view, ReadClipboardBlock readClipboardBlock) {
        YawAxis holder;
        switch (this.type) {
            case 0:
                this.platformDelegate.onInitializeAccessibilityNodeInfo(
                        view, readClipboardBlock.info);
                MaterialButtonToggleGroup materialButtonToggleGroup =
                        (MaterialButtonToggleGroup) this.host;
                // Stays -1 when the view is not a MaterialButton or is not found among the group's
                // children.
                int visibleIndex = -1;
                int i = MaterialButtonToggleGroup.p;
                if (view instanceof MaterialButton) {
                    int visibleCount = 0;
                    // Counts only the MaterialButton children before the view for which c(i2)
                    // returns true, and stops when the view is reached. For example, if the
                    // children are button A with c true, then button B with c false, then the
                    // view, the view gets index 1.
                    for (int i2 = 0; i2 < materialButtonToggleGroup.getChildCount(); i2++) {
                        if (materialButtonToggleGroup.getChildAt(i2) == view) {
                            visibleIndex = visibleCount;
                            break;
                        }
                        if ((materialButtonToggleGroup.getChildAt(i2) instanceof MaterialButton)
                                && materialButtonToggleGroup.c(i2)) {
                            visibleCount++;
                        }
                    }
                }
                readClipboardBlock.setItemInfo(
                        ItemInfo.create(0, 1, visibleIndex, 1, ((MaterialButton) view).t));
                break;
            case 1:
                // The platform delegate fills the node first, so the checkable and checked values
                // set below override whatever it wrote.
                AccessibilityNodeInfo checkableInfo = readClipboardBlock.info;
                this.platformDelegate.onInitializeAccessibilityNodeInfo(view, checkableInfo);
                CheckableImageButton checkableButton = (CheckableImageButton) this.host;
                checkableInfo.setCheckable(checkableButton.j);
                checkableInfo.setChecked(checkableButton.i);
                break;
            case 2:
                AccessibilityNodeInfo menuItemInfo = readClipboardBlock.info;
                this.platformDelegate.onInitializeAccessibilityNodeInfo(view, menuItemInfo);
                menuItemInfo.setCheckable(((NavigationMenuItemView) this.host).C);
                break;
            case 3:
                this.platformDelegate.onInitializeAccessibilityNodeInfo(view, readClipboardBlock.info);
                k_2 picker = (k_2) this.host;
                // The label depends only on whether picker.l0 is visible (visibility 0 is
                // View.VISIBLE); each branch uses the resource id as it stands.
                readClipboardBlock.setLabel(
                        picker.l0.getVisibility() == 0 ? picker.n(2131820795) : picker.n(2131820793));
                break;
            default:
                // Covers type 4 and every type not handled above; the service's compatDelegate
                // fills the node before the position lookup.
                AutoClickService service = (AutoClickService) this.host;
                service.compatDelegate.onInitializeNodeInfo(view, readClipboardBlock);
                RecyclerView recyclerView = service.recyclerView;
                holder = RecyclerView.J(view);
                // The position is -1 when the view has no holder or the holder has no owner, and
                // selectItem still receives that -1 when the adapter is a RefreshController.
                int pos = (holder == null || holder.owner == null) ? -1 : holder.owner.G(holder);
                MainBinding adapter = recyclerView.getAdapter();
                if (adapter instanceof RefreshController) {
                    ((RefreshController) adapter).selectItem(pos);
                }
                break;
        }
    }

    @Override // app.widget.AccessibilityDelegateBase
    public boolean performAction(View view, int i, Bundle bundle) {
        // Type 4 sends actions to the same compatDelegate that filled its node info; all other
        // types use the base class.
        switch (this.type) {
            case 4:
                return ((AutoClickService) this.host).compatDelegate.performAction(view, i, bundle);
            default:
                return super.performAction(view, i, bundle);
        }
    }
}

package unnamed;

import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * Resets a side sheet stuck in state 2 (SingleTargetTask kind 15).
 */
public final class SheetStateTask {
    public final SideSheetBehavior behavior;

    public SheetStateTask(SideSheetBehavior behavior) {
        this.behavior = behavior;
    }
}

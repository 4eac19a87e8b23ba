// Stand-in for Material Components' SideSheetBehavior (not served by the registries here): only
// the sheet's state, under the short name the app's code uses.
package com.google.android.material.sidesheet;

public class SideSheetBehavior {
    /** The sheet's state: 0 at rest, 2 while settling. */
    public int P;
}

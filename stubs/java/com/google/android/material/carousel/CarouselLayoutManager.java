// Stand-in for Material Components' CarouselLayoutManager (not served by the registries here):
// lays out the RecyclerView it was made for; o0() is its posted refresh, which asks that view
// for a new layout pass.
package com.google.android.material.carousel;

import androidx.recyclerview.widget.RecyclerView;

public class CarouselLayoutManager {
    private final RecyclerView recyclerView;

    public CarouselLayoutManager(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void o0() {
        recyclerView.requestLayout();
    }
}

/** Stand-in for LoopView's OnItemSelectedListener: told the index a wheel settles on after the user scrolls it. */
package com.weigan.loopview;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}

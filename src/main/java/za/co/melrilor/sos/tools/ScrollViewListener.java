/*
 * Callback receiving the new and previous scroll offsets of a GestureProofScrollView.
 */
package za.co.melrilor.sos.tools;

import za.co.melrilor.sos.ui.GestureProofScrollView;

public interface ScrollViewListener {

    void onScrollChanged(GestureProofScrollView scrollView, int x, int y, int oldx, int oldy);
}

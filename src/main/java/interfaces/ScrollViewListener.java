package interfaces;

import library.CustomScrollView;

/**
 * Scroll view listener interface used to send events to activity.
 */
public interface ScrollViewListener {
    /**
     * Gets the current scroll offsets x, y and the previous ones old_x, old_y.
     */
    void onScrollChanged(CustomScrollView scrollView, int x, int y, int old_x, int old_y);
}

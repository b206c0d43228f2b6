/*
 * Turns raw touches on a RecyclerView into item click and long-press callbacks. Every event goes
 * to a gesture detector, and the gesture's coordinates are mapped to the child view under them.
 * onInterceptTouchEvent always returns false, so the list keeps its own scrolling and child touch
 * handling while the detector only observes. Subclasses supply onItemClick and onItemLongPress;
 * each receives the ViewHolder of the touched child.
 */
package com.example.txtreader.ui;

public abstract class RecyclerItemTouchListener implements android.support.v7.widget.RecyclerView.OnItemTouchListener {
    private android.support.v7.widget.RecyclerView recyclerView;
    private android.support.v4.view.GestureDetectorCompat gestureDetector;

    public RecyclerItemTouchListener(android.support.v7.widget.RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The detector is built once with this list's context and the inner listener, which
        // resolves items through the stored recyclerView.
        gestureDetector = new android.support.v4.view.GestureDetectorCompat(recyclerView.getContext(), new GestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(android.support.v7.widget.RecyclerView rv, android.view.MotionEvent event) {
        // The detector must see every event, including the down, to time long presses and
        // recognize taps; returning false leaves the gesture to the list.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public void onTouchEvent(android.support.v7.widget.RecyclerView rv, android.view.MotionEvent event) {
        gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public abstract void onItemClick(android.support.v7.widget.RecyclerView.ViewHolder vh);

    public abstract void onItemLongPress(android.support.v7.widget.RecyclerView.ViewHolder vh);

    private class GestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(android.view.MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onFling(android.view.MotionEvent e1, android.view.MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(android.view.MotionEvent e) {
            // A press on empty space or padding finds no child, so no callback fires.
            android.view.View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                android.support.v7.widget.RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
                onItemLongPress(vh);
            }
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(android.view.MotionEvent e1, android.view.MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(android.view.MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public boolean onSingleTapUp(android.view.MotionEvent e) {
            // Taps are resolved the same way, by the point where the finger lifted.
            android.view.View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                android.support.v7.widget.RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
                onItemClick(vh);
            }
            return true;
        }
    }
}

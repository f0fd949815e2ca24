/*
 * Adds a header row to the list that is hidden by giving it a top padding of minus its own height.
 * Touch events drive a state machine: DONE, then PULL, RELEASE, REFRESHING, and back to DONE.
 * setState keeps the progress bar, the text and the padding in step with the state. The owner must
 * report the first visible row, because a drag starts only at row 0.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.belrito.android.R;

/**
 * A list that loads more when dragged down at its top: a header shows "pull", then "release" once
 * dragged past its height; releasing there calls OnRefreshListener.onRefresh and shows progress
 * until onRefreshComplete. The owner reports the first visible row through setFirstItemIndex.
 */
public class DragRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int DONE = 0;
    private static final int PULL = 1;
    private static final int RELEASE = 2;
    private static final int REFRESHING = 3;

    private final View header;
    private final TextView headerText;
    private final ProgressBar headerProgress;
    private final int headerHeight;

    private OnRefreshListener refreshListener;
    private int firstItemIndex;
    private int state = DONE;
    private boolean dragging;
    private float startY;

    public DragRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = LayoutInflater.from(context).inflate(R.layout.drag_refresh_header, this, false);
        headerText = (TextView) header.findViewById(R.id.drag_refresh_text);
        headerProgress = (ProgressBar) header.findViewById(R.id.drag_refresh_progress);
        // Measuring with unspecified sizes gives the header's natural height before the list has
        // laid it out.
        header.measure(0, 0);
        headerHeight = Math.max(header.getMeasuredHeight(), 1);
        // A top padding of minus the height pushes the header's content out of sight while the
        // header stays in the list.
        setHeaderTop(-headerHeight);
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setFirstItemIndex(int firstItemIndex) {
        this.firstItemIndex = firstItemIndex;
    }

    public void onRefreshComplete() {
        setState(DONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts on touch-down only if the owner has reported row 0 as the first
                // visible row.
                dragging = firstItemIndex == 0;
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // If the list reaches the top during a move, the drag starts there, and that
                // move's Y becomes the start point.
                if (!dragging && firstItemIndex == 0) {
                    dragging = true;
                    startY = ev.getY();
                }
                // Moves are ignored while REFRESHING, so the header stays pinned until
                // onRefreshComplete.
                if (dragging && state != REFRESHING) {
                    // Half the finger distance, so the header follows slower than the finger.
                    int distance = (int) ((ev.getY() - startY) / 2);
                    if (distance > 0) {
                        // With a header height of 60, a finger move of 100 px gives a distance of
                        // 50, so PULL with a top padding of -10. A move of 140 px gives 70, so
                        // RELEASE with a padding of +10, which stretches the header past its full
                        // height.
                        setState(distance >= headerHeight ? RELEASE : PULL);
                        setHeaderTop(distance - headerHeight);
                    } else if (state != DONE) {
                        setState(DONE);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Only a release past the header height starts a refresh. A release in PULL snaps
                // back to DONE.
                if (state == RELEASE) {
                    setState(REFRESHING);
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                } else if (state == PULL) {
                    setState(DONE);
                }
                break;
        }
        // Every event still reaches ListView, so the list keeps its normal scrolling and clicks
        // during a pull.
        return super.onTouchEvent(ev);
    }

    private void setState(int newState) {
        state = newState;
        headerProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
        // DONE hides the header and REFRESHING pins it fully shown. PULL and RELEASE only change
        // the text and leave the padding to the caller.
        if (state == DONE) {
            setHeaderTop(-headerHeight);
        } else if (state == REFRESHING) {
            setHeaderTop(0);
            headerText.setText(R.string.drag_refresh_loading);
        } else {
            headerText.setText(state == RELEASE ? R.string.drag_refresh_release : R.string.drag_refresh_pull);
        }
    }

    private void setHeaderTop(int top) {
        header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
    }
}

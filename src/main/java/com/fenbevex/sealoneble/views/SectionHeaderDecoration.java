/*
 * Draws section headers in a RecyclerView: every item gets top space of `headerHeight`, and during
 * drawing a single inflated header view is retitled and drawn above the first visible item of each
 * run of items that share a section title. The titles come from a `SectionTitleProvider`. In
 * sticky mode, the header's top is clamped to the top of the list so it stays in view.
 */
package com.fenbevex.sealoneble.views;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenbevex.sealoneble.R;

import java.util.Objects;

public final class SectionHeaderDecoration extends RecyclerView.ItemDecoration {

  public interface SectionTitleProvider {

    /**
     * Gets title string of header view at given position.
     * @param position position of the list item
     */
    CharSequence getSectionTitle(int position);

  }

  /**
   * Inflated lazily on the first `onDraw` and then reused for every header drawn.
   */
  private View headerView;

  private final int headerHeight;

  private final boolean sticky;

  private final SectionTitleProvider titleProvider;

  private TextView headerText;

  public SectionHeaderDecoration(final int headerHeight, final boolean sticky, final SectionTitleProvider titleProvider) {
    super();

    this.headerHeight = headerHeight;
    this.sticky = sticky;
    this.titleProvider = titleProvider;
  }

  private void drawHeader(Canvas c, View child, View headerView) {
    c.save();
    if (sticky) {
      // For example, with a header 48 px high and a child whose top is at 10, the non-sticky
      // offset is -38, so the header is partly scrolled off; in sticky mode it is clamped to 0 and
      // drawn fully.
      final int top = Math.max(0, child.getTop() - headerView.getHeight());
      c.translate(0f, top);
    } else {
      c.translate(0f, child.getTop() - headerView.getHeight());
    }
    headerView.draw(c);
    c.restore();
  }

  /**
   * Measures the view at exactly the parent's width with an unbounded height, less the parent's
   * padding. It then lays the view out at the origin so `drawHeader` can position it purely by
   * translating the canvas.
   */
  private void measureHeader(View child, ViewGroup parent) {
    final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
    final int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
    final int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), child.getLayoutParams().width);
    final int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), child.getLayoutParams().height);
    child.measure(childWidth, childHeight);
    child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
  }

  private View createHeaderView(RecyclerView parent) {
    return LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_section_header, parent, false);
  }

  @Override
  public void getItemOffsets(Rect outRect, View childView, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, childView, parent, state);
    // Every item gets this top gap, whether or not a header is drawn there, so items in the middle
    // of a section keep the same spacing.
    outRect.top = headerHeight;
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    super.onDraw(c, parent, state);

    // Measured once at creation; the header keeps that size on later draws.
    if (headerView == null) {
      headerView = createHeaderView(parent);
      this.headerText = headerView.findViewById(R.id.list_item_section_text);
      measureHeader(headerView, parent);
    }
    CharSequence previousHeader = "";
    final int childCount = parent.getChildCount();
    for (int layoutPosition = 0; childCount > layoutPosition; layoutPosition++) {
      final View child = parent.getChildAt(layoutPosition);
      final int adapterPosition = parent.getChildAdapterPosition(child);
      final CharSequence title = titleProvider.getSectionTitle(adapterPosition);
      // The text is set before the comparison, so when a header is drawn it shows the current
      // child's title.
      headerText.setText(title);

      // Titles are compared only with the previous visible child, so a header appears at each
      // change of title across the visible items.
      if (!Objects.equals(previousHeader, title)) {
        drawHeader(c, child, headerView);
        previousHeader = title;
      }
    }
  }

}

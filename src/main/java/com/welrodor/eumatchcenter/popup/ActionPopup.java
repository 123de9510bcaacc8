/*
 * Builds a popup menu of ActionItems laid out horizontally or vertically and shows it beside an
 * anchor view, with an arrow pointing at the anchor. addItem inflates one row per item into the
 * tracks container and wires its click to OnItemClickListener. When the fourth item makes the row
 * as wide as the screen, addItem also fixes the widths of the second and fourth rows. show
 * measures the content and places it above or below the anchor, on whichever side has more room,
 * shrinking the scroll area when the content is too tall; it then places the arrow and chooses an
 * animation. A click that dismisses the popup skips OnDismissListener, while any other dismissal
 * reaches it.
 */
package com.welrodor.eumatchcenter.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrodor.eumatchcenter.R;

import java.util.ArrayList;
import java.util.List;

public class ActionPopup extends BasePopup implements
    PopupWindow.OnDismissListener {

  /**
   * Root of the inflated content layout, replaced whenever setContentLayout runs; tracksView, both
   * arrows and scrollView are looked up inside it.
   */
  private View rootView;
  private ImageView arrowDownView, arrowUpView;
  private ScrollView scrollView;
  private LayoutInflater inflater;
  private ViewGroup tracksView;
  private OnDismissListener dismissListener;
  private OnItemClickListener itemClickListener;
  /**
   * Set by an item click just before dismiss() so that onDismiss can tell that dismissal apart;
   * show clears it again.
   */
  private boolean itemClicked;
  private List<ActionItem> items = new ArrayList<ActionItem>();
  /**
   * cachedWidth is measured on the first show and reused afterwards. nextItemPosition is an item's
   * index in items and nextChildIndex is its index in tracksView; addItem advances both together.
   */
  private int cachedWidth = 0, orientation, animationStyle,
      nextItemPosition, nextChildIndex;

  public ActionPopup(Context context, int orientation) {
    super(context);
    this.orientation = orientation;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // animation style: 5 picks it from the anchor's horizontal position
    animationStyle = 5;

    // position handed to the next added item
    nextItemPosition = 0;

    // orientation 0 is horizontal
    if (this.orientation == LinearLayout.HORIZONTAL) {
      setContentLayout(R.layout.popup_horizontal);
    } else {
      setContentLayout(R.layout.popup_vertical);
    }
  }

  /**
   * Chooses the popup animation from animationStyle, using the PopUpMenu styles when onTop and the
   * PopDownMenu styles otherwise. Style 5 splits the screen into quarters: at a width of 1080, an
   * arrow at 200 gets the left style, 271 to 809 the center style, and 810 or more the right
   * style.
   */
  private void applyAnimationStyle(int screenWidth, int requestedX, boolean
      onTop) {
    // requestedX here is the anchor's center on screen, moved left by half the arrow width.
    int arrowPos = requestedX - arrowUpView.getMeasuredWidth() / 2;
    // A value outside 1 to 5 leaves the popup's animation unchanged.
    switch (animationStyle) {
      case 5:
        // automatic: left, center or right by the arrow's place on screen
        if (arrowPos <= screenWidth / 4) {
          popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
              : R.style.Animations_PopDownMenu_Left);
        } else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
          popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
              : R.style.Animations_PopDownMenu_Center);
        } else {
          popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
              : R.style.Animations_PopDownMenu_Right);
        }
        break;
      case 1:
        popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
            : R.style.Animations_PopDownMenu_Left);
        break;
      case 2:
        popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
            : R.style.Animations_PopDownMenu_Right);
        break;
      case 3:
        popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
            : R.style.Animations_PopDownMenu_Center);
        break;
      case 4:
        popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect
            : R.style.Animations_PopDownMenu_Reflect);
        break;
    }
  }

  /**
   * Shows the chosen arrow, hides the other one, and sets a left margin that puts the arrow's
   * middle at requestedX, which is measured from the popup's left edge. The up arrow's width is
   * used for either arrow.
   */
  private void updateArrowPosition(int arrowId, int requestedX) {
    View arrow = (arrowId == R.id.arrow_up) ? arrowUpView : arrowDownView;
    View hideArrow = (arrowId == R.id.arrow_up) ? arrowDownView
        : arrowUpView;
    int arrowWidth = arrowUpView.getMeasuredWidth();
    arrow.setVisibility(View.VISIBLE);
    ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrow
        .getLayoutParams();
    param.leftMargin = requestedX - arrowWidth / 2;
    hideArrow.setVisibility(View.INVISIBLE);
  }

  /**
   * Appends the item to items and adds a row for it to tracksView. Only horizontal popups use a
   * separate layout for disabled rows. A disabled row gets no click listener here and is not made
   * focusable or clickable.
   */
  public void addItem(final ActionItem item, boolean enabled) {
    items.add(item);
    final String title = item.getTitle();
    final Drawable icon = item.getIcon();
    final View container;
    if (orientation == LinearLayout.HORIZONTAL) {
      if (enabled) {
        container = inflater.inflate(R.layout.action_item_horizontal,
            null);
      } else {
        container = inflater.inflate(R.layout.action_item_horizontal_not_clickable, null);
      }
    } else {
      container = inflater.inflate(R.layout.action_item_vertical, null);
    }
    final ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
    final TextView text = (TextView) container.findViewById(R.id.tv_title);
    // A missing icon or title hides that view with GONE, so it takes no room.
    if (icon != null) {
      img.setImageDrawable(icon);
    } else {
      img.setVisibility(View.GONE);
    }
    if (title != null) {
      text.setText(title);
    } else {
      text.setVisibility(View.GONE);
    }
    // Captured now because nextItemPosition moves on with each added item; the click handler
    // passes it to the listener and to getItem.
    final int position = nextItemPosition;
    final int actionId = item.getActionId();
    if (enabled) {
      container.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The listener runs before any dismiss() call.
          if (itemClickListener != null) {
            itemClickListener.onItemClick(
                ActionPopup.this, position,
                actionId);
          }
          // A checked item keeps the popup open. Otherwise itemClicked is set first, so onDismiss
          // does not forward this dismissal.
          if (!getItem(position).isChecked()) {
            itemClicked = true;
            dismiss();
          }
        }
      });

      container.setFocusable(true);
      container.setClickable(true);
    }

    DisplayMetrics dm = new DisplayMetrics();
    // The screen width comes from the default display through windowManager, which is inherited
    // from BasePopup.
    windowManager.getDefaultDisplay().getMetrics(dm);
    int screenWidth = dm.widthPixels;

    tracksView.addView(container, nextChildIndex);
    // lets calculate if we need to adjust equal weight

    tracksView.measure(0, 0);

    // the fourth item overflows the screen width
    if (nextItemPosition == 3 && tracksView
        .getMeasuredWidth() >= screenWidth) {
      // Children 0 and 2 are measured so their widths can be subtracted. evenWidth is half of what
      // remains, less 8 density-independent pixels. At 1080 pixels wide, density 2, and both
      // children at 150, that is (1080 - 300) / 2 - 16 = 374.
      tracksView.getChildAt(0).measure(0, 0);
      tracksView.getChildAt(2).measure(0, 0);
      // must consider padding from layout - top level and child
      // level
      int evenWidth = (int) ((screenWidth - tracksView.getChildAt
          (0)
          .getMeasuredWidth() - tracksView.getChildAt(2).getMeasuredWidth()) / 2 - 4 * dm.density * 2);
      // A measure spec of 0 is UNSPECIFIED, so these children report their natural widths.
      tracksView.getChildAt(1).measure(0, 0);
      tracksView.getChildAt(3).measure(0, 0);

      // In every branch, children 1 and 3 together get 2 * evenWidth. With evenWidth 324 and child
      // 1 at 200, child 3 gets 448.
      if (tracksView.getChildAt(1)
          .getMeasuredWidth() < evenWidth) {
        // second item is narrow, the fourth gets the remaining width
        LinearLayout.LayoutParams param = new LinearLayout
            .LayoutParams(evenWidth + evenWidth - tracksView
            .getChildAt(1)
            .getMeasuredWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
        tracksView.getChildAt(3).setLayoutParams(param);
      } else if (tracksView.getChildAt(3)
          .getMeasuredWidth() < evenWidth) {
        // fourth item is narrow, the second gets the remaining width
        LinearLayout.LayoutParams param = new LinearLayout
            .LayoutParams(evenWidth + evenWidth - tracksView
            .getChildAt(3)
            .getMeasuredWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
        tracksView.getChildAt(1).setLayoutParams(param);
      } else {
        // both are wide, split the width evenly
        LinearLayout.LayoutParams param = new LinearLayout
            .LayoutParams(evenWidth, LinearLayout.LayoutParams
            .WRAP_CONTENT);
        tracksView.getChildAt(1).setLayoutParams(param);
        param = new LinearLayout
            .LayoutParams(evenWidth, LinearLayout.LayoutParams
            .WRAP_CONTENT);
        tracksView.getChildAt(3).setLayoutParams(param);
      }
    }
    // Both counters advance for enabled and disabled items alike, which keeps item positions and
    // child indices in step.
    nextItemPosition++;
    nextChildIndex++;
  }

  /**
   * Throws IndexOutOfBoundsException for an index outside the items added so far.
   */
  public ActionItem getItem(int index) {
    return items.get(index);
  }

  /**
   * Looks up tracksView, both arrows and scrollView in the new layout; the constructor calls this
   * once, choosing the layout by orientation.
   */
  public void setContentLayout(int layoutId) {
    rootView = inflater.inflate(layoutId, null);
    tracksView = (ViewGroup) rootView.findViewById(R.id.tracks);
    arrowDownView = (ImageView) rootView.findViewById(R.id.arrow_down);
    arrowUpView = (ImageView) rootView.findViewById(R.id.arrow_up);

    scrollView = (ScrollView) rootView.findViewById(R.id.scroller);
    rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    setContentView(rootView);
  }

  /**
   * Places the popup relative to anchor and shows it. itemClicked is cleared so that a click from
   * an earlier showing cannot hide this dismissal.
   */
  public void show(View anchor) {
    preShow();
    itemClicked = false;
    int xPos, yPos, requestedX = 0;
    boolean onTop;
    int[] location = new int[2];

    // measurements
    anchor.getLocationOnScreen(location);

    Rect anchorRect = new Rect(location[0], location[1], location[0] +
        anchor.getWidth(), location[1] + anchor.getHeight());

    rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    int rootHeight = rootView.getMeasuredHeight();
    // The width is measured only on the first show; later shows reuse it, so rows added afterwards
    // do not change the horizontal placement.
    if (cachedWidth == 0) {
      cachedWidth = rootView.getMeasuredWidth();
    }

    DisplayMetrics dm = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(dm);
    int screenWidth = dm.widthPixels;
    int screenHeight = dm.heightPixels;

    // automatically get X coord of popup (top left)
    if ((anchorRect.left + cachedWidth) > screenWidth) {
      // When the popup would run past the right edge, its right edge lines up with the anchor's
      // and the position is clamped at 0. With a screen 1080 wide, an anchor at 900 that is 100
      // wide, and a popup 400 wide, xPos = 900 - 300 = 600, requestedX = 950, and the arrow sits
      // 350 pixels into the popup.
      xPos = anchorRect.left - (cachedWidth - anchor.getWidth());
      xPos = xPos < 0 ? 0 : xPos;
      requestedX = anchorRect.centerX();
    } else {
      // A popup narrower than the anchor is centered on it; otherwise it starts at the anchor's
      // left edge.
      if (anchor.getWidth() > cachedWidth) {
        xPos = anchorRect.centerX() - (cachedWidth / 2);
      } else {
        xPos = anchorRect.left;
      }
      requestedX = anchorRect.centerX();
    }
    int arrowPos = requestedX - xPos;
    // determine whether the popup will go above or below the anchor view
    int dyTop = anchorRect.top;
    int dyBottom = screenHeight - anchorRect.bottom;
    // The popup goes on the side with more room, and a tie puts it below.
    onTop = (dyTop > dyBottom) ? true : false;
    if (onTop) {
      // When the content is taller than the space above, the popup is pinned at y 15 and the
      // scroll area is limited to the space above minus the anchor height.
      if (rootHeight > dyTop) {
        yPos = 15;
        ViewGroup.LayoutParams param = scrollView.getLayoutParams();
        param.height = dyTop - anchor.getHeight();
      } else {
        yPos = anchorRect.top - rootHeight;
      }
    } else {
      // Below the anchor, the popup starts at the anchor's bottom edge, and the scroll area is cut
      // to the remaining screen height when the content does not fit.
      yPos = anchorRect.bottom;
      if (rootHeight > dyBottom) {
        ViewGroup.LayoutParams param = scrollView.getLayoutParams();
        param.height = dyBottom;
      }
    }
    // Above the anchor the downward arrow is shown; below it, the upward one.
    updateArrowPosition((onTop) ? R.id.arrow_down : R.id.arrow_up,
        arrowPos);
    // Passes the anchor's center on screen rather than the popup-relative arrowPos.
    applyAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
    // With NO_GRAVITY, xPos and yPos are offsets from the top-left corner.
    popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
  }

  @Override
  public void onDismiss() {
    // Forwards only dismissals that did not come from an item click.
    if (!itemClicked) {
      if (dismissListener != null) {
        dismissListener.onDismiss();
      }
    }
  }

  public interface OnDismissListener {
    public abstract void onDismiss();
  }

  /**
   * pos is the item's index in items, and actionId is the id stored in that ActionItem.
   */
  public interface OnItemClickListener {
    public abstract void onItemClick(ActionPopup source, int pos,
        int actionId);
  }
}

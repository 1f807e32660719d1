/*
 * Tooltip view that shows translation text with optional settings and share buttons, a pointer
 * above or below it, and animated entry and exit. Its parent creates it, calls bind with builder
 * options and an anchor rectangle, and adds it. bind sets the text, color and buttons, and a
 * one-shot global-layout listener later measures the buttons and resets the text with a hanging
 * indent beside them. show first runs when the later of bind and the first pre-draw happens,
 * placing the view above or below the anchor and animating it in. Taps outside the two buttons
 * hide it, and the exit animation ends by removing it from its parent.
 */
package com.dalvevio.keepingquran.supertooltips;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.supertooltips.compat.ViewPropertyHelper;
import com.dalvevio.keepingquran.util.AnchorRect;
import com.dalvevio.keepingquran.util.AppConstants;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.Collection;

public class ToolTipView extends LinearLayout implements View.OnClickListener, View.OnTouchListener, ViewTreeObserver.OnPreDrawListener {

    /**
     * Options the tooltip is shown with
     */
    private ToolTipBuilder options;
    /**
     * False until pre render
     */
    private boolean preDrawn;

    /**
     * May be null; each use in onClick checks it first.
     */
    private OnToolTipViewClickListener listener;

    private View topFrame;
    private ViewGroup contentHolder;
    private TextView contentText;
    private View bottomFrame;
    private ImageView pointerUp;
    private ImageView pointerDown;
    private LinearLayout buttonsLayout;
    /**
     * Set by the global-layout listener in bind and zero until then; applyText turns it into a
     * line count.
     */
    private int buttonsHeight;
    /**
     * Last ACTION_DOWN point in this view's coordinates. A touchX of 0 makes hide use the center
     * of the text instead.
     */
    private int touchX = 0;
    private int touchY = 0;
    /**
     * Width of contentHolder read at the first pre-draw; used as this view's width and to keep x
     * inside the window.
     */
    private int contentWidth;
    /**
     * Measured button width; applyText adds 10 px to it for the indent.
     */
    private int buttonsWidth;
    /**
     * Area of the selected verses; show reads startX, startY, endX, endY and screenSize from it.
     */
    private AnchorRect anchor;

    public ToolTipView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Builds the child views and wires this view as its own click, touch and pre-draw listener.
     */
    private void initViews() {
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);
        // Attaching to this view makes the inflated children part of this vertical LinearLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.tooltip_translate, this, true);

        pointerUp = findViewById(R.id.tooltip_pointer_up);
        topFrame = findViewById(R.id.tooltip_topframe);
        contentHolder = findViewById(R.id.tooltip_contentholder);
        contentText = findViewById(R.id.tooltip_contenttv);
        bottomFrame = findViewById(R.id.tooltip_bottomframe);
        buttonsLayout = findViewById(R.id.tooltipButonsLayout);
        pointerDown = findViewById(R.id.tooltip_pointer_down);

        // Both buttons send clicks to onClick, which tells them apart from taps on the tooltip
        // body by id.
        ImageButton settings = (ImageButton) findViewById(R.id.prefrence);
        settings.setOnClickListener(this);

        ImageButton share = (ImageButton) findViewById(R.id.shareTranslate);
        share.setOnClickListener(this);

        setOnClickListener(this);
        setOnTouchListener(this);
        // Fires once before the first draw; onPreDraw unregisters it.
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    /**
     * Turns the HTML text into spans and sets it with a hanging indent, then pins the buttons to
     * the side matching the text direction.
     */
    private void applyText(String text) {
        Spanned translation = AppConstants.fromHtml(text);
        SpannableString indentedText = new SpannableString(translation);
        int index = translation.length() - 1;
        Rect bounds = new Rect();
        String firstChar = text.substring(0, index > 10 ? 10 : index);

        contentText.getPaint().getTextBounds(firstChar, 0, 1, bounds);

        float lineHeight = contentText.getPaint().getFontSpacing();
        // Text lines beside the buttons, a partly covered one included. For example, buttonsHeight
        // 120 px and a font spacing of 50 px give 3 lines.
        int lineCount = (int) Math.ceil(buttonsHeight / lineHeight);
        // The span runs from 0 to the last index. For example, buttons 96 px wide give a 106 px
        // margin on the first lineCount lines.
        indentedText.setSpan(new HangingIndentSpan(lineCount, buttonsWidth + 10), 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentText.setText(indentedText);
        // The base direction comes from the first strong character, or left-to-right when there is
        // none.
        Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Left-to-right text puts the buttons at the left, right-to-left text at the right.
        if (bidi.baseIsLeftToRight()) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            buttonsLayout.setLayoutParams(params);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            buttonsLayout.setLayoutParams(params);
        }
    }

    @Override
    public boolean onPreDraw() {
        // Removing the listener first keeps this a one-shot step.
        getViewTreeObserver().removeOnPreDrawListener(this);
        preDrawn = true;
        // The content width is known only after layout, so it is read here and fixed as this
        // view's width.
        contentWidth = contentHolder.getWidth();
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) getLayoutParams();
        p.width = contentWidth;
        setLayoutParams(p);

        // show needs options; without them, bind will call show later because preDrawn is now
        // true.
        if (options != null) show();
        // True lets the pending draw go ahead.
        return true;
    }

    /**
     * Stores the options and anchor, then styles the text and buttons. When the text is null it
     * only stores them.
     */
    public void bind(ToolTipBuilder options, AnchorRect anchor) {
        this.options = options;
        this.anchor = anchor;
        if (this.options.getText() != null) {
            // A spannable buffer lets spans be set on the text later.
            contentText.setText(this.options.getText(), TextView.BufferType.SPANNABLE);
            contentText.setTextColor(this.options.getTextColor());
            contentText.setTextSize(this.options.getTextSize());
            setColor(this.options.getColor());

            // With buttons shown, the indent must wait until the buttons are measured.
            if (options.getShowButtons()) {
                buttonsLayout.setVisibility(View.VISIBLE);
                buttonsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    // The removal call is chosen by SDK level, and removing first keeps the
                    // listener to a single run.
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // gets called after layout has been done but before display,
                        // so we can get the size of the buttons

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            buttonsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            buttonsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // These sizes feed applyText's indent and line count.
                        buttonsHeight = buttonsLayout.getMeasuredHeight();
                        buttonsWidth = buttonsLayout.getMeasuredWidth();
                        applyText(ToolTipView.this.options.getText());
                    }
                });
            } else
                buttonsLayout.setVisibility(View.GONE);
        }
        // If the first pre-draw has already passed, show now, since onPreDraw will not run again.
        if (preDrawn) show();
    }

    /**
     * Positions the view relative to the anchor, points the pointer at it and animates it in.
     * Needs anchor and contentWidth to be set.
     */
    @SuppressLint("NewApi")
    private synchronized void show() {
        Rect windowFrame = new Rect();
        getWindowVisibleDisplayFrame(windowFrame);
        // Space left above the anchor once the full tooltip height is placed over it. For example,
        // anchor.startY 300 and height 400 give -100, so the tooltip goes below.
        int spaceAbove = anchor.startY - getHeight();
        // Position just below the anchor, never above the top edge.
        int y = Math.max(0, anchor.endY);
        // No room above the anchor: show below it with the pointer up
        boolean up = spaceAbove < 0;
        int pointerX;

        if (up) {
            // Integer math. For example, endX 100 and screenSize 200 give (100 + 180) / 2 = 140.
            pointerX = (anchor.endX + (anchor.screenSize * 9 / 10)) / 2;
        } else {
            // Integer math. For example, startX 100 and screenSize 200 give (100 + 20) / 2 = 60.
            pointerX = (anchor.startX + anchor.screenSize / 10) / 2;
            // The bottom of the tooltip then meets anchor.startY.
            y = spaceAbove;
        }

        // Centers the view on the pointer and clamps it to the left edge and the right of the
        // window frame. For example, pointerX 140 and contentWidth 300 give 140 - 150 = -10,
        // clamped to 0.
        int x = Math.max(0, pointerX - contentWidth / 2);
        if (x + contentWidth > windowFrame.right) {
            x = windowFrame.right - contentWidth;
        }

        // x must be set before the pointers, since setPointerCenterX subtracts getX.
        setX(x);
        setPointerCenterX(pointerX);

        // Older releases hide the unused pointer by alpha through the helper, newer ones by
        // visibility.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ViewPropertyHelper.setAlpha(pointerUp, up ? 1 : 0);
            ViewPropertyHelper.setAlpha(pointerDown, up ? 0 : 1);
        } else {
            pointerUp.setVisibility(up ? View.VISIBLE : View.GONE);
            pointerDown.setVisibility(up ? View.GONE : View.VISIBLE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The circular reveal needs an attached view; when detached, nothing is moved or
            // shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isAttachedToWindow()) {
                moveTo(x, y);
                // Grows from the center, radius 0 to the larger side, over 400 ms.
                Animator animator = ViewAnimationUtils.createCircularReveal(this, getWidth() / 2, getHeight() / 2, 0, Math.max(getWidth(), getHeight()));
                animator.setDuration(400);
                setVisibility(View.VISIBLE);
                animator.start();
            }
        } else {
            // Scales and fades the view in, and slides it from 0 to y when the direction is
            // FROM_TOP. MoveOnEndListener then turns the final spot into margins.
            Collection<Animator> animatorsList = new ArrayList<Animator>(5);
            if (options.getDirection() == ToolTipBuilder.Direction.FROM_TOP) {
                animatorsList.add(ObjectAnimator.ofFloat(this, "translationY", 0, y));
            }
            animatorsList.add(ObjectAnimator.ofFloat(this, "scaleX", 0, 1));
            animatorsList.add(ObjectAnimator.ofFloat(this, "scaleY", 0, 1));
            animatorsList.add(ObjectAnimator.ofFloat(this, "alpha", 0, 1));

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animatorsList);
            animatorSet.addListener(new MoveOnEndListener(x, y));
            animatorSet.start();
        }
    }

    /**
     * Moves both pointers so their centers sit at pX in parent coordinates. For example, pX 140,
     * width 20 and getX 100 give 140 - 10 - 100 = 30 inside this view.
     */
    private void setPointerCenterX(int pX) {
        // The wider pointer width is used so both pointers line up.
        int w = Math.max(pointerUp.getMeasuredWidth(), pointerDown.getMeasuredWidth());
        ViewPropertyHelper.setX(pointerUp, (pX - w / 2) - (int) getX());
        ViewPropertyHelper.setX(pointerDown, (pX - w / 2) - (int) getX());
    }

    /**
     * Listen for click events on the ToolTipView itself and on its
     * buttons
     *
     * @param listener the click listener.
     */
    public void setOnToolTipViewClickedListener(OnToolTipViewClickListener listener) {
        this.listener = listener;
    }

    /**
     * MULTIPLY tints the pointers and the frame backgrounds with the color; the content holder
     * gets it as a plain background.
     */
    private void setColor(int color) {
        pointerUp.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        topFrame.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        pointerDown.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        bottomFrame.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        contentHolder.setBackgroundColor(color);
    }

    /**
     * Remember the last touch point so as to hide from there
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Saved relative to this view so hide can center its closing reveal on the touch.
            touchX = (int) event.getX();
            touchY = (int) event.getY();
        }
        // False: let the event go on to its original destination
        return false;
    }

    /**
     * Hide the tooltip or display the close transition
     */
    @SuppressLint("NewApi")
    public void hide() {
        // Newer releases shrink a circular reveal; older ones scale, fade and slide the view back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // When detached, nothing is animated or removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isAttachedToWindow()) {
                // If the user didn't touch (maybe the hide was programatical), use the center of the text
                if (touchX == 0) {
                    touchX = (contentText.getLeft() + contentText.getRight()) / 2;
                    touchY = (contentText.getTop() + contentText.getBottom()) / 2;
                }
                // Starts at the larger side of the text and shrinks to 0 at the touch point over
                // 250 ms.
                int revealWdth = Math.max(contentText.getWidth(), contentText.getHeight());
                Animator animator = ViewAnimationUtils.createCircularReveal(this, touchX, touchY, revealWdth, 0);
                // The view leaves its parent only when the animation ends.
                animator.addListener(new RemoveViewOnEndListener());
                animator.setDuration(250);
                animator.start();
            }
        } else {
            Collection<Animator> animatorsList = new ArrayList<Animator>(5);
            // Slides from the current y back to 0 while scaling and fading to 0.
            animatorsList.add(ObjectAnimator.ofFloat(this, "translationY", getY(), 0));
            animatorsList.add(ObjectAnimator.ofFloat(this, "scaleX", 1, 0));
            animatorsList.add(ObjectAnimator.ofFloat(this, "scaleY", 1, 0));
            animatorsList.add(ObjectAnimator.ofFloat(this, "alpha", 1, 0));

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animatorsList);
            animatorSet.addListener(new RemoveViewOnEndListener());
            animatorSet.start();
        }
    }

    @Override
    public void onClick(View v) {
        // Any other id, such as this view itself, hides the tooltip and then calls onDismiss. The
        // two buttons only report their id and leave the tooltip shown.
        int id = v.getId();
        if (id != R.id.prefrence && id != R.id.shareTranslate) {
            hide();
            if (listener != null)
                listener.onDismiss();
            return;
        }
        if (listener != null)
            listener.onButtonClick(v.getId());
    }

    /**
     * The x, y getters and setters use the View properties from Honeycomb on and the compat helper
     * before that.
     */
    @SuppressLint("NewApi")
    @Override
    public float getX() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.getX();
        } else {
            return ViewPropertyHelper.getX(this);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void setX(float x) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.setX(x);
        } else {
            ViewPropertyHelper.setX(this, x);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public float getY() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.getY();
        } else {
            return ViewPropertyHelper.getY(this);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void setY(float y) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.setY(y);
        } else {
            ViewPropertyHelper.setY(this, y);
        }
    }

    /**
     * Move the tooltip to the specified x-y. This will encapsulate the old animation,
     * translation and margin and set a new margin in the layout params
     *
     * @param x the X
     * @param y the Y
     */
    private void moveTo(float x, float y) {
        // Needs a RelativeLayout parent for the cast. Floats are truncated, so 140.7 becomes a 140
        // px margin.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        lp.leftMargin = (int) x;
        lp.topMargin = (int) y;
        setX(0);  // reset translation and animation then set margin
        setY(0);
        setLayoutParams(lp);
    }

    /**
     * Move the tooltip to the final location on complete
     */
    @SuppressLint("NewApi")
    private class MoveOnEndListener extends AnimatorListenerAdapter implements Animator.AnimatorListener {
        /**
         * Final position captured when show starts the animation.
         */
        private final float targetX;
        private final float targetY;

        MoveOnEndListener(float x, float y) {
            targetX = x;
            targetY = y;
        }

        @SuppressLint("NewApi")
        @Override
        public void onAnimationEnd(Animator animator) {
            // Runs once the entry animators finish, turning the animated position into margins.
            moveTo(targetX, targetY);
        }
    }

    /**
     * Remove the tooltip from it's parent on animation end (remove from the layout)
     */
    @SuppressLint("NewApi")
    private class RemoveViewOnEndListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            // Skips removal when the view has already left its parent; a ViewGroup parent
            // implements ViewManager.
            if (getParent() != null) {
                ((ViewManager) getParent()).removeView(ToolTipView.this);
            }
        }
    }

    /**
     * Listen to clicks events fired from this ToolTipView
     */
    public interface OnToolTipViewClickListener {
        /**
         * Fired when one of the buttons is clicked.
         *
         * @param id the id of the clicked item
         */
        void onButtonClick(int id);

        /**
         * Fired when the tooltip itself is clicked, after it
         * starts hiding
         */
        void onDismiss();
    }
}

/*
 * Places an EditText over a PDF text field in an SPView so it can be edited in place. The
 * constructor runs three steps in order. initViews keeps the starting value and builds the
 * container and EditText. applyProperties sizes and places the editor over the field for the
 * page's rotation, fills it, focuses it and toggles the soft keyboard. getFieldInfo applies the
 * multiline flag, maximum length, alignment and the zoom-scaled font size. When the EditText loses
 * focus, the text is written back to the field only if it differs from the starting value, and the
 * field's page is then refreshed.
 */
package com.almetix.iapppdf.edittext;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFieldInfo;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;

/**
 * 数据输入EditText
 */
public class SPFieldFromEditView extends ViewGroup {
    private static final String TAG = "SPFieldFormEditView";
    private Context context;
    private SPView view;
    private SPDocument document;
    private SPField field;

    private RelativeLayout container;
    private EditText editText;
    /**
     * The field value captured at creation, or "" if it was null, compared against the edited text
     * when focus is lost.
     */
    private String value;
    private Paint paint;
    private SPFieldInfo fieldInfo;

    private static float MIN_TEXT_SIZE = 5F;
    private static float DEFAULT_TEXT_SIZE = 18F;
    private float minTextSize;
    private float maxTextSize;

    public SPFieldFromEditView(final Context context,
                               SPView view,
                               SPDocument document,
                               SPField field) {
        super(context);
        this.context = context;
        this.view = view;
        this.document = document;
        this.field = field;
        // initViews must run first because the later steps use editText. getFieldInfo comes after
        // applyProperties because it puts the cursor at the end of the text that applyProperties
        // sets.
        initViews();
        applyProperties();
        getFieldInfo();
    }

    private void initViews() {
        this.value = this.field.getValue();
        // A null value becomes "" so the compareTo in the focus listener has a non-null receiver.
        if (this.value == null) {
            this.value = "";
        }
        container = new RelativeLayout(context);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        editText = new EditText(context);
        // Placeholder sizes; applyProperties replaces width, height and margins with the field's
        // view-space box.
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(params1);
        editText.setTextColor(Color.BLACK);
        editText.setBackgroundColor(Color.WHITE);
        container.addView(editText);
        addView(container);
    }

    private void refitText(String text, int textWidth) {
        Log.d(TAG, "refitText...");
        if (textWidth > 0) {
            int availableWidth = textWidth - getPaddingLeft() - getPaddingRight();
            float trySize = maxTextSize;
            float zoom = view.getZoom();
            while (trySize > minTextSize) {
                paint.setTextSize(trySize * zoom);
                float textlen = paint.measureText(text);
                float we = (float) availableWidth;
                if (textlen > we) {
                    trySize -= 4.0F;
                    Paint.FontMetrics fm = paint.getFontMetrics();
                    float widthSize = (float) (getHeight() / (Math.ceil(fm.descent - fm.top) + 2.0));
                    float heigthSize = paint.measureText(text) / we;
                    if ((widthSize < 1.75) | (widthSize < (double) heigthSize)) {
                        if (trySize <= minTextSize) {
                            trySize = minTextSize;
                            break;
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            editText.setTextSize(trySize * zoom);
            System.out.println("====getTextSize: " + editText.getTextSize());
        }
    }

    private void initPaint() {
        Log.d(TAG, "initialise...");
        paint = new Paint();
        paint.set(editText.getPaint());
        this.maxTextSize = editText.getTextSize() / 8.0F;
        System.out.println("====init getTextSize: " + editText.getTextSize());
        if (this.maxTextSize <= MIN_TEXT_SIZE) {
            this.maxTextSize = DEFAULT_TEXT_SIZE;
        }
        this.minTextSize = MIN_TEXT_SIZE;
    }

    private void applyProperties() {
        Log.d(TAG, "setProperty...");
        SPRect rect = field.getRect();
        float[] corner = new float[2];
        float[] cornerView = new float[2];
        // Only the rotation of the page holding the field decides the corners.
        // The corners are swapped for each rotation so that cornerView minus corner gives a
        // positive width and height after conversion to view space.
        long rotate = document.getPageRotate(field.getPageIndex()) % 360;
        // Example for rotation 0: with corner converted to (50, 20) and cornerView to (250, 60),
        // the editor gets width 200 and height 40. A stored rotation of 450 reduces to 90 through
        // the modulo.
        if (rotate == 90) {
            corner[0] = rect.llx;
            corner[1] = rect.lly;
            cornerView[0] = rect.urx;
            cornerView[1] = rect.ury;
        } else if (rotate == 180) {
            corner[0] = rect.urx;
            corner[1] = rect.lly;
            cornerView[0] = rect.llx;
            cornerView[1] = rect.ury;
        } else if (rotate == 270) {
            corner[0] = rect.urx;
            corner[1] = rect.ury;
            cornerView[0] = rect.llx;
            cornerView[1] = rect.lly;
        } else {
            corner[0] = rect.llx;
            corner[1] = rect.ury;
            cornerView[0] = rect.urx;
            cornerView[1] = rect.lly;
        }

        view.coordinateUserToView(field.getPageIndex(), corner);
        view.coordinateUserToView(field.getPageIndex(), cornerView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editText.getLayoutParams();
        params.width = (int) (cornerView[0] - corner[0]);
        params.height = (int) (cornerView[1] - corner[1]);
        // As with the list box, the scroll offset is subtracted so the editor lands on the field's
        // position on screen.
        params.setMargins((int) corner[0] - view.getScrollX(), (int) corner[1] - view.getScrollY(), 0, 0);
        editText.setLayoutParams(params);
        editText.setText(field.getValue());
        editText.setCursorVisible(true);
        editText.setPadding(0, 0, 0, 0);
        // The focus listener only acts on focus loss, so the value is committed when focus later
        // leaves this EditText.
        editText.requestFocus();
        editText.setOnFocusChangeListener(focusListener);
        //弹出输入软键盘
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state, which shows it when it is hidden.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void getFieldInfo() {
        // Applies the field's settings to the EditText: line mode, cursor, length limit, alignment
        // and font size.
        if (field.isMulitiline()) {
            editText.setSingleLine(false);
        } else {
            editText.setSingleLine(true);
        }
        // Puts the cursor after the text that applyProperties set.
        editText.setSelection(editText.getText().length());
        fieldInfo = field.getFieldInfo();
        // An mMaxlen of 0 means no limit. Otherwise setFilters replaces any existing filters with
        // this single length filter.
        if (fieldInfo.mMaxlen != 0) {
            InputFilter filter1 = new InputFilter.LengthFilter(fieldInfo.mMaxlen);
            editText.setFilters(new InputFilter[]{filter1});
        }

        // mHalign 0/1/2 maps to left/centre/right and mValign 0/1/2 to top/centre/bottom. The
        // (0,0) and (0,2) cases set only LEFT or BOTTOM, and any value outside 0 to 2 leaves the
        // EditText's gravity unchanged.
        if ((fieldInfo.mHalign == 0) && fieldInfo.mValign == 0) {
            editText.setGravity(Gravity.LEFT);
        } else if ((fieldInfo.mHalign == 1) && fieldInfo.mValign == 0) {
            editText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        } else if ((fieldInfo.mHalign == 2) && fieldInfo.mValign == 0) {
            editText.setGravity(Gravity.TOP | Gravity.RIGHT);
        } else if ((fieldInfo.mHalign == 0) && fieldInfo.mValign == 1) {
            editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else if ((fieldInfo.mHalign == 1) && fieldInfo.mValign == 1) {
            editText.setGravity(Gravity.CENTER);
        } else if ((fieldInfo.mHalign == 2) && fieldInfo.mValign == 1) {
            editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else if ((fieldInfo.mHalign == 0) && fieldInfo.mValign == 2) {
            editText.setGravity(Gravity.BOTTOM);
        } else if ((fieldInfo.mHalign == 1) && fieldInfo.mValign == 2) {
            editText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } else if ((fieldInfo.mHalign == 2) && fieldInfo.mValign == 2) {
            editText.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        }
        // The stored font size is scaled by zoom and used as sp, so size 12 at zoom 1.5 becomes 18
        // sp.
        float size = fieldInfo.mFontsize * view.getZoom();
        System.out.println("====field size: " + size);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each child fills the whole view, while the EditText is positioned inside the container
        // by its margins.
        int childCounts = this.getChildCount();
        for (int i = 0; i < childCounts; i++) {
            View childView = this.getChildAt(i);
            childView.setVisibility(View.VISIBLE);
            childView.layout(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            childView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only logs; a size change does not reposition the editor.
        Log.d(TAG, "onSizeChanged...");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down touch on the overlay hides the editor. If the editor was visible, the soft
        // keyboard is also hidden.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (editText.getVisibility() == View.VISIBLE) {
                    editText.setVisibility(View.INVISIBLE);
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } else {
                    editText.setVisibility(View.INVISIBLE);
                }
                break;
        }
        super.onTouchEvent(event);
        // Returning false leaves the touch unconsumed, so the rest of this gesture is not
        // delivered to this view.
        return false;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only focus loss matters. With a null document nothing is written.
            if (!hasFocus) {
                if (document != null) {
                    String newValue = editText.getText().toString();
                    // An unchanged text causes no write or redraw. For example, "abc" left as
                    // "abc" is skipped, while "abd" is stored and the field's own page is
                    // refreshed in the document and then in the view.
                    if (value.compareTo(newValue) != 0) {
                        field.setValue(newValue);
                        document.refreshPage(field.getPageIndex(), false);
                        view.refresh(field.getPageIndex());
                    }
                }
            }
        }
    };
}

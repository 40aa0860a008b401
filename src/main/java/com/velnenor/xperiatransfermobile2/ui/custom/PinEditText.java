package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Custom EditText that takes care of back presses. The EditText will no longer call the
 * onKeyPreIme when clearing the focus from it. The clipboard opens when they long clicking in the
 * editText, we do not want that.
 */
public class PinEditText extends EditText implements View.OnLongClickListener {
    public PinEditText(Context context) {
        super(context);
    }

    public PinEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        // super.onFinishInflate is not called before the listener is set.
        setOnLongClickListener(this);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back only clears focus. Returning true consumes every pre-IME key, not just back.
            clearFocus();
        }
        return true;
    }

    @Override
    public boolean onLongClick(View view) {
        // The long click is consumed, which blocks the clipboard menu, only when the field has
        // text. An empty field lets the default handling run.
        return ((EditText) view).getText().length() != 0;
    }
}

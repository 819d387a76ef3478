/*
 * An EditText that watches its own edits and, after every change, hands the complete current text
 * as a String plus itself to one optional listener. Each constructor registers the view as its own
 * TextWatcher, so callbacks start as soon as the view exists.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextWithCustomListener extends EditText implements TextWatcher {

    public interface OnTextChangedListener {
        void onTextChanged(String text, EditText editText);
    }

    private OnTextChangedListener onTextChangedListener;

    public void setOnTextChangedListener(OnTextChangedListener onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
    }

    public EditTextWithCustomListener(Context context) {
        super(context);
        init();
    }

    public EditTextWithCustomListener(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextWithCustomListener(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        this.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Reads getText() rather than s, so the listener gets the whole text after the edit; with no
     * listener set nothing happens.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (onTextChangedListener != null) {
            onTextChangedListener.onTextChanged(getText().toString(), this);
        }
    }
}

package com.belrito.android.common.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The chat input. After every edit the registered listener is told whether the text is empty
 * (blank counts as empty).
 */
public class ChatEditText extends EditText {

    public interface EmptyListener {
        void emptyNotification(boolean empty);
    }

    private EmptyListener listener;

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                notifyListener();
            }
        });
    }

    /**
     * The listener is told the current state at once.
     */
    public void registerListener(EmptyListener listener) {
        this.listener = listener;
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.emptyNotification(TextUtils.isEmpty(getText().toString().trim()));
        }
    }
}

// Stand-in for the help-desk maker's rich-text editor view (a web-view editor in the real library, not
// available here): a plain text editor that holds the content as given (HTML kept as text), returns it,
// and calls its page-finished and edit listeners.
package com.zoho.desk.richtexteditorjava;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

public class ZDRichTextEditor extends AppCompatEditText {
    private ZDEditorUtils.OnPageFinishedListener pageFinishedListener;
    private ZDEditorUtils.OnEditListener editListener;
    private boolean clipboardDisabled;
    private String externalCSS;
    private ZDEditorUtils.OnHtmlContentListener htmlContentListener;

    public ZDRichTextEditor(Context context) {
        this(context, null);
    }

    public ZDRichTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (editListener != null) editListener.onTextChange(s.toString());
            }
        });
    }

    /** Shows the content; the page-finished listener is told once it is shown. */
    public void setThreadContent(String content, boolean isEditable) {
        setText(content == null ? "" : content);
        post(new Runnable() {
            @Override
            public void run() {
                if (pageFinishedListener != null) pageFinishedListener.onPageFinished();
            }
        });
    }

    public String getHtmlContent() {
        final String html = String.valueOf(getText());
        if (htmlContentListener != null) {
            // like the web-view editor, the content also reaches the screen asynchronously
            post(new Runnable() {
                @Override
                public void run() {
                    htmlContentListener.onHtmlContent(html);
                }
            });
        }
        return html;
    }

    public void setEditable(boolean editable) {
        setEnabled(editable);
        setFocusableInTouchMode(editable);
    }

    public void setTextSizeSmall(boolean small) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, small ? 14f : 16f);
    }

    public void setClipboardDisabled(boolean disabled) {
        clipboardDisabled = disabled;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (clipboardDisabled && (id == android.R.id.copy || id == android.R.id.cut || id == android.R.id.paste)) return false;
        return super.onTextContextMenuItem(id);
    }

    public void setExternalCSS(String css) {
        externalCSS = css;
    }

    public void setOnPagefinishedListener(ZDEditorUtils.OnPageFinishedListener listener) {
        pageFinishedListener = listener;
    }

    public void setOnEditListener(ZDEditorUtils.OnEditListener listener) {
        editListener = listener;
    }

    public void setOnHtmlContentListener(ZDEditorUtils.OnHtmlContentListener listener) {
        htmlContentListener = listener;
    }

    /** The text view keeps its own state; the screen sets the content again after a rotation. */
    public void restoreState(android.os.Bundle state) {
    }
}

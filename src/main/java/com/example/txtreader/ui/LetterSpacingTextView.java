/*
 * Fakes letter spacing by keeping the raw text and spacing value and rebuilding the shown text
 * whenever either one changes. A no-break space goes between each pair of characters and is scaled
 * horizontally by a ScaleXSpan. getText returns the raw stored text, not the padded text.
 */
package com.example.txtreader.ui;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;
import android.widget.TextView;

public class LetterSpacingTextView extends TextView {

    private float letterSpacing;
    private CharSequence text;

    protected LetterSpacingTextView() {
        super(null);
    }

    /**
     * 通过ScaleXSpan实现字间距：在字符之间插入不换行空格，
     * 并缩放这些空格来造成间距的效果
     */
    private void applyLetterSpacing() {
        // Null or empty text is shown as it is, which clears the view.
        if (!TextUtils.isEmpty(text)) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                builder.append(text.charAt(i));
                if (i + 1 < text.length()) {
                    builder.append("\u00A0");
                }
            }
            SpannableString finalText = new SpannableString(builder.toString());
            if (builder.toString().length() > 1) {
                // The spaces sit at the odd indices, so "abc" becomes "a b c" (length 5) with
                // spans on indices 1 and 3.
                for (int i = 1; i < builder.toString().length(); i += 2) {
                    // The scale is (spacing + 1) / 10, so a spacing of 0 makes each space one
                    // tenth of its normal width and a spacing of 9 gives a full-width space.
                    finalText.setSpan(new ScaleXSpan((letterSpacing + 1) / 10), i, i + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            super.setText(finalText, BufferType.SPANNABLE);
        } else {
            super.setText(text, BufferType.NORMAL);
        }
    }

    @Override
    public float getLetterSpacing() {
        return this.letterSpacing;
    }

    @Override
    public CharSequence getText() {
        return text;
    }

    @Override
    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
        applyLetterSpacing();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        this.text = text;
        applyLetterSpacing();
    }

}

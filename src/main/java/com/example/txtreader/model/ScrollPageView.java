/*
 * Shows a book as one continuously scrolling TextView inside a ScrollView that holds a sliding
 * window of paragraphs read from the file. pageTexts and pageOffsets are parallel lists, each
 * paragraph at the same index as the byte offset it starts at, with bookInfo.startOffset at the
 * window's first paragraph. buildPageText fills the window, and the scroll callbacks extend it:
 * reaching the top prepends earlier paragraphs, and reaching the bottom either appends more or
 * drops the oldest two fifths. bindPageView and setPanelLayout must run before the margin,
 * text-size, color and status-bar methods, which use the views those two set.
 */
package com.example.txtreader.model;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.txtreader.util.ChapterSplitter;
import com.example.txtreader.util.DisplayUtil;
import com.example.txtreader.util.TextUtils2;
import com.example.txtreader.ui.TopBottomScrollView;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ScrollPageView extends PageReader implements TopBottomScrollView.TopBottomScrollListener {

    TextView contentView;
    private TextView titleView;
    private TextView timeView;
    private TextView progressView;

    private ScrollView scrollView;
    /**
     * Parallel to pageOffsets; both are LinkedLists (see resetPageLists), so the frequent
     * remove(0) and add(0, ...) stay cheap.
     */
    private List<String> pageTexts;
    private List<Long> pageOffsets;
    private ViewGroup panelLayout;
    /**
     * Percent of the file at the window's first paragraph, saved by updateStatusBar and used by
     * onScrollChanged as the base of its estimate.
     */
    private float lastPercent;
    /**
     * Set while onScrollTop or onScrollBottom rewrites the text, so a callback during that rewrite
     * does nothing.
     */
    private boolean loading = false;
    /**
     * Scroll position saved after a bottom load; 0 means there is nothing to restore.
     */
    private int lastScrollY;

    public ScrollPageView(Activity activity, BookInfo bookInfo) {
        super(activity, bookInfo);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private String buildPageText() {
        // Both lists are cleared, so the window is rebuilt from bookInfo.currentOffset alone and
        // holds at most 100 paragraphs.
        pageTexts.clear();
        pageOffsets.clear();
        StringBuilder sb = new StringBuilder();
        // Saved so the limit can be restored after the broken-character scan below has shrunk it.
        long maxScanBytes = ChapterSplitter.maxScanBytes;
        for (int i = 0; i < 100 && bookInfo.currentOffset < bookInfo.getFileSize(); i++) {
            if (seekPending) {
                seekPending = false;
                int check = 0;
                String firstLine = "";
                do {
                    // A result of -1 shrinks ChapterSplitter.maxScanBytes instead of moving the
                    // offset, so the same position is read again with a smaller scan; the limit
                    // is restored once that first paragraph is read.
                    if (check == -1) {
                        ChapterSplitter.maxScanBytes--;
                    } else {
                        // Any nonzero check other than -1 moves one byte forward and reads again,
                        // until a line decodes with check 0.
                        bookInfo.currentOffset++;
                    }
                    byte[] lineByte = ChapterSplitter.readLineBytes(bookInfo.getCharset(),
                            bookInfo.getFileSize(), fileBuffer, bookInfo.currentOffset);
                    try {
                        firstLine = new String(lineByte, bookInfo.getCharset());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    check = TextUtils2.checkBrokenChar(firstLine);
                } while (check != 0);
                // The window now starts at the first position that decodes cleanly.
                bookInfo.startOffset = bookInfo.currentOffset;
            }
            // Taken before nextText so the stored offset is where this paragraph starts.
            long offset = bookInfo.currentOffset;
            String line = TextUtils2.trimLeadingWhitespace(nextText());
            ChapterSplitter.maxScanBytes = maxScanBytes;
            pageTexts.add(line);
            // This layout must match joinPages() and onScrollBottom() exactly, because
            // getVisiblePageIndex() splits the displayed text on indentString to map it back to
            // pageTexts.
            sb.append(indentString).append(line).append("\r\n");
            for (int j = 0; j < emptyLineCount; j++) {
                sb.append("\r\n");
            }
            pageOffsets.add(offset);
        }
        return sb.toString();
    }

    /**
     * Maps the scroll position to an index in pageTexts. It takes the first fragment longer than 4
     * characters near the viewport top and finds the first paragraph that contains it. Returns 0
     * if there is no layout, or if no fragment is found before the sampled window reaches the end
     * of the text.
     */
    private int getVisiblePageIndex() {
        int index = 0;
        if (scrollView != null && contentView.getLayout() != null) {
            int topLine = scrollView.getScrollY();
            Layout layout = contentView.getLayout();
            int line = layout.getLineForVertical(topLine);
            int offset = layout.getOffsetForHorizontal(line, scrollView.getScrollX());
            //取视口顶部第一个长度大于4的段落片段，用来查找所在的段落
            int count = 1;
            String text = "";
            // The sampled window grows by 10 characters each pass; for example, from offset 300 it
            // tries 300 to 310, then 300 to 320, stopping at the text's end.
            while (TextUtils.isEmpty(text) && offset + count * 10 <= contentView.getText().length()) {
                String[] list = contentView.getText().subSequence(offset, offset + count++ * 10).toString()
                        .replace("\r\n", "").split(indentString);
                for (int i = 0; i < list.length; i++) {
                    if (!TextUtils.isEmpty(list[i]) && list[i].length() > 4) {
                        text = list[i];
                        break;
                    }
                }
            }
            // The first paragraph containing the fragment wins, so a fragment repeated in several
            // paragraphs resolves to the earliest. If no fragment was found, text stays empty,
            // every paragraph contains it, and index 0 is chosen.
            for (int i = 0; i < pageTexts.size(); i++) {
                if (pageTexts.get(i).contains(text)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Rebuilds the displayed text from pageTexts with the same layout as buildPageText, used after
     * paragraphs are dropped from the front.
     */
    private StringBuilder joinPages() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pageTexts.size(); i++) {
            sb.append(indentString).append(pageTexts.get(i)).append("\r\n");
            for (int j = 0; j < emptyLineCount; j++) {
                sb.append("\r\n");
            }
        }
        return sb;
    }

    @Override
    public void pageUp() {
        // Steps the position back one percent and clamps at 0; for example, 0.5 becomes 0.
        double progress = getReadProgress();
        setReadProgress(getReadProgress() > 1 ? (progress - 1) : 0);
    }

    @Override
    public void pageDown() {
        // Steps forward one percent and clamps at 100; for example, 99.5 becomes 100.
        double progress = getReadProgress();
        setReadProgress(getReadProgress() < 99 ? (progress + 1) : 100);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public String appendNextPage() {
        // Returns null when the book has ended or the lists are not created, and callers append
        // that value as it is.
        String line = null;
        if (!isAtEnd() && pageTexts != null) {
            // The offset is recorded before nextText reads, matching buildPageText's rule that
            // each offset is its paragraph's start.
            pageOffsets.add(bookInfo.currentOffset);
            line = TextUtils2.trimLeadingWhitespace(nextText());
            pageTexts.add(line);
            line = pageTexts.get(pageTexts.size() - 1);
        }
        return line;
    }

    @Override
    public void setHorizontalMargin(int margin) {
        super.setHorizontalMargin(margin);
        // The casts assume contentView sits in a FrameLayout and panelLayout in a RelativeLayout;
        // any other parent throws ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentView
                .getLayoutParams();
        params.leftMargin = horizontalPadding;
        params.rightMargin = horizontalPadding;
        contentView.setLayoutParams(params);

        RelativeLayout.LayoutParams panelParams = (RelativeLayout.LayoutParams) panelLayout
                .getLayoutParams();
        panelParams.leftMargin = horizontalPadding;
        panelParams.rightMargin = horizontalPadding;
        panelLayout.setLayoutParams(panelParams);
    }

    @Override
    public void seekTo(long offset) {
        // Both offsets move together; buildPageText then clears the lists and refills the window
        // from here.
        bookInfo.startOffset = offset;
        bookInfo.currentOffset = offset;
        contentView.setText(buildPageText());
    }

    @Override
    public void setTypeface(Typeface typeface) {
        contentView.setTypeface(typeface);
        timeView.setTypeface(typeface);
        titleView.setTypeface(typeface);
        progressView.setTypeface(typeface);
    }

    @Override
    public void bindPageView(View content) {
        contentView = (TextView) content;
        // The content view's direct parent must be a ScrollView.
        scrollView = (ScrollView) contentView.getParent();
    }

    @Override
    public void onScrollTop(final View view, int x, final int y) {
        lastScrollY = 0;
        if (!touching && !flinging && bookInfo.startOffset > 0 && !loading) {
            loading = true;
            StringBuilder before = new StringBuilder();
            // Reads up to five earlier paragraphs, stopping at the file's start. Each is inserted
            // at the front, so paragraphs read further back land above later ones.
            for (int i = 0; i < 5 && bookInfo.startOffset > 0; i++) {
                StringBuilder append = new StringBuilder();
                append.append(indentString).append(TextUtils2.trimLeadingWhitespace(prependPage()))
                        .append("\r\n");
                for (int j = 0; j < emptyLineCount; j++) {
                    append.append("\r\n");
                }
                before.insert(0, append);
            }
            StringBuilder sb = before.append(contentView.getText());
            final int viewHeight = contentView.getHeight();
            contentView.setText(sb);
            updateStatusBar();
            //restore scroll bar.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    // After layout, the height the new text added plus the old y keeps the same
                    // text in view; for example, a height going from 1000 to 1600 with y at 0
                    // scrolls to 600.
                    int offset = contentView.getHeight() - viewHeight;
                    scrollView.scrollTo(0, offset + y);
                }
            });
            loading = false;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onScrollChanged(View view, int x, int y, int oldX, int oldY) {
        if (scrollView == null) {
            scrollView = (ScrollView) view;
        }
        // A jump near the top right after a bottom load is undone by scrolling back to the saved
        // position.
        if (lastScrollY != 0 && y < 20) {
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, lastScrollY);
                }
            });
        } else {
            if (progressView != null) {
                float base = lastPercent;
                // Estimates progress inside the window. The window spans (last offset - first
                // offset) bytes as a fraction of the file, scaled by y over the content height.
                // That is added to the window-top percent saved at the last status update.
                float value = (float) (pageOffsets.get(pageOffsets.size() - 1) - pageOffsets.get(0))
                        / (float) bookInfo.getFileSize() * (float) y / (float) contentView.getHeight() * 100f;
                base += value;
                BigDecimal percent = new BigDecimal(base).setScale(2, BigDecimal.ROUND_HALF_DOWN);
                progressView.setText(percent.toString() + "%");
            }
        }
    }

    public void setPanelLayout(ViewGroup panelLayout) {
        this.panelLayout = panelLayout;
        // Status views are looked up inside the panel, and progressView, titleView and timeView
        // stay null until this runs.
        progressView = (TextView) this.panelLayout.findViewById(com.example.txtreader.R.id.cz);
        titleView = (TextView) this.panelLayout.findViewById(com.example.txtreader.R.id.d0);
        timeView = (TextView) this.panelLayout.findViewById(com.example.txtreader.R.id.d1);
    }

    @Override
    public boolean onTouchDown(MotionEvent event) {
        return true;
    }

    @Override
    public void resetPageLists() {
        // LinkedList keeps the front removals in onScrollBottom, trimPages and dropPassedPages
        // cheap.
        pageTexts = new LinkedList<String>();
        pageOffsets = new LinkedList<Long>();
    }

    @Override
    public void setVerticalMargin(int margin) {
        super.setVerticalMargin(margin);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        params.topMargin = verticalPadding;
        // The extra bottom margin leaves room for the status panel, which setTextSize sizes to
        // textSize * 5 / 4; with textSize 40 that is 50 pixels.
        params.bottomMargin = verticalPadding + textSize * 5 / 4;
        scrollView.setLayoutParams(params);
    }

    @Override
    public void onScrollBottom(final View view, int x, final int y) {
        if (touching || flinging) {
            return;
        }
        if (isAtEnd()) {
            //已为末页，无后续内容，什么也不处理
            return;
        } else if (contentView.getHeight() <= lineHeight * 5) {
            //加载更多的内容
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 100; i++) {
                if (isAtEnd()) {
                    break;
                }
                String line = appendNextPage();
                sb.append(indentString).append(line).append("\r\n");
                for (int j = 0; j < emptyLineCount; j++) {
                    sb.append("\r\n");
                }
            }
            contentView.append(sb);
            //restore scroll bar.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, y);
                }
            });
        } else {
            if (!loading) {//如果文本处于正在加载中就不再执行操作。
                loading = true;
                //抛弃一定数量的行
                int end = pageTexts.size() * 2 / 5;//丢掉2/5
                for (int i = 0; i < end; i++) {
                    pageTexts.remove(0);
                    pageOffsets.remove(0);
                }
                //上面抛弃了2/5的行，现在重新设置startOffset
                bookInfo.startOffset = pageOffsets.get(0);
                contentView.setText(joinPages());
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted so it runs after the shorter text is laid out, then moves to the
                        // new bottom.
                        scrollView.scrollTo(0, contentView.getHeight());
                    }
                });
                loading = false;
            }
        }
        updateStatusBar();
        // Saved so onScrollChanged can undo a jump to the top caused by this update.
        lastScrollY = y;
    }

    @Override
    public boolean onTouchMove(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchUp(MotionEvent event) {
        return true;
    }

    @Override
    public String getPageText() {
        if (pageTexts != null && pageTexts.size() != 0) {
            // At the very top the first paragraph is returned without sampling the layout.
            return scrollView.getScrollY() == 0 ? pageTexts.get(0) : pageTexts.get(getVisiblePageIndex());
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void setLineSpacing(int lineSpacing) {
        super.setLineSpacing(lineSpacing);
        contentView.setLineSpacing(lineSpacing, contentView.getLineSpacingMultiplier());
    }

    @Override
    public void reloadLines() {
        contentView.setText(buildPageText());
        // the new text shows from its start, as in resetPage
        lastScrollY = 0;
        scrollView.scrollTo(0, 0);
        updateStatusBar();
    }

    @Override
    public void setTextSize(int textSize) {
        super.setTextSize(textSize);
        // The size is converted from pixels to sp against baseTextSize; the status texts below are
        // 2 sp smaller.
        contentView.setTextSize(DisplayUtil.pxToSp(baseTextSize, textSize));
        ViewGroup.LayoutParams params = panelLayout.getLayoutParams();
        params.height = textSize * 5 / 4;
        panelLayout.setLayoutParams(params);
        RelativeLayout.LayoutParams scrollParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        scrollParams.bottomMargin = textSize * 5 / 4 + verticalPadding;
        scrollView.setLayoutParams(scrollParams);
        progressView.setTextSize(DisplayUtil.pxToSp(baseTextSize, textSize) - 2);
        timeView.setTextSize(DisplayUtil.pxToSp(baseTextSize, textSize) - 2);
        titleView.setTextSize(DisplayUtil.pxToSp(baseTextSize, textSize) - 2);
    }

    @Override
    public void onResumeReading() {
        if (contentView != null) {
            // Clearing the flag means a rebuild on resume starts exactly at currentOffset, without
            // the broken-character scan.
            if (seekPending) {
                seekPending = false;
            }
            // The window is built only when empty, so resuming keeps the paragraphs already
            // loaded.
            if (pageTexts.size() == 0) {
                contentView.setText(buildPageText());
            }
            updateStatusBar();
        }

    }

    @Override
    public void setTextColor(int color) {
        this.textColor = color;
        contentView.setTextColor(color);
        titleView.setTextColor(color);
        timeView.setTextColor(color);
        progressView.setTextColor(color);
    }

    @Override
    public void onPageShown() {
        //NO-OP
    }

    @Override
    public void onPageHidden() {
        //NO-OP
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public String prependPage() {
        String page = null;
        // At the file's start or before the lists exist, nothing is read and null is returned.
        if (bookInfo.startOffset == 0 || pageTexts == null) {
            //nop
        } else {
            page = previousText();
            // Stores bookInfo.startOffset as it stands after previousText returns, at the front so
            // the lists stay in file order.
            pageOffsets.add(0, bookInfo.startOffset);
            pageTexts.add(0, page);
        }
        return page;
    }

    @Override
    public double getReadProgress() {
        // Percent of the file before the visible paragraph; for example, position 250000 in a
        // 1000000-byte file gives 25.0.
        return pageOffsets.size() > 0 ? ((double) getBookmarkPosition() / (double) bookInfo
                .getFileSize()) * 100 : 0;
    }

    @Override
    public void trimPages(int count) {
        super.trimPages(count);
        // Drops every paragraph above the visible one, so the visible paragraph becomes the first.
        int index = getVisiblePageIndex();
        for (int i = 0; i < index; i++) {
            pageTexts.remove(0);
            pageOffsets.remove(0);
        }
        contentView.setText(joinPages());
    }

    @Override
    public void toggleNightMode() {
        super.toggleNightMode();
        if (hideStatusBar) {
            panelLayout.setVisibility(View.GONE);
        } else {
            panelLayout.setVisibility(View.VISIBLE);
        }
    }

    public void updateStatusBar() {
        if (panelLayout != null) {
            // The title is set only while it is empty, so it is written once.
            if (TextUtils.isEmpty(titleView.getText().toString())) {//Title
                titleView.setText(bookInfo.getBookName());
            }
            //设置进度
            BigDecimal percent = new BigDecimal(getReadProgress()).setScale(2, BigDecimal.ROUND_HALF_DOWN);
            // Percent of the file at the window's first paragraph, the base for onScrollChanged's
            // estimate.
            lastPercent = pageOffsets.size() > 0 ? pageOffsets.get(0) * 100f / bookInfo.getFileSize() : 0;
            progressView.setText(percent.toString() + "%");
            // Shows the current time as hours and minutes, then a slash and the battery level.
            timeView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(System.currentTimeMillis()) + "/" + batteryLevel);
        }
    }

    public void dropPassedPages() {
        // At the top only the first paragraph is dropped; otherwise the visible paragraph and all
        // above it are dropped, since the loop includes the index.
        if (scrollView.getScrollY() == 0) {
            pageOffsets.remove(0);
            pageTexts.remove(0);
        } else {
            int index = getVisiblePageIndex();
            for (int i = 0; i <= index; i++) {
                pageOffsets.remove(0);
                pageTexts.remove(0);
            }
        }
        // One paragraph is appended after dropping, then the view is rebuilt and reset to the top.
        appendNextPage();
        contentView.setText(joinPages());
        scrollView.setScrollY(0);
    }

    @Override
    public long getBookmarkPosition() {
        // Falls back to the window's start when nothing is loaded or no scroll view is bound yet.
        if (pageOffsets.size() == 0 || scrollView == null) {
            return bookInfo.startOffset;
        } else {
            return pageOffsets.get(getVisiblePageIndex());
        }
    }

    @Override
    public void resetPage() {
        super.resetPage();
        // Like trimPages, it drops the paragraphs above the visible one, then also returns to the
        // top and refreshes the status bar.
        int index = getVisiblePageIndex();
        for (int i = 0; i < index; i++) {
            pageTexts.remove(0);
            pageOffsets.remove(0);
        }
        contentView.setText(joinPages());
        lastScrollY = 0;
        scrollView.scrollTo(0, 0);
        updateStatusBar();
    }

}

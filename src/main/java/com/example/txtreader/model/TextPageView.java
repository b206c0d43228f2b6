/*
 * Lays out and paints one page of a plain-text book into an off-screen bitmap that a bound
 * ImageView displays, and turns touches into text selection, copy, speech, pinyin and bookmark
 * actions. loadLines reads raw byte lines from fileBuffer at bookInfo.currentOffset, decodes them,
 * wraps them with textPaint.breakText into contentWidth and leaves currentOffset at the first byte
 * not shown; drawPage then paints those lines, the status bar, the first-run guide and any
 * selection. Backward paging first runs findPreviousPageStart to move startOffset back, then does
 * the same forward fill. The touch handlers share downX/downY, touchTarget and copyModePositions,
 * so onTouchDown must precede onTouchMove and onTouchUp. bindPageView has to be called before
 * resetPage, startCopyAt, updateCopySelection or setPageBitmap, which use pageImageView without a
 * null check.
 */
package com.example.txtreader.model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.txtreader.R;
import com.example.txtreader.ReadActivity;
import com.example.txtreader.util.BookRepository;
import com.example.txtreader.util.ChapterSplitter;
import com.example.txtreader.util.DayNightUtil;
import com.example.txtreader.util.DisplayUtil;
import com.example.txtreader.util.Logger;
import com.example.txtreader.util.NotchUtil;
import com.example.txtreader.util.TextUtils2;
import com.example.txtreader.util.UiUtil;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * 负责文本内容绘制
 * */
public class TextPageView extends PageReader{
    //是否显示选区操作按钮
    private boolean copyModeActive =false;
    /**
     * Shared by body text, status bar and selection buttons; drawStatusBar and the button code
     * change its size, colour, style and letter spacing and set them back before returning.
     */
    private TextPaint textPaint;
    /**
     * Wrapped lines of the page on screen. A null entry is the rule drawn under a chapter heading,
     * and "%%%%%%" entries are paragraph gaps. drawPage reloads the list only when it is empty.
     */
    public List<String> lines;
    /**
     * Width handed to breakText when wrapping; updateLayout also subtracts the display-cutout
     * inset from it.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * loadLines resets it to 0. drawPage then sets it to contentWidth when it is 0 or when
     * contentWidth has grown past it by more than textSize*2+indentCount, and uses it to centre
     * the text block.
     */
    private int cachedWidth; // 缓存当前最小宽高
    /**
     * Wrapped-line count of the last laid-out page. It is smaller than maxLines when a chapter
     * heading ends the page early, and findPreviousPageStart walks back by this many lines.
     */
    private int linesPerPage; // 每页的行数
    /**
     * Number of lines the current loadLines call tries to fill; it drops to the page's actual size
     * when a chapter heading cuts the page short.
     */
    private int pageLineTarget;
    /**
     * Computed as contentHeight / (textSize + lineSpacing) - 1. With contentHeight 1000, textSize
     * 40 and lineSpacing 10 that is 1000 / 50 - 1 = 19. Every setter that changes one of these
     * inputs recomputes it.
     */
    private int maxLines; //每页最多行数
    /**
     * Draws into pageBitmap; setPageBitmap swaps both together so the canvas never targets a
     * bitmap the view no longer shows.
     */
    private Canvas pageCanvas;
    private Bitmap pageBitmap;
    private ImageView pageImageView;
    /**
     * The five button and handle rectangles are rebuilt on each copy-mode draw and hit-tested in
     * onTouchDown; pinyinButtonRect is null unless that button was drawn.
     */
    public RectF copyButtonRect;
    public RectF readButtonRect;
    public RectF pinyinButtonRect;
    public RectF bottomHandleRect;
    public RectF topHandleRect;
    private Paint highlightPaint;
    /**
     * Text covered by the current selection. drawPage rebuilds it on every redraw, and the copy,
     * read and pinyin actions read it.
     */
    public StringBuilder copiedText;
    private Paint borderPaint;
    /**
     * Tap area of the bookmark ribbon at the top right, tested in onTouchDown only when
     * markEnabled is set.
     */
    public RectF markRect;
    private Path markPath;
    private PathEffect dashEffect;
    /**
     * Where and when the last gesture started. Move and up events measure their deltas, the
     * long-press duration and the tap tolerance from these values.
     */
    private float downX, downY;
    /**
     * Timestamp of the last down event; onTouchUp treats a press held longer than 500 ms as a long
     * press.
     */
    private long downTime;
    // 复制选区的起止行列
    private HashMap<String, Integer> copyModePositions;
    //触点
    public int touchTarget = -1;
    /**
     * Width taken by a display cutout in landscape. updateLayout subtracts it from contentWidth,
     * and drawPage shifts the text start right by it.
     */
    private int cutoutInset;

    private String copyLabel;
    private String readLabel;
    private String pinyinLabel;
    //固定提示性文本
    private String pageTitle;
    private String headerText;
    private String footerText;

    /**
     * Chooses which tap-zone layout drawPageFrame paints (0, 1 or 2). It is separate from the type
     * argument that drawPage and loadLines take.
     */
    public int pageType;
    /**
     * Derives content size and line capacity from the base-class metrics, builds the bookmark
     * shape and the paints, and allocates a page-sized bitmap with its canvas. Nothing is drawn
     * until a view is bound and the page is reset.
     */
    public TextPageView(Activity activity, BookInfo book) {
        super(activity, book);
        textPaint=new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        // Vertical space left for text after the title gap, the header and top and bottom padding;
        // for example 1920 - 40 - 60 - 2*30 = 1760.
        contentHeight = pageHeight - titleGap - headerHeight - verticalPadding * 2;
        contentWidth = pageWidth - horizontalPadding * 2;
        maxLines = contentHeight / (textSize + lineSpacing) - 1;
        dashEffect = new DashPathEffect(new float[]{8, 4}, 1);
        // Bookmark ribbon width in pixels; its height is 7/4 of this.
        int markIconSize=DisplayUtil.dpToPx(activity,17f);
        //书签图标
        markPath = new Path();
        // The ribbon outline starts at the top left, runs down to full height, rises to a V notch
        // in the middle at 3/4 of that height, drops back down and returns to the top right. For a
        // 34 px width the height is 34*7/4 = 59 and the notch sits at 59*3/4 = 44.
        markPath.moveTo(pageWidth - 20 - markIconSize, 0);
        markPath.lineTo(pageWidth - 20 - markIconSize, markIconSize * 7 / 4);
        markPath.lineTo(pageWidth - 20 - markIconSize / 2, markIconSize * 7 / 4 * 3 / 4);
        markPath.lineTo(pageWidth - 20, markIconSize * 7 / 4);
        markPath.lineTo(pageWidth - 20, 0);
        markRect = new RectF(pageWidth - 20 - markIconSize, 0, pageWidth - 20, markIconSize * 7 / 4);
        //绘制屏幕边框
        borderPaint=new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStrokeWidth(6);
        highlightPaint=new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setStrokeWidth(textSize / 4);
        highlightPaint.setColor(UiUtil.HIGHLIGHT_COLOR);
        lines=new ArrayList<>();
        // ARGB_4444 keeps an alpha channel, so the cleared areas in drawPage stay transparent.
        pageBitmap=Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_4444);
        pageCanvas=new Canvas(pageBitmap);

        // These strings are read once; they become the labels on the selection buttons and in the
        // first-run guide.
        copyLabel = this.activity.getString(R.string.dk);
        readLabel = this.activity.getString(R.string.dp);
        pinyinLabel = this.activity.getString(2131099810);
        pageTitle = this.activity.getString(R.string.dn);
        headerText = this.activity.getString(R.string.dl);
        footerText = this.activity.getString(R.string.dm);
    }
    /**
     * 设置边距
     * */
    private void updateLayout() {
        pageWidth = DisplayUtil.getScreenWidth(activity);
        pageHeight = DisplayUtil.getScreenHeight(activity);
        int notchHeight = NotchUtil.getNotchHeight(activity);
        // Cleared before each pass so an inset from an earlier orientation is not carried over.
        cutoutInset = 0;
        contentHeight = pageHeight - titleGap - headerHeight - verticalPadding * 2;
        contentWidth = pageWidth - horizontalPadding * 2;
        // 处理刘海屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = activity.getWindow();
            DisplayCutout cutout = window.getDecorView().getRootWindowInsets().getDisplayCutout();
            if (cutout != null && pageWidth > pageHeight) {
                cutoutInset = cutout.getSafeInsetTop() + cutout.getSafeInsetBottom();
            }
        }
        // If the API path found nothing, the value falls back to the helper-reported notch height,
        // but only in landscape.
        if (cutoutInset == 0 && notchHeight > 0 && pageHeight < pageWidth) {
            cutoutInset = notchHeight + NotchUtil.getVivoNotchHeight(activity);
        }
        contentWidth = contentWidth - cutoutInset;
        int markSize = DisplayUtil.dpToPx(activity, 17f);
        // 每页最大行数
        maxLines = contentHeight / (textSize + lineSpacing) - 1;
        // When bookmarks are off, the shape built in the constructor stays in place for the old
        // width.
        if (markEnabled) {
            // 初始化书签
            markPath = new Path();
            markPath.moveTo(pageWidth - 20 - markSize, 0);
            markPath.lineTo(pageWidth - 20 - markSize, markSize * 7 / 4);
            markPath.lineTo(pageWidth - 20 - markSize / 2, markSize * 7 / 4 * 3 / 4);
            markPath.lineTo(pageWidth - 20, markSize * 7 / 4);
            markPath.lineTo(pageWidth - 20, 0);
            markRect = new RectF(pageWidth - 20 - markSize, 0, pageWidth - 20, markSize * 7 / 4);
        }
        // Re-lays out the text for the new width, starting at the first byte of the current page.
        resetPage();
    }
    /**
     * Paints the first-run guide over the page: a tinted tap region chosen by pageType, a
     * rectangle at the centre, and three labels. Every shape is sized from
     * ReadActivity.touchZoneRadius (r). The centre rectangle is 2r wide and 4r tall, centred on
     * the page.
     */
    private void drawPageFrame() {
        float headerX = 0f;
        float headerY = 0f;
        float footerX = 0f;
        float footerY = 0f;
        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        Path path = new Path();
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(ReadActivity.touchZoneRadius / 3);
        textPaint.setColor(Color.BLACK);
        textPaint.setFakeBoldText(true);
        // 计算文本长度
        float textWidth = textPaint.measureText(headerText);

        // Type 0 tints the bottom half of the page except the lower half of the centre rectangle,
        // which is cut out as a notch.
        if (pageType == 0) {
            path.moveTo(0, pageHeight / 2);
            path.lineTo(0, pageHeight);
            path.lineTo(pageWidth, pageHeight);
            path.lineTo(pageWidth, pageHeight / 2);
            path.lineTo(pageWidth / 2 + ReadActivity.touchZoneRadius, pageHeight / 2);
            path.lineTo(pageWidth / 2 + ReadActivity.touchZoneRadius, pageHeight / 2 + ReadActivity.touchZoneRadius * 2);
            path.lineTo(pageWidth / 2 - ReadActivity.touchZoneRadius, pageHeight / 2 + ReadActivity.touchZoneRadius * 2);
            path.lineTo(pageWidth / 2 - ReadActivity.touchZoneRadius, pageHeight / 2);

            headerX = pageWidth / 2 - textWidth / 2;
            // The top label sits in the middle of the band above the centre rectangle. With
            // pageHeight 1920, r 150 and a 50 px font that is (960-300)/2 + 25 = 355, and the
            // bottom label mirrors it at 1920 - 330 + 25 = 1615.
            headerY = (pageHeight / 2 - ReadActivity.touchZoneRadius * 2) / 2 + textPaint.getTextSize() / 2;
            footerX = headerX;
            footerY = pageHeight - ((pageHeight / 2 - ReadActivity.touchZoneRadius * 2) / 2) + textPaint.getTextSize() / 2;

        } else if (pageType == 1) {
            // Type 1 tints the right half of the page except the right half of the centre
            // rectangle.
            path.moveTo(pageWidth / 2, 0);
            path.lineTo(pageWidth, 0);
            path.lineTo(pageWidth, pageHeight);
            path.lineTo(pageWidth / 2, pageHeight);
            path.lineTo(pageWidth / 2, pageHeight / 2 + ReadActivity.touchZoneRadius * 2);
            path.lineTo(pageWidth / 2 + ReadActivity.touchZoneRadius, pageHeight / 2 + ReadActivity.touchZoneRadius * 2);
            path.lineTo(pageWidth / 2 + ReadActivity.touchZoneRadius, pageHeight / 2 - ReadActivity.touchZoneRadius * 2);
            path.lineTo(pageWidth / 2, pageHeight / 2 - ReadActivity.touchZoneRadius * 2);

            // The two labels are centred in the left band and the right band beside the centre
            // rectangle, at mid-height.
            headerX = (pageWidth / 2 - ReadActivity.touchZoneRadius) / 2 - textWidth / 2;
            headerY = pageHeight / 2 + textPaint.getTextSize() / 2;

            footerX = pageWidth / 2 + ReadActivity.touchZoneRadius + ((pageWidth / 2 - ReadActivity.touchZoneRadius) / 2) - textWidth / 2;
            footerY = headerY;

        } else if (pageType == 2) {
            // Type 2 only moves the path without adding segments, so no tinted region is filled.
            path.moveTo(0, 0);
            path.moveTo(0, pageHeight);
            path.moveTo(pageWidth, pageHeight);
            path.moveTo(pageWidth, 0);

            headerX = pageWidth / 2 - textWidth / 2;
            headerY = (pageHeight / 2 - ReadActivity.touchZoneRadius * 2) / 2 + textPaint.getTextSize() / 2;
            footerX = headerX;
            footerY = pageHeight - ((pageHeight / 2 - ReadActivity.touchZoneRadius * 2) / 2) + textPaint.getTextSize() / 2;
        }

        fillPaint.setColor(Color.parseColor("#50B5C5B1"));
        // 闭合图形，形成一个完整的封闭路径
        path.close();
        // 绘制路径
        pageCanvas.drawPath(path, fillPaint);
        // 绘制居中四方形
        fillPaint.setColor(Color.parseColor("#50ffffff"));
        // Centre rectangle, painted after the region so it is drawn on top.
        path = new Path();
        path.moveTo(pageWidth / 2 - ReadActivity.touchZoneRadius, pageHeight / 2 - ReadActivity.touchZoneRadius * 2);
        path.lineTo(pageWidth / 2 - ReadActivity.touchZoneRadius, pageHeight / 2 + ReadActivity.touchZoneRadius * 2);
        path.lineTo(pageWidth / 2 + ReadActivity.touchZoneRadius, pageHeight / 2 + ReadActivity.touchZoneRadius * 2);
        path.lineTo(pageWidth / 2 + ReadActivity.touchZoneRadius, pageHeight / 2 - ReadActivity.touchZoneRadius * 2);
        // 闭合图形，形成一个完整的封闭路径
        path.close();
        // 绘制路径
        pageCanvas.drawPath(path, fillPaint);

        // 绘制文本内容
        if (pageType != 2) {
            pageCanvas.drawText(headerText, headerX, headerY, textPaint);
        }
        pageCanvas.drawText(pageTitle, footerX, footerY, textPaint);
        pageCanvas.drawText(footerText, pageWidth / 2 - (textWidth / 3), pageHeight / 2 + textPaint.getTextSize() / 2, textPaint);
    }
    /**
     * 计算上一页
     * */
    private void findPreviousPageStart() {
        String paragraph = "";
        String paddingSpace = "";
        int pageLineSize = 0;
        boolean isAddTitle = false;
        // A negative start is clamped to the beginning of the file and nothing else is done.
        if (bookInfo.startOffset < 0) {
            bookInfo.startOffset = 0;
            bookInfo.currentOffset = 0;
            return;
        }
        while (pageLineSize < linesPerPage
                && bookInfo.startOffset > 0) {
            // 获取文本的某一段落所占用的字节数
            byte[] linesPara = ChapterSplitter.readPreviousLineBytes(bookInfo.getCharset(),
                    fileBuffer, (int) bookInfo.startOffset);
            try {
                paragraph = new String(linesPara, bookInfo.getCharset());
            } catch (UnsupportedEncodingException e) {
                Log.e(tag, "pageUp->转换编码失败", e);
            }

            // Blank raw lines are stepped over without counting, in the same way the forward pass
            // drops them.
            if (TextUtils2.trimLeadingWhitespace(paragraph).trim().equals("\r\n")
                    || TextUtils2.trimLeadingWhitespace(paragraph).trim().equals("\n")
                    || TextUtils2.trimLeadingWhitespace(paragraph).trim().equals("")) {
                bookInfo.startOffset -= linesPara.length;
                continue;
            }

            // 判断是不是章节开始的
            if (ChapterSplitter.isChapterStart(paragraph.trim(), bookInfo, bookInfo.startOffset)) {
                pageLineSize++;
                if (pageLineSize == linesPerPage & showChapterTitle) {
                    bookInfo.startOffset -= linesPara.length;
                    bookInfo.currentOffset = bookInfo.startOffset;
                    return;
                }

                // After a heading's paragraph is processed the loop stops, so a backward page does
                // not reach into the previous chapter.
                isAddTitle = true;
                if (showChapterTitle)
                    currentChapter = TextUtils2.trimLeadingWhitespace(paragraph);
            } else {
                // The leading whitespace cut off here is kept in paddingSpace so that its bytes
                // can be counted back in later. The text is then re-indented in the same way as in
                // loadLines.
                if (paragraph.length() > 0) {
                    String trimmed = TextUtils2.trimLeadingWhitespace(paragraph);
                    paddingSpace = paragraph.replace(trimmed, "");
                    paragraph = indentString + trimmed;
                    paragraph = ChapterSplitter.insertSpaces(indentCount, paragraph);
                }
            }
            bookInfo.startOffset -= linesPara.length;
            int lineCount = 0;
            Vector<String> lines = new Vector<String>();
            // Wraps the paragraph and counts each produced line against the page. When the limit
            // is reached partway through, lineCount records how many lines had been produced at
            // that point.
            while (paragraph.length() > 0) {
                if (TextUtils.equals(paragraph.replaceAll("\u00A0", "").trim(), "")) {
                    paragraph = "";
                    break;
                }
                //过滤掉所有的半角空格
                while (paragraph.startsWith("\u00A0")) {
                    paragraph = paragraph.replaceFirst("\u00A0", "");
                }
                pageLineSize++;
                int paintSize = textPaint.breakText(paragraph, true, contentWidth, null);
                // The result of breakText is clamped to the string length so that substring cannot
                // run past the end.
                if(paintSize>paragraph.length()){
                    paintSize=paragraph.length();
                }
                String nextText = paragraph.substring(paintSize);
                String lineText = paragraph.substring(0, paintSize);
                while (lineText.endsWith("\u00A0")) { //去掉行尾的半角空格
                    lineText = lineText.substring(0, lineText.length()- 1);
                }
                //过滤掉下行文本所有的半角空格
                int trimCount = 0;
                while (nextText.startsWith("\u00A0")) {
                    nextText = nextText.replaceFirst("\u00A0", "");
                    trimCount++;
                }
                //如果剩下的文本的却符号在第一行上时，该符号才填充到第一行；
                if (nextText.length() > 0  && Pattern.compile("[\\p{P}]").matcher(String.valueOf(nextText.charAt(0))).matches()) {
                    lineText += nextText.charAt(0);
                    // 跳过标点符号所占的字符
                    trimCount++;
                }
                lines.add(lineText);
                paragraph = paragraph.substring(paintSize + trimCount);
                // If the limit falls exactly at the end of the paragraph, the loop breaks with
                // lineCount still 0 and the whole paragraph is on the page.
                if (pageLineSize == linesPerPage) {
                    if (paragraph.length() <= 0) {
                        break;
                    }
                    lineCount = lines.size();
                }
            }

            // The first lines.size() - lineCount wrapped lines are skipped by adding their byte
            // length back to startOffset. For example, if a paragraph wraps to 5 lines and the
            // limit was hit at its 2nd line, the bytes of the first 3 lines are added back.
            if (lineCount != 0) {
                String tempPara = "";
                for (int j = 0; j < lines.size() - lineCount; j++) {
                    tempPara += lines.get(j);
                }
                try {
                    if (!TextUtils.equals(tempPara, "")) {
                        // Indent spaces and indentString that were added for layout are removed,
                        // and the original leading whitespace is added back, so the byte count
                        // covers only text that exists in the file.
                        if (indentCount != 0) {
                            tempPara = tempPara.replace("\u00A0", "");
                        }
                        tempPara = tempPara.replace(indentString, "");
                        bookInfo.startOffset += (paddingSpace + tempPara).getBytes(bookInfo.getCharset()).length;
                    }
                    bookInfo.currentOffset = bookInfo.startOffset;
                    return;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                // Paragraph gaps are counted here because loadLines adds emptyLineCount sentinel
                // lines after each complete paragraph; this does not happen after a heading.
                if (!isAddTitle)
                    pageLineSize += emptyLineCount;
            }
            if (isAddTitle) {
                if (showChapterTitle)
                    bookInfo.currentOffset = bookInfo.startOffset;
                break;
            }
        }
        bookInfo.currentOffset = bookInfo.startOffset;
    }
    /**
     *  判定是否是点击事件
     *
     */
    private boolean isNearDownPoint(MotionEvent event) {
        final int TOUCH_FOR_CLICK = DisplayUtil.dpToPx(activity, 3f);

        return Math.abs(event.getX() - downX) < TOUCH_FOR_CLICK
                && Math.abs(event.getY() - downY) < TOUCH_FOR_CLICK;
    }

    /**
     * 绘制文本内容
     * */
    private void drawPage(int type){
        if (pageCanvas == null || bookInfo == null) {
            return;
        }
        if (lines == null) {
            lines = new ArrayList<String>();
        }
        if (lines.size() == 0) {
            lines = loadLines(type);
        }
        if(cachedWidth == 0 || (contentWidth-cachedWidth)>textSize*2+indentCount){
            cachedWidth=contentWidth;
        }
        int left;
        // With a cutout the text starts after the padding and the inset. Otherwise the block is
        // centred: pageWidth 1080 with cachedWidth 1000 gives a left edge of 40.
        if(cutoutInset != 0){
            left = horizontalPadding+cutoutInset;
        }else{
            left=(pageWidth-cachedWidth)/2+cutoutInset;
        }
        // The CLEAR pass wipes the bitmap to transparent, then SRC is restored for the drawing
        // that follows. The background colour is filled only when there is no background image, so
        // otherwise the cleared pixels stay transparent.
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        pageCanvas.drawPaint(textPaint);
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        if(!hasBackgroundImage){
            pageCanvas.drawColor(backgroundColor);
        }
        boolean blankLine=false;
        textPaint.setTextSize(textSize);
        if (lines.size() > 0){
            int mis=0 % (textSize+lineSpacing);
            if(mis>0&&mis>lineSpacing){
                mis=mis-(lineSpacing+textSize);
            }
            // top moves down one line height before each line is drawn, so each value is a
            // baseline. With header 60, gap 20 and padding 30 the first baseline is 110 + 50 =
            // 160.
            int top=headerHeight+titleGap+verticalPadding+mis;
            for(int i=0;i<lines.size();i++){
                String tmpText=lines.get(i);
                top+=textSize+lineSpacing;
                // A null entry is drawn as a rule at mid-glyph height across the text width.
                // blankLine tells the selection clamp below that this page opens with a chapter
                // heading.
                if(tmpText==null){
                    pageCanvas.drawLine(left, top-textSize/2, left+contentWidth, top-textSize/2, textPaint);
                    blankLine=true;
                }else if(!TextUtils.equals(tmpText,"%%%%%%")){
                    // The first line is the chapter heading when a rule follows it, so it alone is
                    // drawn in bold.
                    if(i==0&&i!=lines.size()-1&&lines.get(i+1)==null){
                        textPaint.setFakeBoldText(true);
                    }
                    pageCanvas.drawText(tmpText, left, top, textPaint);
                    if (textPaint.isFakeBoldText()) {
                        textPaint.setFakeBoldText(false);
                    }
                }
            }
        }
        //是否显示状态栏
        if(!hideStatusBar){
            drawStatusBar(left);
        }
        if(firstTimeGuide){
            drawPageFrame();
        }
        if(this.copyMode){
            if(copiedText==null){
                copiedText=new StringBuilder();
            }else{
                copiedText.setLength(0);
            }
            Path path=new Path();
            // The start line is kept between 1 and the page's line count. If a heading and rule
            // open the page, it is at least 3, so a selection cannot begin on them.
            int startLine=copyModePositions.get("copy_mode_start_line");
            if(startLine>lines.size()){
                startLine=lines.size();
            }else if(startLine<3){
                if(blankLine){
                    startLine=3;
                }else if(startLine<1){
                    startLine=1;
                }
            }
            // Columns are clamped to the length of their line; the end column is at least 1.
            int startColumn=copyModePositions.get("copy_mode_start_column");
            if(startColumn<0){
                startColumn=0;
            }else if(startColumn>lines.get(startLine-1).length()){
                startColumn=lines.get(startLine-1).length();
            }
            int endLine=copyModePositions.get("copy_mode_end_line");
            if(endLine>lines.size()){
                endLine=lines.size();
            }else if(endLine<1){
                endLine=1;
            }
            int endColumn=copyModePositions.get("copy_mode_end_column");
            if(endColumn<1){
                endColumn=1;
            }else if(endColumn>lines.get(endLine-1).length()){
                endColumn=lines.get(endLine-1).length();
            }
            float startX=left+textPaint.measureText(lines.get(startLine-1).substring(0, startColumn));
            float startY=headerHeight+titleGap+verticalPadding+(startLine-1)*(lineSpacing+textSize)+lineSpacing;
            float startLineBottom=startY+textSize;
            float startLineEnd=startLineBottom+lineSpacing;
            //绘制选区拖动开始区域
            pageCanvas.drawCircle(startX, startY-textSize, textSize, highlightPaint);
            // The drag area for the top handle is 4 text sizes wide and runs from 3 text sizes
            // above the circle's centre to 1 below it, so the handle is easy to hit.
            topHandleRect=new RectF(startX-textSize*2, startY-textSize-textSize*3, startX+textSize*2, startY-textSize+textSize);
            path.moveTo(startX, startY);
            float endX=left+textPaint.measureText(lines.get(endLine-1).substring(0, endColumn));
            float endY=headerHeight+titleGap+verticalPadding+(endLine-1)*(lineSpacing+textSize)+lineSpacing;
            float endLineEnd=endY+textSize+lineSpacing;
            // On a single line, the copied substring runs from the smaller column to the larger
            // one, whichever handle is further left.
            if(startLine==endLine){
                path.lineTo(endX, endY);
                path.lineTo(endX, endLineEnd);
                if(!TextUtils.equals(lines.get(endLine-1), "%%%%%%")){
                    if(endColumn>startColumn){
                        copiedText.append(lines.get(endLine-1).substring(startColumn,endColumn));
                    }else{
                        copiedText.append(lines.get(endLine-1).substring(endColumn,startColumn));
                    }
                }
            }else{
                // For several lines the outline covers the rest of the first line to the right
                // margin, the full middle lines and the start of the last line. The copied text is
                // built from the same parts, and sentinel lines are skipped.
                path.lineTo(pageWidth-left, startY);
                path.lineTo(pageWidth-left, endY);
                path.lineTo(endX, endY);
                path.lineTo(endX, endLineEnd);
                path.lineTo(left, endLineEnd);
                path.lineTo(left, startLineEnd);
                if(!TextUtils.equals(lines.get(startLine-1), "%%%%%%")){
                    copiedText.append(lines.get(startLine-1).substring(startColumn));
                }
                for(int i=startLine;i<endLine-1;i++){
                    if(!TextUtils.equals(lines.get(i), "%%%%%%")){
                        copiedText.append(lines.get(i));
                    }
                }
                if(!TextUtils.equals(lines.get(endLine-1), "%%%%%%")){
                    copiedText.append(lines.get(endLine-1).substring(0,endColumn));
                }
            }
            path.lineTo(startX, startLineEnd);
            path.close();
            pageCanvas.drawPath(path, highlightPaint);
            //绘制选区拖动结束拖块
            pageCanvas.drawCircle(endX, endLineEnd+textSize, textSize, highlightPaint);
            // The bottom handle's hit area extends 3 text sizes below the circle's centre and 1
            // above it.
            bottomHandleRect=new RectF(endX-textSize*2, endLineEnd+textSize-textSize, endX+textSize*2, endLineEnd+textSize+textSize*3);
            // The buttons are hidden while a handle is being dragged; updateCopySelection sets
            // copyModeActive back to true on release.
            if(copyModeActive){
                float endHBX=endX+textSize*4;
                float endVBX=endLineEnd+textSize*4;
                //是否为拼音选区
                boolean isPinyinCopy= copiedText.toString().trim().replaceAll("\u00A0", "").length() <= 2;
                //选区是否太靠右
                float buttonsWidth= isPinyinCopy?textSize*8:textSize*4;
                // The row is pushed left to keep it on screen. With textSize 40, pageWidth 1080
                // and endX 1000, endHBX = 1160 is clamped to 920; the copy button then spans
                // 800–920 and the read button 960–1080.
                if(endHBX>pageWidth-buttonsWidth){
                    endHBX=pageWidth-buttonsWidth;
                }
                float startHBX=endHBX-textSize*3;

                //选区靠到底部时按钮上移，否则不超出页面底部
                float endHBY=endVBX;
                // If the selection ends on the page's last line, the buttons move up near the
                // bottom edge; otherwise they are capped at the page bottom. Each button is 2 text
                // sizes tall.
                if(endLine==lines.size()){
                    endHBY=pageHeight-(textSize-lineSpacing)*2;
                }else if(endHBY>pageHeight){
                    endHBY=pageHeight;
                }
                float startHBY=endHBY-textSize*2;
                //绘制拷贝按钮
                copyButtonRect=new RectF(startHBX,	startHBY, endHBX, endHBY);
                textPaint.setColor(textColor);
                pageCanvas.drawRect(copyButtonRect, textPaint);
                // Labels use the RGB inverse of the text colour so they stand out on buttons
                // filled with that colour; for example 0x333333 gives 0xCCCCCC.
                int labelColor=Color.argb(255, 255 - Color.red(this.textColor), 255 - Color.green(this.textColor), 255 - Color.blue(this.textColor));
                textPaint.setColor(labelColor);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    textPaint.setLetterSpacing(0f);
                }
                pageCanvas.drawText(copyLabel, startHBX+textSize*0.5f, endHBY-textSize*0.6f, textPaint);
                //绘制标准朗读按钮
                readButtonRect=new RectF(startHBX+textSize*4, startHBY, endHBX+textSize*4, endHBY);
                if(!hideReadButton){
                    textPaint.setColor(textColor);
                    pageCanvas.drawRect(readButtonRect, textPaint);
                    textPaint.setColor(labelColor);
                    pageCanvas.drawText(readLabel, startHBX+textSize*4+textSize*0.5f, endHBY-textSize*0.6f, textPaint);
                }
                // This is reset on every draw so onTouchDown cannot hit a pinyin button from an
                // earlier, shorter selection.
                pinyinButtonRect=null;
                //如果是拼音选区，则展示拼音按钮
                if (isPinyinCopy) {
                    pinyinButtonRect=new RectF(startHBX+textSize*8, startHBY, endHBX+textSize*8, endHBY);
                    textPaint.setColor(textColor);
                    pageCanvas.drawRect(pinyinButtonRect, textPaint);
                    textPaint.setColor(labelColor);
                    pageCanvas.drawText(pinyinLabel, startHBX+textSize*8+textSize*0.5f, endHBY-textSize*0.6f, textPaint);
                }
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    textPaint.setLetterSpacing(letterSpacing);
                }
                textPaint.setColor(textColor);
            }
        }
    }

    /**
     * 绘制状态栏
     * */
    private void drawStatusBar(int start) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textPaint.setLetterSpacing(0f);
        }
        // A baseline that centres text vertically in the header, computed from the font metrics at
        // the body text size.
        int top = (int) ((headerHeight - textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top) / 2);
        if (this.showTitle) {
            // The header text is half the body size, but no more than 80% of the header height.
            float tmpTextSize = this.textSize / 2.0f;
            if (tmpTextSize > headerHeight * 0.8f){
                tmpTextSize = headerHeight * 0.8f;
            }
            textPaint.setTextSize(tmpTextSize);
            pageCanvas.drawText(bookInfo.getBookName(), start, top, textPaint);
            // A bookmark marks this page if its stored offset lies in [startOffset,
            // currentOffset). When the offset field does not parse, leading non-digit characters
            // are stripped and it is parsed again; for example "p1234" gives 1234.
            if (this.markEnabled) {
                markIndex = -1;
                if (bookmarks != null) {
                    for (int i = 0; i < bookmarks.size(); i++) {
                        String[] markLine = bookmarks.get(i);
                        long offset;
                        try {
                            offset = Long.parseLong(markLine[1]);
                        } catch (NumberFormatException e) {
                            String markOffset = markLine[1];
                            while (!TextUtils.isEmpty(markOffset)) {
                                char ch = markOffset.charAt(0);
                                if (Character.isDigit(ch)) {
                                    break;
                                }
                                markOffset = markOffset.substring(1);
                            }
                            offset = Long.parseLong(markOffset);
                        }
                        if (offset >= bookInfo.startOffset
                                && offset < bookInfo.currentOffset) {
                            markIndex = i;
                            break;
                        }
                    }
                }

                // An unmarked page shows a dashed outline of the ribbon and a marked page a filled
                // one; the stroke settings are undone right after drawing.
                if (markIndex == -1) {
                    textPaint.setPathEffect(dashEffect);
                    textPaint.setStyle(Paint.Style.STROKE);
                }
                pageCanvas.drawPath(markPath, textPaint);
                if (markIndex == -1) {
                    textPaint.setPathEffect(null);
                    textPaint.setStyle(Paint.Style.FILL);
                }
            } else {
                // The chapter name is right-aligned and drawn only if it fits without running into
                // the book name on the left.
                if (currentChapter != null ) {
                    if (pageWidth - start - textPaint.measureText(currentChapter) > textPaint.measureText(bookInfo.getBookName()) + start) {
                        pageCanvas.drawText(currentChapter, pageWidth - start - textPaint.measureText(currentChapter), top, textPaint);
                    }
                }
            }
        }
        top = top / 2;
        double percent = getReadProgress();
        // The percentage is rounded to two decimals, so 37.5 is shown as "37.50 %".
        BigDecimal roundedPercent = new BigDecimal(percent).setScale(2, BigDecimal.ROUND_HALF_DOWN);
        textPaint.setTextSize(this.textSize / 1.5f);
        pageCanvas.drawText(roundedPercent.toString() + " %", start, pageHeight - top, textPaint);

        // The battery box is one text size wide, flush with the right text margin, with a small
        // nub on its right side. The clock is drawn just left of it and the level is centred
        // inside it at half size.
        float left = pageWidth - start - textSize;
        float right = left + textSize;
        float bottom = pageHeight - top;
        float battery = bottom - (textSize / 2);
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String currentTime = dateFormat.format(System.currentTimeMillis());
        pageCanvas.drawText(currentTime, left - textPaint.measureText(currentTime) - textSize / 2, pageHeight - top, textPaint);
        textPaint.setTextSize(this.textSize / 2.0f);
        float power = textPaint.measureText("" + batteryLevel);
        float powerLeft = left + ((right - left - power) / 2);
        pageCanvas.drawText("" + batteryLevel, powerLeft, bottom - (bottom - battery) / 5.5f, textPaint);

        // The book name is centred between the end of the percentage and the start of the clock.
        // It loses one character at a time, with "..." added, until its left edge no longer
        // overlaps the percentage.
        if (!showTitle) {
            String bookName = bookInfo.getBookName();
            float percentEndX = start + textPaint.measureText(roundedPercent.toString() + " %");

            float x = percentEndX + (left - textPaint.measureText(currentTime) - textSize / 2 - percentEndX) / 2 - textPaint.measureText(bookName) / 2;
            boolean isChange = false;
            while (x < percentEndX) {
                isChange = true;
                bookName = bookName.substring(0, bookName.length() - 1);
                x = percentEndX + (left - textPaint.measureText(currentTime) - textSize / 2 - percentEndX) / 2 - textPaint.measureText(bookName + "...") / 2;
            }

            if (isChange) bookName += "...";
            pageCanvas.drawText(bookName, x, bottom - (bottom - battery) / 5.5f, textPaint);
        }

        textPaint.setStyle(Paint.Style.STROKE);
        pageCanvas.drawRect(left, battery, right, bottom, textPaint);
        pageCanvas.drawRect(right, battery + (bottom - battery) / 2 - textSize / 8, right + textSize / 8, battery + (bottom - battery) / 2 + textSize / 8, textPaint);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(this.textSize);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textPaint.setLetterSpacing(letterSpacing);
        }
    }

    /**
     * 计算当前页的文本行
     * */
    private List<String> loadLines(int pageType){
        List<String> lines = new ArrayList<String>();
        cachedWidth = 0;
        // Type 2 means paging backwards. findPreviousPageStart first moves startOffset back by about
        // one page, then the forward pass below refills from currentOffset.
        if (pageType == 2) {
            // On the first backward move there is no earlier page size yet, so a full page is
            // assumed.
            if (linesPerPage == 0){
                linesPerPage = maxLines;
            }
            //计算上一页
            if (pageLineTarget == linesPerPage) {
                pageLineTarget = maxLines;
                linesPerPage = maxLines;
            } else {
                pageLineTarget = linesPerPage;
                currentChapter = previousChapter;
                showChapterTitle = false;
            }
            findPreviousPageStart();
            if (linesPerPage != maxLines){
                linesPerPage = maxLines;
            }
        } else {
            // 获取当前页文本的开始字节
            bookInfo.startOffset = bookInfo.currentOffset;
            pageLineTarget = maxLines;
        }
        showChapterTitle = false;
        String preText="";
        // Reading stops when the page has pageLineTarget lines, at the end of the file, or when
        // the splitter returns no bytes.
        while(lines.size()<pageLineTarget&&bookInfo.currentOffset<bookInfo.getFileSize()){
            byte [] lineText=ChapterSplitter.readLineBytes(bookInfo.getCharset(),bookInfo.getFileSize(),fileBuffer,bookInfo.currentOffset);
            if(lineText==null){
                break;
            }
            try {
                preText = new String(lineText, bookInfo.getCharset());
                long maxScanBytes = ChapterSplitter.maxScanBytes;
                while (true) {
                    // A result of 1 means the read landed mid-character, so the offset steps
                    // forward one byte and the line is re-read; any other non-zero result shrinks
                    // ChapterSplitter.maxScanBytes by one and re-reads. The loop only ends once
                    // the decoded text reports 0, and the limit is then restored.
                    int check = TextUtils2.checkBrokenChar(preText);
                    if (check == 0) {
                        break;
                    } else if (check == 1) {
                        bookInfo.currentOffset += 1;
                    } else {
                        ChapterSplitter.maxScanBytes -= 1;
                    }
                    lineText=ChapterSplitter.readLineBytes(bookInfo.getCharset(),bookInfo.getFileSize(),fileBuffer,bookInfo.currentOffset);
                    preText = new String(lineText, bookInfo.getCharset());
                }
                ChapterSplitter.maxScanBytes = maxScanBytes;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // currentOffset moves past the raw line here; leftover text that does not fit is
            // subtracted again further down.
            bookInfo.currentOffset += lineText.length;
            if(TextUtils2.trimLeadingWhitespace(preText).trim().equals("\r\n")
                    ||TextUtils2.trimLeadingWhitespace(preText).trim().equals("\n")){
                continue;
            }
            if(TextUtils2.trimLeadingWhitespace(preText).trim().equals("")){
                continue;
            }
            boolean chapterEnd=false;
            // When a heading follows lines already on the page, the page stops there. Its size is
            // recorded for the next backward step, and currentOffset moves back by the heading's
            // bytes so the next page opens with it.
            if(ChapterSplitter.isChapterStart(preText.trim(),bookInfo,bookInfo.currentOffset)){
                if(lines.size()>0){
                    linesPerPage=lines.size();
                    pageLineTarget=linesPerPage;
                    if(preText.length()!=0){
                        try {
                            if(indentCount!=0){
                                preText=preText.replaceAll("\u00A0", "");
                            }
                            bookInfo.currentOffset-=preText.getBytes(bookInfo.getCharset()).length;
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    return lines;
                }else{
                    chapterEnd=true;
                    previousChapter = currentChapter;
                    currentChapter = TextUtils2.trimLeadingWhitespace(preText);
                }
            }else if(lines.size()==0&&bookInfo.startOffset!=0&&fileBuffer.get((int) (bookInfo.startOffset-1))=='\n'){  //每行段首空格
                chapterEnd = false;
                preText = TextUtils2.trimLeadingWhitespace(preText);
                preText = indentString + preText;
            }else {
                if(lines.size()!=0){
                    if(preText.length()>0){
                        preText = TextUtils2.trimLeadingWhitespace(preText);
                        preText = indentString + preText;
                        chapterEnd = false;
                    }
                }
            }
            // Indent spaces are inserted before wrapping, so breakText measures them too.
            preText = ChapterSplitter.insertSpaces(indentCount, preText);
            while(preText.length()>0){
                if (TextUtils.equals(preText.replaceAll("\u00A0", "").trim(), "")) {
                    preText = "";
                    break;
                }
                //过滤掉所有的半角空格
                while (preText.startsWith("\u00A0")) {
                    preText = preText.replaceFirst("\u00A0", "");
                }
                int paintSize = textPaint.breakText(preText, true, contentWidth, null);
                if (paintSize > preText.length()) {
                    paintSize = preText.length();
                }
                String nextText = preText.substring(paintSize);
                String wrappedLine = preText.substring(0, paintSize);
                while (wrappedLine.endsWith("\u00A0")) { //去掉行尾的半角空格
                    wrappedLine = wrappedLine.substring(0, wrappedLine.length() - 1);
                }
                //过滤掉下行文本所有的半角空格
                int trimCount = 0;
                while (nextText.startsWith("\u00A0")) {
                    nextText = nextText.replaceFirst("\u00A0", "");
                    trimCount++;
                }

                //如果剩下的文本的却符号在第一行上时，该符号才填充到第一行；
                if (nextText.length() > 0  && Pattern.compile("[\\p{P}]").matcher(String.valueOf(nextText.charAt(0))).matches()) {
                    wrappedLine += nextText.charAt(0);
                    // 跳过标点符号所占的字符
                    trimCount++;
                }
                lines.add(wrappedLine);
                preText = preText.substring(paintSize + trimCount);

                // When the page fills up mid-paragraph, the loop stops and the unplaced text stays
                // in preText.
                if(lines.size()>=pageLineTarget){
                    break;
                }
            }
            if(chapterEnd){
                lines.add(null);
                showChapterTitle=true;

            }
            // The unplaced text is returned by moving currentOffset back by its byte length, so
            // the next forward page starts with it.
            if(preText.length()!=0){
                try {
                    if(indentCount!= 0 && letterSpacing ==0){
                        preText=preText.replaceAll("\u00A0", "");
                        bookInfo.currentOffset-=2;
                    }
                    bookInfo.currentOffset-=preText.getBytes(bookInfo.getCharset()).length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }else{
                // Only a paragraph that fit completely gets the gap lines after it.
                if(!chapterEnd){
                    for(int i=0;i<emptyLineCount;i++){
                        // The "%%%%%%" sentinel fills the blank lines between paragraphs. drawPage
                        // skips drawing it, copy and getPageText skip it, and getPageKey strips it.
                        lines.add("%%%%%%");
                    }
                }
            }
        }
        // A page that was not stopped by a heading records its size for the next backward step.
        if(!showChapterTitle) {
            linesPerPage= pageLineTarget;
        }
        return lines;
    }
    @Override
    public String getPageContent(){
        return getPageText();
    }

    @Override
    public void setLetterSpacing(float letterSpacing){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            textPaint.setLetterSpacing(letterSpacing);
            this.indentCount=0;
            this.letterSpacing=letterSpacing;
        }else{
            super.setLetterSpacing(letterSpacing);
        }
    }

    /**
     * 开始拷贝处理
     * */
    public void startCopyAt(float x, float y) {
        copyModeActive=true;
        if(x<horizontalPadding||x>pageWidth-horizontalPadding||y<(headerHeight+lineSpacing+textSize)||y>(pageHeight-titleGap-lineSpacing-textSize)){
            return;
        }
        if(copyModePositions==null){
            copyModePositions=new HashMap<String, Integer>();
        }
        // 与行顶部的距离除以行高
        int lineNum=(int) ((y - headerHeight) / (textSize + lineSpacing));
        // Column estimate from character width. With indentCount 0, textSize 40, padding 40 and x
        // 240 it is 200/40 = 5. When letter spacing is set, the width is scaled by
        // (1+letterSpacing) instead.
        int column=((int)((x-horizontalPadding)/(textSize+indentCount*textSize/4)))*(indentCount+1)-indentCount;
        if(letterSpacing!=0){
            column = (int) ((x - horizontalPadding) / ((1+letterSpacing)*textSize) - letterSpacing);
        }
        if(showChapterTitle&&lineNum==1){
            return;
        }
        if(lineNum>lines.size()){
            lineNum=lines.size();
        }else if(lineNum<1){
            lineNum=1;
        }
        String line = lines.get(lineNum - 1);
        if(TextUtils.isEmpty(line)){
            return ;
        }
        if (line == null  || line.length() < column) {
            return ;
        }
        // At the end of a line, or near the right margin, indentCount+1 columns are selected;
        // otherwise twice that many. With indentCount 0 and column 5 the end is 7.
        int columnEnd;
        if (line.length() == column) {
            columnEnd = indentCount + 1 + column;
        } else if (horizontalPadding + (textSize + indentCount * textSize / 4) * column > pageWidth - horizontalPadding - textSize) {
            columnEnd = indentCount + 1 + column;
        } else {
            columnEnd = (indentCount + 1) * 2 + column;
        }
        this.copyMode=true;
        copyModePositions.put("copy_mode_start_line", lineNum);
        copyModePositions.put("copy_mode_start_column", column);
        copyModePositions.put("copy_mode_end_line", lineNum);
        copyModePositions.put("copy_mode_end_column", columnEnd);
        // Lines are already loaded, so drawPage reuses them and only paints the selection.
        drawPage(1);
        pageImageView.invalidate();
    }

    /**
     * 更新拷贝选区
     * */
    public void updateCopySelection(float x, float y, boolean isEnding) {
        // 填充临时坐标
        if(copyModePositions.get("copy_mode_start_line_temp")==null){
            copyModePositions.put("copy_mode_start_line_temp", copyModePositions.get("copy_mode_start_line"));
            copyModePositions.put("copy_mode_start_column_temp", copyModePositions.get("copy_mode_start_column"));
            copyModePositions.put("copy_mode_end_line_temp", copyModePositions.get("copy_mode_end_line"));
            copyModePositions.put("copy_mode_end_column_temp", copyModePositions.get("copy_mode_end_column"));
        }
        // 与行顶部的距离除以行高
        int lineChange=(int) (y / (textSize + lineSpacing));
        // The column step uses the character width including indent and letter spacing, then
        // scales the count by (indentCount+1+letterSpacing).
        int colChange=(int) (x / (textSize + indentCount * textSize / 4 + letterSpacing * textSize));
        colChange=(int) (colChange*(indentCount+1+letterSpacing));
        if(touchTarget ==0){
            copyModePositions.put("copy_mode_start_line", copyModePositions.get("copy_mode_start_line_temp")+lineChange);
            copyModePositions.put("copy_mode_start_column", copyModePositions.get("copy_mode_start_column_temp")+colChange);
        }else if(touchTarget ==1){
            copyModePositions.put("copy_mode_end_line", copyModePositions.get("copy_mode_end_line_temp")+lineChange);
            copyModePositions.put("copy_mode_end_column", copyModePositions.get("copy_mode_end_column_temp")+colChange);
        }
        // Only lines are kept ordered: the handle being dragged cannot pass the other one
        // vertically. Columns are ordered later in drawPage.
        if(copyModePositions.get("copy_mode_start_line")>copyModePositions.get("copy_mode_end_line")){
            if(touchTarget ==0){
                copyModePositions.put("copy_mode_start_line", copyModePositions.get("copy_mode_end_line"));
            }else if(touchTarget ==1){
                copyModePositions.put("copy_mode_end_line", copyModePositions.get("copy_mode_start_line"));
            }
        }
        // 手指抬起的话，清空临时坐标并终止拖动行为
        if(isEnding){
            copyModePositions.remove("copy_mode_start_line_temp");
            copyModePositions.remove("copy_mode_start_column_temp");
            copyModePositions.remove("copy_mode_end_line_temp");
            copyModePositions.remove("copy_mode_end_column_temp");
            touchTarget =-1;
            copyModeActive=true;
        }else{
            if(copyModeActive){
                copyModeActive=false;
            }
        }
        drawPage(1);
        pageImageView.invalidate();
    }
    @Override
    public void setHorizontalMargin(int margin) {
        super.setHorizontalMargin(margin);
        contentWidth = pageWidth - horizontalPadding * 2;
        maxLines = contentHeight / (textSize + lineSpacing) - 1;
    }
    @Override
    public void seekTo(long position) {
        bookInfo.startOffset = position;
        resetPage();
    }
    /**
     * The new bitmap is shown and drawn into from now on; pageImageView must already be bound.
     */
    public void setPageBitmap(Bitmap bitmap) {
        pageBitmap = bitmap;
        pageImageView.setImageBitmap(pageBitmap);
        pageCanvas = new Canvas(pageBitmap);
    }
    /**
     * Strokes a 6 px grey border around the given canvas size.
     */
    public void drawBackground(Canvas canvas,int width,int height){
        canvas.drawRect(0, 0, width, height, borderPaint);
    }
    @Override
    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        if(lines!=null)
            drawPage(1);
    }
    @Override
    public void bindPageView(View pageView) {
        pageImageView = (ImageView) pageView;
        pageImageView.setImageBitmap(pageBitmap);
    }

    @Override
    public boolean onTouchDown(MotionEvent e) {
        if(firstTimeGuide){
            return true;
        }
        downX = e.getX();
        downY = e.getY();
        downTime = System.currentTimeMillis();
        if(copyMode){
            if(copyButtonRect.contains(downX, downY)){
                //点击在复制按钮区域
                Logger.logDebug(tag, "in copy button area");
                touchTarget =3;
            }else if(readButtonRect.contains(downX, downY)){
                //点击在标准朗读按钮
                Logger.logDebug(tag, "in read button area");
                touchTarget =4;
            }else if (pinyinButtonRect != null && pinyinButtonRect.contains(downX, downY)) {
                //点击在拼音按钮
                Logger.logDebug(tag, "in pinyin button area");
                touchTarget =5;
            }else if(bottomHandleRect.contains(downX, downY)){
                //选区角落拖动
                Logger.logDebug(tag, "in bottom copy drag area");
                touchTarget =1;
            }else if(topHandleRect.contains(downX, downY)){
                Logger.logDebug(tag, "in top copy drag area");
                touchTarget =0;
            }
        }else if(markEnabled && markRect.contains(downX, downY)){
            //点击在书签区域
            Logger.logDebug(tag, "in MARK area");
            touchTarget =6;
        }else{
            return false;
        }
        return true;
    }
    @Override
    public void reloadLines(){
        lines = loadLines(1);
    }
    @Override
    public void setVerticalMargin(int margin){
        // The base class changes the padding; the height and line capacity derived from it are
        // recomputed here.
        super.setVerticalMargin(margin);
        contentHeight=pageHeight-titleGap-headerHeight-verticalPadding*2;
        maxLines = contentHeight / (textSize + lineSpacing) - 1;
    }

    @Override
    public boolean onTouchMove(MotionEvent e) {
        if(this.firstTimeGuide){
            return true;
        }
        if(this.copyMode){
            float x = e.getX();
            float y = e.getY();
            if(this.touchTarget ==0||this.touchTarget ==1){
                updateCopySelection(x-downX, y-downY, false);
            }
        }else if(this.touchTarget !=6){
            return false;
        }
        return true;
    }
    @Override
    public String getPageText() {
        String text = null;

        if(lines!=null&&lines.size()!=0){
            StringBuilder sb=new StringBuilder();
            for(int i=0;i<lines.size();i++){
                if(TextUtils.isEmpty(lines.get(i))||TextUtils.equals(lines.get(i),"%%%%%%")){
                    continue;
                }
                sb.append(lines.get(i));
            }
            text = sb.toString();
        }
        return text;
    }
    @Override
    public void setLineSpacing(int lineSpacing) {
        super.setLineSpacing(lineSpacing);
        maxLines = contentHeight / (textSize + this.lineSpacing) - 1;
    }

    @Override
    public boolean onTouchUp(MotionEvent e) {
        float x=e.getX();
        float y=e.getY();
        if(firstTimeGuide){
            final boolean isNight=DayNightUtil.isNightMode(activity);
            // Confirming the second dialog stores false under "if_first_time_read" in
            // "reader_settings", so the guide is not shown again.
            final SharedPreferences prefs = activity.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
            AlertDialog.Builder alert=new AlertDialog.Builder(activity,isNight?android.R.style.Theme_Holo_Dialog_NoActionBar:android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
                    .setMessage(R.string.bl)
                    .setPositiveButton(R.string.bx, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new AlertDialog.Builder(activity,isNight?android.R.style.Theme_Holo_Dialog_NoActionBar:android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
                            .setMessage(R.string.ad)
                            .setPositiveButton(R.string.bx, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    prefs.edit().putBoolean("if_first_time_read", false).apply();
                                    firstTimeGuide = false;
                                    invalidatePage();
                                }
                            }).show();
                }
            });
            alert.show();
        }else if(copyMode){
            if(touchTarget ==0||touchTarget ==1){
                updateCopySelection(x-downX, y-downY, true);
            }else if(touchTarget ==3){
                // No-break spaces added for layout are removed before the text goes to the
                // clipboard.
                String text=copiedText.toString().replace("\u00A0", "");
                TextUtils2.copyToClipboard(text, activity);
                Logger.logDebug(tag,text);
                Toast.makeText(activity, R.string.aq, Toast.LENGTH_LONG).show();
                copyMode=false;
                invalidatePage();
            }else if(touchTarget ==4){
                final String text=copiedText.toString().replace("\u00A0", "");
                if(ttsReady){
                    if(tts==null){
                        // The engine is created on first use and speaks from onInit once it is
                        // ready. If the Chinese locale is unavailable, it switches to English and
                        // clears ttsReady, so later taps show a toast instead.
                        tts=new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
                            public void onInit(int status) {
                                if (status == TextToSpeech.SUCCESS) {
                                    int result = tts.setLanguage(Locale.CHINA);
                                    if(result == TextToSpeech.LANG_MISSING_DATA ||
                                            result == TextToSpeech.LANG_NOT_SUPPORTED){
                                        Logger.logError("lanageTag", "not use");
                                        ttsReady = false;
                                        tts.setLanguage(Locale.ENGLISH);
                                    }
                                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                                }
                            }
                        });
                    }else{
                        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }else{
                    Toast.makeText(activity, R.string.ci, Toast.LENGTH_LONG).show();
                }
            }else if(touchTarget ==5){
                String pinyin=null;
                // The result, which stays null when the output format is rejected, is handed to the
                // listener as is.
                try {
                    pinyin= PinyinHelper.toHanYuPinyinString(copiedText.toString().replace("\u00A0", ""), new HanyuPinyinOutputFormat(), " ", true);
                } catch (BadHanyuPinyinOutputFormatCombination ex) {
                }
                if (listener != null) {
                    listener.onText(pinyin);
                }
            }else{
                // A tap away from the buttons and handles leaves copy mode.
                copyMode=false;
                invalidatePage();
            }
            // 终止任何触摸位置的拖动行为
            touchTarget =-1;
        }else if(touchTarget ==6){
            // 终止触摸位置的拖动行为
            touchTarget =-1;
            String key=null;
            // A key is built only when the page has no bookmark; markIndex tells the listener
            // which bookmark to remove otherwise. The list is saved after the listener returns.
            if(markIndex==-1){
                key = getPageKey();
            }
            if(this.listener != null){
                this.listener.onSegment(markIndex, key);
            }
            // 保存书签列表
            BookRepository.saveBookMarkList(activity,bookInfo.getFilePath(), this.bookmarks);

            invalidatePage();
        }else{
            // A press held longer than 500 ms that stayed within the click tolerance counts as a
            // long press and starts a selection.
            if (System.currentTimeMillis() - downTime > 500L && isNearDownPoint(e)){
                Logger.logDebug(tag, "long touched");
                startCopyAt(x, y);
            }else {
                return false;
            }
        }
        return true;
    }

    @Override
    public void resetPage() {
        if(bookInfo!=null){
            bookInfo.currentOffset=bookInfo.startOffset;
            if(this.lines!=null){
                this.lines.clear();
            }
            drawPage(1);
            pageImageView.invalidate();
        }
    }
    @Override
    public void setTextSize(int textSize) {
        // The paint gets the size the base class stored, and the line capacity is recomputed from
        // it.
        super.setTextSize(textSize);
        textPaint.setTextSize(this.textSize);
        maxLines = contentHeight / (this.textSize + lineSpacing) - 1;
    }

    @Override
    public void invalidatePage() {
        if(bookInfo==null||pageImageView==null){
            return;
        }
        drawPage(1);
        if(pageImageView!=null){
            pageImageView.invalidate();
        }
    }
    @Override
    public void setTextColor(int textColor) {
        this.textColor=textColor;
        textPaint.setColor(this.textColor);
    }

    @Override
    public void onResumeReading() {
        resetPage();
    }
    /**
     * Builds a bookmark key from the first text line plus "%%%%%%" and startOffset. When a heading
     * is shown, index 2 is used, past the heading and its rule. For example, "Hello" at offset
     * 1024 gives "Hello%%%%%%1024".
     */
    public String getPageKey(){
        String line="";
        if(showChapterTitle && lines.size() > 2){
            line = lines.get(2);
        }else{
            line = lines.get(0);
        }
        int start = 2;
        // Empty or null entries are skipped forward until a text line is found or the list runs
        // out.
        while(TextUtils.isEmpty(line)){
            start++;
            if(lines.size() <= start)
                break;
            line = lines.get(start);
        }

        if(line == null)
            line = "";
        line = line.replace("\u00A0", "");
        line = line.replaceAll("%%%%%%", "");
        line += "%%%%%%";
        line += bookInfo.startOffset;

        return line;
    }
    @Override
    public double getReadProgress() {
        if(bookInfo==null||bookInfo.getFileSize()==0){
            return 0;
        }
        return (double)bookInfo.currentOffset/bookInfo.getFileSize()*100;
    }
    @Override
    public void onLayoutChanged() {
        updateLayout();
    }

    @Override
    public void toggleNightMode() {
        super.toggleNightMode();
        invalidatePage();
    }

    /**
     * currentOffset sits at the end of the page on screen, so laying out forward again shows the
     * following page.
     */
    public void refreshPage() {
        lines.clear();
        drawPage(1);
    }

    /**
     * Clearing the lines makes drawPage call loadLines with type 2, which walks back one page
     * first.
     */
    public void goToPreviousPage() {
        lines.clear();
        drawPage(2);
    }
    public Bitmap getPageBitmap() {
        return pageBitmap;
    }
}

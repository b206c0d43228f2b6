/*
 * Builds a reader settings popup from one inflated layout and fills one shared row, itemContainer,
 * with one of three lists: background swatches and images, text color swatches, or font entries.
 * Each load method clears the row first, so only the list loaded last is shown. When a click
 * listener was passed in, every new entry gets it, and entries that stand for a file carry that
 * file's path as their view tag. Saved user backgrounds and text colors are read back from the
 * "reader_settings" preferences and placed ahead of the built-in colors. The constructor loads the
 * background list itself, so the popup opens on that list.
 */
package com.example.txtreader.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.example.txtreader.R;

import java.io.File;
import java.util.Arrays;

/**
 * The tabs, buttons, containers and seek bar are public final fields, so the code that creates the
 * popup can reach them directly after construction.
 */
public class ReaderSettingsPopup extends android.widget.PopupWindow {
    public final android.widget.TextView fontTab;
    public final android.widget.TextView textColorTab;
    public final android.widget.TextView backgroundTab;
    public final android.widget.LinearLayout itemContainer;
    public final android.widget.LinearLayout colorContainer;
    public final android.widget.TextView lineSpacingButton;
    public final android.widget.TextView fontSizeButton;
    public final android.widget.TextView alignButton;
    public final android.widget.TextView indentButton;
    public final android.widget.SeekBar seekBar;
    public final android.widget.TextView brightnessButton;
    public final android.widget.TextView pageModeButton;
    public final android.widget.TextView fontButton;
    public final android.widget.TextView boldButton;
    /**
     * Both arrays hold color strings from resources that are passed to Color.parseColor each time
     * a list is built; a string parseColor rejects throws out of that load method.
     */
    private final String[] backgroundColors;
    private final String[] textColors;
    private final android.content.Context context;
    /**
     * Stays null when the constructor got no click listener; every method that adds an item checks
     * it, so items are then added with no click handling.
     */
    private android.view.View.OnClickListener clickListener;
    private android.content.SharedPreferences preferences;

    public ReaderSettingsPopup(android.content.Context context,
                               android.view.View.OnClickListener onClickListener,
                               android.view.View.OnLongClickListener onLongClickListener,
                               android.widget.SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        super();
        // Inflated with a null parent, so the width and height set on the popup below decide its
        // size.
        android.view.View contentView = ((android.view.LayoutInflater) context
                .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.a6, null);
        this.context = context;
        this.preferences = this.context.getSharedPreferences("reader_settings", android.content.Context.MODE_PRIVATE);
        seekBar = (android.widget.SeekBar) contentView.findViewById(R.id.dw);
        // Progress reported to the seek listener therefore runs from 0 to 100.
        seekBar.setMax(100);
        backgroundTab = (android.widget.TextView) contentView.findViewById(R.id.ds);
        textColorTab = (android.widget.TextView) contentView.findViewById(R.id.dr);
        lineSpacingButton = (android.widget.TextView) contentView.findViewById(R.id.dv);
        lineSpacingButton.setTag(Integer.valueOf(4));
        fontSizeButton = (android.widget.TextView) contentView.findViewById(R.id.dx);
        pageModeButton = (android.widget.TextView) contentView.findViewById(R.id.e7);
        brightnessButton = (android.widget.TextView) contentView.findViewById(R.id.dq);
        fontButton = (android.widget.TextView) contentView.findViewById(R.id.du);
        boldButton = (android.widget.TextView) contentView.findViewById(R.id.e4);
        colorContainer = (android.widget.LinearLayout) contentView.findViewById(R.id.dy);
        alignButton = (android.widget.TextView) contentView.findViewById(R.id.e5);
        indentButton = (android.widget.TextView) contentView.findViewById(R.id.e6);
        itemContainer = (android.widget.LinearLayout) contentView.findViewById(R.id.e9);
        itemContainer.setTag(Integer.valueOf(7));
        backgroundColors = context.getResources().getStringArray(R.array.a);
        textColors = context.getResources().getStringArray(R.array.e);
        fontTab = (android.widget.TextView) contentView.findViewById(R.id.e_);
        if (onSeekBarChangeListener != null) {
            seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        }
        if (onClickListener != null) {
            // Stored before loadBackgroundColors runs further down, so the first swatches built
            // already get the listener.
            clickListener = onClickListener;
            backgroundTab.setOnClickListener(onClickListener);
            textColorTab.setOnClickListener(onClickListener);
            lineSpacingButton.setOnClickListener(onClickListener);
            fontSizeButton.setOnClickListener(onClickListener);
            alignButton.setOnClickListener(onClickListener);
            indentButton.setOnClickListener(onClickListener);
            pageModeButton.setOnClickListener(onClickListener);
            brightnessButton.setOnClickListener(onClickListener);
            fontButton.setOnClickListener(onClickListener);
            boldButton.setOnClickListener(onClickListener);
            contentView.findViewById(R.id.dt).setOnClickListener(onClickListener);
            // The loop starts at index 1, so the first child of colorContainer gets no click
            // listener.
            for (int child = 1; child < colorContainer.getChildCount(); child++) {
                colorContainer.getChildAt(child).setOnClickListener(onClickListener);
            }
            fontTab.findViewById(R.id.e_).setOnClickListener(onClickListener);
        }
        if (onLongClickListener != null) {
            contentView.findViewById(R.id.cz).setOnLongClickListener(
                    onLongClickListener);
            contentView.findViewById(R.id.dt).setOnLongClickListener(
                    onLongClickListener);
        }
        // Fills itemContainer with the background list and tags fontTab for it before the view is
        // attached.
        loadBackgroundColors();
        setContentView(contentView);
        setWidth(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable, with a non-null background and outside touches enabled, the window
        // takes key input and closes on a tap outside it; the background is black at alpha 0xb0,
        // about 69% opaque.
        setFocusable(true);
        setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xb0000000));
        setOutsideTouchable(true);
    }


    /**
     * This overload and the one below append at the end of itemContainer.
     */
    private void addColorView(int color) {
        addColorView(color, null);
    }

    private boolean addBackgroundImage(String filePath) {
        return addBackgroundImage(filePath, null);
    }

    /**
     * Reads the string saved under spKey and adds one item per entry to itemContainer, so saved
     * items sit ahead of whatever the caller appends next. For "read_text_color_user_again" each
     * entry must be a decimal int: "-16777216a~a-1" gives two swatches, and an entry that parseInt
     * rejects is skipped. For any other key each entry is treated as an image path, and a path
     * that fails to load adds nothing.
     */
    private void restoreSavedItems(String spKey) {
        String savedItems = preferences.getString(spKey, null);
        if (!TextUtils.isEmpty(savedItems)) {
            // saved entries are joined with "a~a"
            String[] items = savedItems.split("a~a");
            for (String item : Arrays.asList(items)) {
                if (TextUtils.equals(spKey, "read_text_color_user_again")) {
                    int color;
                    try {
                        color = Integer.parseInt(item);
                        addColorView(color);
                    } catch (Exception e) {
                        continue;
                    }
                } else {
                    addBackgroundImage(item);
                }
            }
        } else if (TextUtils.equals(spKey, "read_bg_user_again")) {
            // With nothing saved under the background key, a single photo path kept under
            // "read_background_photo" is tried instead; once it loads it is written back under
            // spKey, so later calls take the first branch.
            String bgImage = preferences.getString("read_background_photo", "");
            if (!TextUtils.isEmpty(bgImage) && new File(bgImage).exists()) {
                if (addBackgroundImage(bgImage)) {
                    preferences.edit().putString(spKey, bgImage).apply();
                }
            }
        }
    }

    /**
     * Rebuilds the row as the background list: saved user images first, then one 28dp square
     * swatch with 5dp side margins for each backgroundColors entry. fontTab is shown again because
     * loadFonts hides it. Its tag is set to R.id.l, while loadTextColors sets R.id.m and loadFonts
     * leaves the tag unchanged, so the tag records which color list was loaded last.
     */
    public void loadBackgroundColors() {
        fontTab.setVisibility(android.view.View.VISIBLE);
        itemContainer.removeAllViews();
        itemContainer.setGravity(android.view.Gravity.CENTER);
        restoreSavedItems("read_bg_user_again");
        android.widget.TextView imageView;
        android.widget.LinearLayout.LayoutParams params;
        for (String color : backgroundColors) {
            imageView = new ClickTextView(
                    context);
            imageView.setBackgroundColor(Color.parseColor(color));
            params = new android.widget.LinearLayout.LayoutParams(
                    com.example.txtreader.util.DisplayUtil.dpToPx(context, 28),
                    com.example.txtreader.util.DisplayUtil.dpToPx(context, 28));
            params.rightMargin = com.example.txtreader.util.DisplayUtil.dpToPx(context, 5);
            params.leftMargin = com.example.txtreader.util.DisplayUtil.dpToPx(context, 5);
            if (clickListener != null) {
                imageView.setOnClickListener(clickListener);
            }
            itemContainer.addView(imageView, params);
        }
        fontTab.setTag(R.id.l);
    }

    /**
     * Adds one 28dp swatch filled with an ARGB color. It uses 8dp side margins, wider than the 5dp
     * of background swatches. A null index appends it; otherwise it is inserted at that position
     * and later children shift right, so index 0 puts it first.
     */
    public void addColorView(int color, Integer index) {
        android.widget.TextView imageView = new ClickTextView(context);
        imageView.setBackgroundColor(color);
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                com.example.txtreader.util.DisplayUtil.dpToPx(context, 28),
                com.example.txtreader.util.DisplayUtil.dpToPx(context, 28));
        params.rightMargin = com.example.txtreader.util.DisplayUtil.dpToPx(context, 8);
        params.leftMargin = com.example.txtreader.util.DisplayUtil.dpToPx(context, 8);
        if (clickListener != null) {
            imageView.setOnClickListener(clickListener);
        }
        if (index == null) {
            itemContainer.addView(imageView, params);
        } else {
            itemContainer.addView(imageView, index, params);
        }
    }

    /**
     * Decodes the file with Drawable.createFromPath and adds a swatch only when that yields a
     * drawable, returning true then and false otherwise. A missing or undecodable file therefore
     * adds nothing. The path is kept as the view tag, so image swatches carry their path while
     * color swatches have no tag.
     */
    public boolean addBackgroundImage(String imagePath, Integer index) {
        boolean hasImage = false;
        android.graphics.drawable.Drawable drawable = android.graphics.drawable.Drawable.createFromPath(imagePath);
        if (drawable != null) {
            android.widget.TextView imageView = new ClickTextView(context);
            imageView.setBackgroundDrawable(drawable);
            imageView.setTag(imagePath);
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                    com.example.txtreader.util.DisplayUtil.dpToPx(context, 28),
                    com.example.txtreader.util.DisplayUtil.dpToPx(context, 28));
            params.rightMargin = com.example.txtreader.util.DisplayUtil.dpToPx(context, 5);
            params.leftMargin = com.example.txtreader.util.DisplayUtil.dpToPx(context, 5);
            if (clickListener != null) {
                imageView.setOnClickListener(clickListener);
            }
            if (index != null) {
                itemContainer.addView(imageView, index.intValue(), params);
            } else {
                itemContainer.addView(imageView, params);
            }
            hasImage = true;
        }
        return hasImage;
    }

    /**
     * Works like loadBackgroundColors: saved user colors come first, then each built-in textColors
     * entry goes through addColorView, and fontTab is tagged R.id.m.
     */
    public void loadTextColors() {
        fontTab.setVisibility(android.view.View.VISIBLE);
        itemContainer.removeAllViews();
        itemContainer.setGravity(android.view.Gravity.CENTER);
        restoreSavedItems("read_text_color_user_again");
        for (String textColor : textColors) {
            addColorView(Color.parseColor(textColor));
        }
        fontTab.setTag(R.id.m);
    }

    /**
     * Lists the fonts directory under external storage. It fills the row with an untagged default
     * entry, then one entry per .ttf file, each showing the same string in that file's typeface
     * and tagged with the file's path. When the directory is empty or unreadable, a single message
     * entry naming the directory is shown instead. fontTab is hidden while this list is shown.
     */
    public void loadFonts() {
        fontTab.setVisibility(android.view.View.GONE);
        itemContainer.removeAllViews();
        itemContainer.setGravity(android.view.Gravity.START);
        File dir = new File(com.example.txtreader.util.UiUtil.getExternalStoragePath() + "/txtReader/fonts");
        // If the directory neither exists nor can be created, or the path is a plain file, the row
        // is left empty.
        if (dir.exists() || dir.mkdirs()) {
            if (dir.isDirectory()) {
                File[] fonts = dir.listFiles();
                // listFiles returns null on an I/O error; a directory that cannot be read is
                // treated as empty.
                if (fonts != null && fonts.length > 0) {
                    // Fewer than 7 files are centered and 7 or more start at the start edge; the
                    // count includes non-.ttf files, so 8 files with only 2 .ttf among them still
                    // start at the edge.
                    if (fonts.length < 7) {
                        itemContainer.setGravity(android.view.Gravity.CENTER);
                    }
                    android.widget.TextView textView = new ClickTextView(context);
                    textView.setTextColor(Color.WHITE);
                    textView.setText(R.string.dx);
                    textView.setGravity(android.view.Gravity.CENTER);
                    android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            com.example.txtreader.util.DisplayUtil.dpToPx(context, 28));
                    params.rightMargin = com.example.txtreader.util.DisplayUtil.dpToPx(context, 8);
                    params.leftMargin = com.example.txtreader.util.DisplayUtil.dpToPx(context, 8);
                    if (clickListener != null) {
                        textView.setOnClickListener(clickListener);
                    }
                    // The same params object is reused for every font entry below, so all get
                    // WRAP_CONTENT width, 28dp height and 8dp side margins.
                    itemContainer.addView(textView, params);
                    for (File font : fonts) {
                        String fontPath = font.getAbsolutePath();
                        // The extension check ignores case, so "A.TTF" passes, while other files,
                        // including .otf, are skipped.
                        if (fontPath.toLowerCase().endsWith(".ttf")) {
                            try {
                                textView = new ClickTextView(context);
                                textView.setTextColor(Color.WHITE);
                                // createFromFile throws for a file it cannot read as a font; the
                                // catch then drops only that entry.
                                textView.setTypeface(android.graphics.Typeface.createFromFile(font));
                                textView.setGravity(android.view.Gravity.CENTER);
                                textView.setText(R.string.dx);
                                textView.setTag(font.getAbsolutePath());
                                if (clickListener != null) {
                                    textView.setOnClickListener(clickListener);
                                }
                                itemContainer.addView(textView, params);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } else {
                    itemContainer.setGravity(android.view.Gravity.CENTER);
                    android.widget.TextView textView = new ClickTextView(context);
                    textView.setTextColor(Color.WHITE);
                    // The message resource is formatted with the directory path and rendered as
                    // HTML.
                    textView.setText(android.text.Html
                            .fromHtml(String
                                    .format(context.getResources()
                                                    .getString(R.string.cp),
                                            "/txtReader/fonts")));
                    File file = new File("/txtReader/fonts");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = com.example.txtreader.util.DisplayUtil.dpToPx(context, 8);
                    params.leftMargin = com.example.txtreader.util.DisplayUtil.dpToPx(context, 8);
                    if (clickListener != null) {
                        textView.setOnClickListener(clickListener);
                    }
                    itemContainer.addView(textView, params);
                }
            }
        }
    }

}

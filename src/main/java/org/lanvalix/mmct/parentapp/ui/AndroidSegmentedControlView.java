package org.lanvalix.mmct.parentapp.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pccw.hktedu.parentapp.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class provides a RadioGroup view that mimics the iOS segmented control and adds
 * some extra properties as well.
 */
public class AndroidSegmentedControlView extends RadioGroup{
    private int secondaryColor;
    private int primaryColor = Color.parseColor("#0099CC"); // Default holo blue;
    private int primaryTextColor = -1;
    private int secondaryTextColor = Color.parseColor("#0099CC");
    private int defaultSelection = -1;
    private String identifier = "";
    private boolean stretch = false;
    private int mSdk;
    private boolean equalWidth = false;
    private ArrayList<RadioButton> options;
    private Context mCtx;
    private ColorStateList textColorStateList;
    private OnSelectionChangedListener mListener;
    /**
     * Maps each label to its value in insertion order; because labels are keys, a repeated label
     * keeps its first position and takes the later value.
     */
    private LinkedHashMap<String, String> itemMap = new LinkedHashMap<String, String>();
    private RadioGroup.OnCheckedChangeListener selectionChangedlistener = new RadioGroup.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(mListener != null){
                // The button's label is looked up to report its value, not the label itself.
                mListener.newSelection(identifier, itemMap.get(((RadioButton)group.findViewById(checkedId)).getText().toString()));
            }
        }
    };

    private void init(Context context){
        mCtx = context;
        mSdk = android.os.Build.VERSION.SDK_INT;
        setPadding(10, 10, 10, 10);
    }

    public AndroidSegmentedControlView(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
        init(context);

        // Indices below are positions in R.styleable.MultipleSelectionButton; the array must be
        // recycled in the finally block.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.MultipleSelectionButton,
                0, 0
        );

        //Initialize attributes as best possible
        try{
            primaryColor = a.getColor(4, primaryColor);
            primaryTextColor = a.getColor(5, primaryTextColor);
            secondaryColor = a.getColor(7, secondaryColor);
            // When absent, the unchecked text colour falls back to primaryColor, so it matches the
            // border.
            secondaryTextColor = a.getColor(8, primaryColor);

            // Unchecked text uses secondaryTextColor and checked text uses primaryTextColor.
            textColorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}},
                    new int[]{secondaryTextColor, primaryTextColor}
            );

            defaultSelection = a.getInt(0, defaultSelection);
            equalWidth = a.getBoolean(1, equalWidth);
            stretch = a.getBoolean(6, stretch);
            identifier = a.getString(2);

            CharSequence[] options = a.getTextArray(3);
            CharSequence[] value = a.getTextArray(9);

            // In the layout preview four placeholder labels replace the attribute; a values array
            // of a different length still throws.
            if(isInEditMode()){
                options = new CharSequence[]{"A", "B", "C", "D"};
            }

            if((options !=null && value !=null) && options.length != value.length){
                throw new Exception("Item labels and value arrays must be the same size");
            }

            if(options != null) {
                // Without values, each label also serves as its own value.
                if(value != null){
                    for (int i = 0; i < options.length; i++) {
                        itemMap.put(options[i].toString(), value[i].toString());
                    }
                }else{
                    for (CharSequence o : options) {
                        itemMap.put(o.toString(), o.toString());
                    }
                }
            }
        }finally {
            a.recycle(); //Allow TypedArray to be re-used
        }

        //Create appropriate sub radio items and return the layout
        update();
    }

    public AndroidSegmentedControlView(Context context) {
        super(context, null);
        init(context);
        // Builds the text colour list from the defaults, as the layout constructor does, then the
        // buttons.
        setColors(primaryColor, primaryTextColor, secondaryColor, secondaryTextColor);
    }

    /**
     * Updates the layout with items defined at runtime
     */
    private void update() {
        // Rebuilds every button from itemMap, so the checked state is lost and only
        // defaultSelection is restored. The group's checked id outlives its buttons, so it is
        // cleared first, without telling a listener, or the default check below would be skipped.
        setOnCheckedChangeListener(null);
        clearCheck();
        removeAllViews();

        // One dp in pixels; every stroke, overlap and minimum width below is a multiple of it. At
        // density 2.0 it is 2px, giving a 20px minimum width.
        int _20dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        setOrientation(RadioGroup.HORIZONTAL);

        options = new ArrayList<RadioButton>();

        float max_width = 0;
        float rbtn_width;
        int index = 0;
        for (Map.Entry<String, String> entry : itemMap.entrySet()) {
            final RadioButton rdbtn = new RadioButton(mCtx);
            rdbtn.setTextColor(textColorStateList);

            LayoutParams params = new RadioGroup.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

            if(stretch){
                params.weight = 1;
            }

            if(index > 0){
                // Shifts each button after the first left by one stroke width, so neighbouring
                // borders overlap instead of doubling.
                params.setMargins(-_20dp, 0, 0, 0);
            }

            rdbtn.setLayoutParams(params);

            //Make sure the RadioButton doesn't get displayed
            rdbtn.setButtonDrawable(new StateListDrawable());

            // First item in the radio group
            if(index == 0){
                //Unchecked state
                GradientDrawable default_option = (GradientDrawable) mCtx.getResources().getDrawable(R.drawable.left_option).mutate();
                // mutate() gives this button its own drawable state, so recolouring does not
                // change other users of the same resource.
                default_option.setStroke(_20dp, primaryColor);
                default_option.setColor(secondaryColor);

                //Checked state
                GradientDrawable selected_option = (GradientDrawable) mCtx.getResources().getDrawable(R.drawable.left_option_selected).mutate();
                selected_option.setColor(primaryColor);
                selected_option.setStroke(_20dp, primaryColor);

                //Create and add the states to a StateListDrawable
                StateListDrawable states = new StateListDrawable();
                states.addState(new int[]{-android.R.attr.state_checked}, default_option);
                states.addState(new int[]{android.R.attr.state_checked}, selected_option);

                // setBackground exists only from API 16, so older releases use the deprecated
                // setter.
                if(mSdk < 16){
                    rdbtn.setBackgroundDrawable(states);
                }else{
                    rdbtn.setBackground(states);
                }
            }
            // Last item in the radio group
            else if (index == (itemMap.size() - 1)){

                //Unchecked state
                GradientDrawable default_option = (GradientDrawable) mCtx.getResources().getDrawable(R.drawable.right_option).mutate();
                default_option.setStroke(_20dp, primaryColor);
                default_option.setColor(secondaryColor);

                //Checked state
                GradientDrawable selected_option = (GradientDrawable) mCtx.getResources().getDrawable(R.drawable.right_option_selected).mutate();
                selected_option.setColor(primaryColor);
                selected_option.setStroke(_20dp, primaryColor);

                //Create and add the states to a StateListDrawable
                StateListDrawable states = new StateListDrawable();
                states.addState(new int[]{-android.R.attr.state_checked}, default_option);
                states.addState(new int[]{android.R.attr.state_checked}, selected_option);

                if(mSdk < 16){
                    rdbtn.setBackgroundDrawable(states);
                }else{
                    rdbtn.setBackground(states);
                }
            }
            // Middle item in the radio group
            else {
                //Unchecked state
                GradientDrawable default_option = (GradientDrawable) mCtx.getResources().getDrawable(R.drawable.middle_option).mutate();
                default_option.setStroke(_20dp, primaryColor);
                default_option.setDither(true);
                default_option.setColor(secondaryColor);

                //Checked state
                GradientDrawable selected_option = (GradientDrawable) mCtx.getResources().getDrawable(R.drawable.middle_option_selected).mutate();
                selected_option.setColor(primaryColor);
                selected_option.setStroke(_20dp, primaryColor);

                //Create and add the states to a StateListDrawable
                StateListDrawable states = new StateListDrawable();
                states.addState(new int[]{-android.R.attr.state_checked}, default_option);
                states.addState(new int[]{android.R.attr.state_checked}, selected_option);

                if(mSdk < 16){
                    rdbtn.setBackgroundDrawable(states);
                }else{
                    rdbtn.setBackground(states);
                }

            }

            rdbtn.setLayoutParams(params);
            rdbtn.setMinWidth(_20dp * 10);
            rdbtn.setGravity(Gravity.CENTER);
            rdbtn.setText(entry.getKey());
            // Ids are the positions 0..n-1, so a checked id, a child index and defaultSelection
            // all refer to the same button.
            rdbtn.setId(index);

            // Only label text is measured; the widest label drives the equal-width sizing below.
            rbtn_width = rdbtn.getPaint().measureText(entry.getKey());
            max_width = Math.max(rbtn_width, max_width);
            options.add(rdbtn);

            index++;
        }

        for (RadioButton radioButton : options) {
            if (equalWidth) {
                // Every button gets 20dp plus the widest label. At density 2.0 with a widest label
                // of 100px, each is 140px wide.
                radioButton.setWidth((int) (_20dp * 20 + max_width));
            }
            addView(radioButton);
        }

        // This is set before the default check below, so a registered listener is notified of the
        // default selection too.
        setOnCheckedChangeListener(selectionChangedlistener);

        // -1 means no default; any other value is used as a child index, and an index past the
        // last button selects nothing.
        if (defaultSelection > -1 && defaultSelection < getChildCount()) {
            check(((RadioButton) getChildAt(defaultSelection)).getId());
        }
    }

    /* Get's the selected item's identifier and value
     *
     * @return The identifier and selected faux-item
     */
    public String[] getCheckedWithIdentifier(){
        // The value is null while no button is checked.
        return new String[]{identifier, getCheckedRadioButtonId() == -1 ? null
                : itemMap.get(((RadioButton) findViewById(getCheckedRadioButtonId())).getText().toString())};
    }

    /**
     * Gets selected item
     *
     * @return the item that is currently selected
     */
    public String getChecked(){
        return getCheckedRadioButtonId() == -1 ? null : itemMap.get(((RadioButton) findViewById(getCheckedRadioButtonId())).getText().toString());
    }

    /**
     * Sets the items for this control
     *
     * @param items String array with items to display
     * @param values String's array with values for items to display
     */
        public void setItems(String[] items, String[] values) throws Exception {
        // Old items are cleared before validation, so a length mismatch leaves the control with
        // its previous buttons but an empty map.
        itemMap.clear();
        if((items != null && values !=null) && items.length != values.length){
            throw new Exception("Item labels and value arrays must be the same size");
        }
        if(items != null) {
            if(values != null){
                for (int i = 0; i < items.length; i++) {
                    itemMap.put(items[i].toString(), values[i].toString());
                }
            }else{
                for (CharSequence item : items) {
                    itemMap.put(item.toString(), item.toString());
                }
            }
        }
        update();
    }

    /**
     * Sets the items for this control
     *
     * @param items String array with items to display
     * @param values String's array with values for items to display
     * @param default_selection Integer indicating the index of the option selected
     * @throws Exception Thrown if the default selection is greater than the items size
     */
    public void setItems(String[] items, String[] values, int default_selection) throws Exception {
        // Only the upper bound is checked; -1 or less leaves the control with nothing selected.
        if(default_selection > (items.length - 1)){
            throw new Exception("Default selection cannot be greater than the number of items");
        }
        defaultSelection = default_selection;
        setItems(items, values);
    }

    /**
     * Let you define default selection on runtime
     *
     * @param defaultSelectionIndex integer with default selection index
     */
    public void setDefaultSelection(int defaultSelectionIndex) throws Exception {
        if(defaultSelectionIndex > (itemMap.size() - 1)){
            throw new Exception("Default selection cannot be greater than the number of items");
        }
        defaultSelection = defaultSelectionIndex;
        update();
    }

    /**
     * Allows to change color on runtime
     *
     * @param _primaryColor the hex color for option when given focus and border
     * @param _primaryTextColor the hex color for text when given focus
     */
    public void setColors(int _primaryColor, int _primaryTextColor){
        primaryColor = _primaryColor;
        primaryTextColor = _primaryTextColor;
        // With two colours the unchecked state is the inverse of the checked one: text colour
        // becomes the background and the primary colour becomes the text.
        secondaryColor = _primaryTextColor;
        secondaryTextColor = _primaryColor;
        textColorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}},
                new int[]{secondaryTextColor, primaryTextColor}
        );
        update();
    }

    /**
     * Allows to change color on runtime
     *
     * @param _primaryColor the hex color for option when given focus and border
     * @param _primaryTextColor the hex color for text when given focus
     * @param _secondaryColor the has color for the option when focus is taken
     * @param _secondaryTextColor the hex color for text when focus is taken
     *
     */
    public void setColors(int _primaryColor, int _primaryTextColor, int _secondaryColor, int _secondaryTextColor){
        primaryColor = _primaryColor;
        primaryTextColor = _primaryTextColor;
        secondaryColor = _secondaryColor;
        secondaryTextColor = _secondaryTextColor;
        textColorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}},
                new int[]{secondaryTextColor, primaryTextColor}
        );
        update();
    }

    /**
     * Allows to change the selected option by given it's corresponding value
     *
     * @param value The value of the faux option to select
     */
    public void setByValue(String value){
        String label = "";

        // containsValue is case-sensitive, but matching inside is case-insensitive; the last
        // matching label in insertion order wins.
        if(itemMap.containsValue(value)) {
            for (String key : itemMap.keySet()){
                if(itemMap.get(key).equalsIgnoreCase(value)){
                    label = key;
                }
            }
        }

        // When no value matches exactly, label stays empty and is compared against each button's
        // text as is.
        for (RadioButton option : options) {
            if (option.getText().toString().equalsIgnoreCase(label)){
                check(option.getId());
            }
        }
    }

    /**
     * A callback that will be invoked when the button is either selected
     * or another item is selecte.
     *
     * @param listener The callback that will run
     */
    public void setOnSelectionChangedListener(OnSelectionChangedListener listener){
        this.mListener = listener;
    }

    /* Set the identifier for this segmented control
     *
     * @param identifier A string value
     */
    public void setIdentifier(String identifier){
        this.identifier = identifier;
    }

    /**
     * Forces the control to set all item's widths to the biggest (default: false)
     *
     * @param equalWidth Boolean value for setting given property
     */
    public void setEqualWidth(boolean equalWidth){
        this.equalWidth = equalWidth;
        update();
    }

    /* Defines if the buttons will stretch to fill all available space (default: false)
    *
    * @param stretch
    */
    public void setStretch(boolean stretch){
        this.stretch = stretch;
        update();
    }

    /**
	* A callback interface that will be invoked when the 
	* button is either selected or another item is
	* selected.
	*/
	public interface OnSelectionChangedListener
	{
		/* Called upon selecting a new checkbox
		*
		* @param identifier The identifier of the segmented object that invoked this callback
		* @param status The value of the selected item.
		*/
		public void newSelection(String identier, String status);
	}
}

/*
 * Compound button that inflates its own layout and reads custom XML attributes in the constructor.
 * It then styles its children in onFinishInflate from those stored fields, so the constructor must
 * run first. The tag attribute points to a string resource, for example "news". That value then
 * selects both the background drawable and the label string, each named by adding "_home" (here
 * "news_home"). The inner button receives the id, the tag string and the menu value. The host
 * context must be a CelebrityActivity.
 */
package com.apps.bsideme.celebrity.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.apps.bsideme.celebrity.activity.CelebrityActivity;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;

public class MainScreenButton extends RelativeLayout{
    private String BTN_TEXT = "btn_text";
    private String BTN_TEXT_COLOR = "btn_textColor";
    private String BTN_TEXT_SIZE = "btn_textSize";
    private String BTN_ID = "btn_id";
    private String BTN_TAG = "btn_tag";
    private String BACKGROUND = "background";
    private String MENU = "menu_id";

    CustomFontTextView customText;
    CustomSquareButton customButton;
    private CelebrityActivity context;
    private Integer btnId;
    private Integer btnText;
    private Integer btnTextColor = Color.WHITE;
    private Integer btnTag;
    private String btnTextSize = "20dp";
    private Integer btnMenuId;
    private Integer background;


    public MainScreenButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast throws ClassCastException if this view is inflated under any other context.
        this.context = (CelebrityActivity) context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is resolved by name and attached with root true, so its views become children
        // of this RelativeLayout and findViewById can reach them later.
        inflater.inflate(ModuleResourceBugFix.getResourceId(this.context, "main_screen_button", "layout"), this, true);

        //Get custom attributes
        int count = attrs.getAttributeCount();
        String attrName;
        // Attribute names match without regard to case; if a name appears twice, the later value
        // overwrites the earlier one.
        for(int i=0;i<count;i++) {
            attrName = attrs.getAttributeName(i);
            if (attrName.equalsIgnoreCase(BTN_ID)) {
                // This yields 0 when the attribute is not a resource reference.
                btnId = attrs.getAttributeResourceValue(i,0);
            }
            else if (attrName.equalsIgnoreCase(BTN_TEXT)) {
                btnText = attrs.getAttributeResourceValue(i,0);
            }
            else if (attrName.equalsIgnoreCase(BTN_TEXT_SIZE)) {
                btnTextSize = attrs.getAttributeValue(i);
            }
            else if (attrName.equalsIgnoreCase(BTN_TEXT_COLOR)) {
                // The color is read as a literal int, and white is kept when it can't be parsed.
                btnTextColor = attrs.getAttributeIntValue(i,Color.WHITE);
            }
            else if (attrName.equalsIgnoreCase(BTN_TAG)) {
                btnTag = attrs.getAttributeResourceValue(i,0);
            }
            else if (attrName.equalsIgnoreCase(MENU)) {
                // The menu value is read as a plain integer rather than a resource reference, with
                // a default of 0.
                btnMenuId = attrs.getAttributeIntValue(i,0);
            }
            // This is a separate if, not part of the else-if chain, so every attribute is also
            // tested against this name.
            if (attrName.equalsIgnoreCase(BACKGROUND)) {
                background = attrs.getAttributeResourceValue(i,0);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // btn_tag is required. A null btnTag fails on unboxing, and 0 has no string resource.
        String tagName = context.getString(btnTag);

        // This replaces any background the layout set with the "<tag>_home" drawable.
        this.setBackgroundResource(ModuleResourceBugFix.getResourceId(context,tagName+"_home","drawable"));
        this.customText = (CustomFontTextView) findViewById(ModuleResourceBugFix.getResourceId(context, "btn_text", "id"));
        if(customText!=null) {
            customText.setText(context.getString(ModuleResourceBugFix.getResourceId(context, tagName + "_home", "string")));
            customText.setTextColor(btnTextColor);
        }
        this.customButton = (CustomSquareButton) findViewById(ModuleResourceBugFix.getResourceId(context, "btn_id", "id"));
        if(customButton!=null) {
            // Unboxing needs btn_id to have been given. After this call the child no longer
            // carries the layout's "btn_id" id.
            customButton.setId(btnId);
            customButton.setTag(tagName);
            customButton.setMenu(btnMenuId);
        }
    }

    //SETTERS AND GETTERS
    public Integer getBtnId() {
        return btnId;
    }

    /**
     * The setters only change fields. Views already styled in onFinishInflate are not updated.
     */
    public void setBtnId(Integer btnId) {
        this.btnId = btnId;
    }

    public Integer getBtnText() {
        return btnText;
    }

    public void setBtnText(Integer btnText) {
        this.btnText = btnText;
    }

    public Integer getBtnColor() {
        return btnTextColor;
    }

    public void setBtnColor(Integer btnColor) {
        this.btnTextColor = btnColor;
    }

    public String getBtnTextSize() {
        return btnTextSize;
    }

    public void setBtnTextSize(String btnTextSize) {
        this.btnTextSize = btnTextSize;
    }

    public Integer getBtnTag() {
        return btnTag;
    }

    public void setBtnTag(Integer btnTag) {
        this.btnTag = btnTag;
    }

    public Integer getBtnMenuId() {
        return btnMenuId;
    }

    public void setBtnMenuId(Integer btnMenuId) {
        this.btnMenuId = btnMenuId;
    }
}

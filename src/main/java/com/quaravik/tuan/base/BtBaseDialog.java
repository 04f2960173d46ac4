/*
 * Dialog that always uses dialog_baselayout as its content: init inflates it, keeps references to
 * the title text and the two buttons, and sizes the inner layout to 80% of screen width. Every
 * constructor calls init, so the getters are usable at once. The setters only replace the stored
 * references; the inflated views already shown stay in place.
 */
package com.quaravik.tuan.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.util.ScreenSizeUtil;

public class BtBaseDialog extends Dialog {
    private TextView title_text;
    private Button leftBtn, rightBtn;
    private View view;
    private LinearLayout layout;
    private Context mContext;

    public BtBaseDialog(Context context) {
        super(context);
        init(context);
    }

    public BtBaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    protected BtBaseDialog(Context context, boolean cancelable,
                           DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_baselayout, null);
        title_text = (TextView) view.findViewById(R.id.dialog_title_textView);
        leftBtn = (Button) view.findViewById(R.id.dialog_left_btn);
        rightBtn = (Button) view.findViewById(R.id.dialog_right_btn);
        layout = (LinearLayout) view.findViewById(R.id.dialog_viewlayout);
        // The cast requires dialog_viewlayout's parent in that layout to be a LinearLayout.
        LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) layout.getLayoutParams(); //取控件layout当前的布局参数
        // Multiplying before dividing keeps precision: 1079 px gives 1079*8/10 = 863, whereas
        // 1079/10*8 would give 856.
        linearParams.width = ScreenSizeUtil.getScreenWidth(context) * 8 / 10;
        layout.setLayoutParams(linearParams);
        this.setContentView(view);
        // A transparent window background means only the inflated layout's own drawing shows, not
        // the default dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public TextView getTitle_text() {
        return title_text;
    }

    public void setTitle_text(TextView title_text) {
        this.title_text = title_text;
    }

    public Button getRightBtn() {
        return rightBtn;
    }

    public void setRightBtn(Button rightBtn) {
        this.rightBtn = rightBtn;
    }

    public Button getLeftBtn() {
        return leftBtn;
    }

    public void setLeftBtn(Button leftBtn) {
        this.leftBtn = leftBtn;
    }
}

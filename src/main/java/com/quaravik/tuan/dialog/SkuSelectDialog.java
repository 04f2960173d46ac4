/*
 * Bottom sheet that turns one value per option row into a single sellable item and adds it to the
 * cart. showWithSpu builds one radio row per sku_info entry and records each row's chosen value
 * index in chosen. Every value click updates chosen and calls refresh. refresh asks meetingKey to
 * intersect the chosen values' key lists, shows that key's name, alias and image, and rebuilds the
 * item buttons with the first item preselected. Choosing an item resets the count to 1, the minus
 * and plus buttons keep it between 1 and the item's stock, and confirm sends item and count
 * through ShoppingManager.
 */
package com.quaravik.tuan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.bean.newV.GoodsSpuBean;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.ShoppingManager;
import com.quaravik.tuan.util.ToastUtil;

import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Choice of an SPU's options. The key lists of the values chosen for every sku_info key meet in
 * one key K, which names the name, alias, image and the sellable items; one item is chosen from
 * those, with a count from 1 to its stock, and confirm puts it in the cart.
 */
public class SkuSelectDialog extends Dialog {
    private ImageView imageView;
    private TextView nameText, aliasText, standardText, priceText, stockText, countText;
    private LinearLayout skuLayout;
    private RadioGroup itemGroup;
    private Button confirmBtn;
    private GoodsSpuBean spu;
    /**
     * Holds, for each sku_info row, the index of the chosen value in that row, or -1 while the row
     * has none. meetingKey gives null while any entry is -1.
     */
    private int[] chosen;
    /**
     * The item that price, stock, count and confirm refer to. It is null when no key is met or the
     * key has no items, and that keeps confirm disabled.
     */
    private GoodsSpuBean.Item item;
    private int count;

    public SkuSelectDialog(Context context) {
        super(context, R.style.loadingDialog);
        setContentView(R.layout.dialog_sku_select);
        imageView = (ImageView) findViewById(R.id.iv_image);
        nameText = (TextView) findViewById(R.id.tv_name);
        aliasText = (TextView) findViewById(R.id.tv_alias);
        standardText = (TextView) findViewById(R.id.tv_standard);
        priceText = (TextView) findViewById(R.id.tv_price);
        stockText = (TextView) findViewById(R.id.tv_stock);
        countText = (TextView) findViewById(R.id.tv_count);
        skuLayout = (LinearLayout) findViewById(R.id.ll_sku);
        itemGroup = (RadioGroup) findViewById(R.id.rg_items);
        confirmBtn = (Button) findViewById(R.id.btn_confirm);
        findViewById(R.id.btn_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count never goes below 1.
                if (count > 1) {
                    setCount(count - 1);
                }
            }
        });
        findViewById(R.id.btn_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus does nothing without an item and stops at stock. For example, stock 3 lets
                // the count go 1, 2, 3 and no further.
                if (item != null && count < item.getStock()) {
                    setCount(count + 1);
                }
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToCart();
            }
        });
        // Window settings come after setContentView: the sheet is anchored to the bottom edge, at
        // full width and content height.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void showWithSpu(GoodsSpuBean spu) {
        this.spu = spu;
        standardText.setText(spu.getStandard());
        // The default item's key is shown first, so name, alias and image are filled even if no
        // value holds the default id. refresh overwrites them only once a key is met.
        showKey(String.valueOf(spu.getDefault_item_id()));
        skuLayout.removeAllViews();
        List<GoodsSpuBean.SkuInfo> skuInfos = spu.getSku_info();
        // chosen is sized anew for each SPU, so a dialog reused for another SPU starts from
        // scratch.
        chosen = new int[skuInfos.size()];
        for (int g = 0; g < skuInfos.size(); g++) {
            GoodsSpuBean.SkuInfo sku = skuInfos.get(g);
            chosen[g] = -1;
            TextView keyText = new TextView(getContext());
            keyText.setText(sku.getKey());
            skuLayout.addView(keyText);
            RadioGroup valueGroup = new RadioGroup(getContext());
            valueGroup.setOrientation(RadioGroup.HORIZONTAL);
            skuLayout.addView(valueGroup);
            for (int v = 0; v < sku.getValues().size(); v++) {
                GoodsSpuBean.SkuValue value = sku.getValues().get(v);
                RadioButton button = new RadioButton(getContext());
                button.setText(value.getStandard_value());
                button.setOnClickListener(new ChoiceListener(g, v));
                valueGroup.addView(button);
                // The value that holds default_item_id is chosen first.
                if (chosen[g] < 0 && value.getValues().contains(spu.getDefault_item_id())) {
                    // Only the first value whose list holds the default id is taken in each row; a
                    // later value holding it stays unchecked.
                    chosen[g] = v;
                    button.setChecked(true);
                }
            }
        }
        // refresh runs before show so the item list and price are already set when the sheet
        // appears.
        refresh();
        show();
    }

    /**
     * Each value button gets its own instance holding its row and index. The RadioGroup handles
     * the checked state; this only updates chosen and recomputes.
     */
    private class ChoiceListener implements View.OnClickListener {
        private int group, index;

        ChoiceListener(int group, int index) {
            this.group = group;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            chosen[group] = index;
            refresh();
        }
    }

    /**
     * The key where the chosen values' lists meet, or null while a key is unchosen or they don't
     * meet. Without any sku_info the default key stands.
     */
    private String meetingKey() {
        List<GoodsSpuBean.SkuInfo> skuInfos = spu.getSku_info();
        Set<Integer> keys = null;
        for (int g = 0; g < skuInfos.size(); g++) {
            if (chosen[g] < 0) {
                return null;
            }
            List<Integer> values = skuInfos.get(g).getValues().get(chosen[g]).getValues();
            // For example, size value keys {1,2,3} and color value keys {2,3} leave {2,3} after
            // retainAll. The key is 2, the first in the order LinkedHashSet keeps from the first
            // row.
            if (keys == null) {
                keys = new LinkedHashSet<>(values);
            } else {
                keys.retainAll(values);
            }
        }
        if (keys == null) {
            return String.valueOf(spu.getDefault_item_id());
        }
        // An empty intersection, such as {1} against {2}, means the combination has no key, and
        // the caller then shows no items.
        return keys.isEmpty() ? null : String.valueOf(keys.iterator().next());
    }

    private void refresh() {
        String key = meetingKey();
        // Clearing the old buttons and the item first means a combination without a key leaves no
        // price, stock or enabled confirm from the previous one.
        itemGroup.removeAllViews();
        chooseItem(null);
        if (key == null) {
            return;
        }
        showKey(key);
        List<GoodsSpuBean.Item> items = spu.getItems(key);
        for (final GoodsSpuBean.Item each : items) {
            RadioButton button = new RadioButton(getContext());
            // Prices are in cents: 1250 shows as ￥12.50.
            button.setText(String.format("￥%.2f  库存%d", each.getPrice() / 100.0, each.getStock()));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseItem(each);
                }
            });
            itemGroup.addView(button);
            // item is null only until the first button of this pass is handled, so it is the first
            // item that gets preselected.
            if (item == null) {
                button.setChecked(true);
                chooseItem(each);
            }
        }
    }

    private void showKey(String key) {
        nameText.setText(spu.getName(key));
        aliasText.setText(spu.getAlias(key));
        String image = spu.getImage(key);
        // Falls back to the SPU thumbnail when the key has no image, whether null or empty.
        AppUtils.imageShow(getContext(), TextUtils.isEmpty(image) ? spu.getThumb() : image, imageView);
    }

    private void chooseItem(GoodsSpuBean.Item chosenItem) {
        item = chosenItem;
        priceText.setText(item == null ? "" : String.format("￥%.2f", item.getPrice() / 100.0));
        stockText.setText(item == null ? "" : String.format("库存%d", item.getStock()));
        // Every item change, including a change to none, resets the count to 1.
        setCount(1);
    }

    private void setCount(int count) {
        this.count = count;
        countText.setText(String.valueOf(count));
        // With a stock of 0, confirm stays disabled even at count 1.
        confirmBtn.setEnabled(item != null && count <= item.getStock());
    }

    private void addToCart() {
        // Runs only from confirm, which setCount keeps disabled while item is null.
        ShoppingManager.getInstance(getContext()).addGoods(spu.getItem_type(), item.getItem_id(), count,
                new MyResultCallback<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ToastUtil.showShortText("已加入购物车");
                    }

                    @Override
                    public void onFail(JSONObject response, int status, String msg) {
                        ToastUtil.showShortText(msg);
                    }
                });
        // The sheet closes as soon as the request is sent; the toast from the callback reports the
        // outcome later.
        dismiss();
    }
}

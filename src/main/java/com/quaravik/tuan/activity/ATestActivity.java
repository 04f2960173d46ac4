package com.quaravik.tuan.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.bean.newV.GoodsSpuBean;
import com.quaravik.tuan.dialog.SkuSelectDialog;
import com.quaravik.tuan.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ATestActivity extends MyBaseActivity {
    @Override
    public int getBaseLayout() {
        // Reuses the about-us layout, so tv00 and tv01 below are that layout's views.
        return R.layout.act_about_us;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        setTitle("关于我们");
        TextView versionCode=(TextView)findViewById(R.id.tv00);
        // Prefixes the version name with V, so a version name of 1.0.2 reads V1.0.2.
        versionCode.setText("V"+ AppUtils.getVersionName(this));

        TextView copyright=(TextView)findViewById(R.id.tv01);
        copyright.setText("©示例商城");
        // Sample product JSON: a package id, name, image and alias maps keyed "1" to "4", a
        // default item id, sku_info groups whose values hold lists of numbers, and an items map of
        // item id, stock and price arrays.
        String data="{\"package_id\":1,\"name\":{\"1\":\"蒙牛蒂兰圣雪冰激凌\",\"2\":\"蒙牛蒂兰圣雪冰激凌\",\"3\":\"蒙牛蒂兰圣雪冰激凌\",\"4\":\"蒙牛蒂兰圣雪冰激凌\"},\"default_item_id\":4,\"thumb\":\"https://img.shop.example/img/MS5qcGc=_1542697014?x-oss-process=style/small\",\"standard\":\"这是一个测试规格\",\"sku_info\":[{\"key\":\"包装\",\"values\":[{\"standard_value\":\"1盒装\",\"values\":[1,2,3]},{\"standard_value\":\"1箱装\",\"values\":[4]}]},{\"key\":\"口味\",\"values\":[{\"standard_value\":\"绿茶\",\"values\":[1]},{\"standard_value\":\"红茶\",\"values\":[2]},{\"standard_value\":\"香草\",\"values\":[3,4]}]}],\"items\":{\"1\":[{\"item_id\":1,\"stock\":765,\"price\":\"101\"},{\"item_id\":2,\"stock\":153,\"price\":\"501\"},{\"item_id\":3,\"stock\":76,\"price\":\"1001\"}],\"2\":[{\"item_id\":4,\"stock\":2012,\"price\":\"401\"},{\"item_id\":5,\"stock\":402,\"price\":\"2011\"},{\"item_id\":6,\"stock\":201,\"price\":999999}],\"3\":[{\"item_id\":7,\"stock\":3113,\"price\":\"311\"},{\"item_id\":8,\"stock\":622,\"price\":\"411\"},{\"item_id\":9,\"stock\":311,\"price\":\"101\"}],\"4\":[{\"item_id\":10,\"stock\":4391,\"price\":\"201\"},{\"item_id\":11,\"stock\":878,\"price\":\"301\"},{\"item_id\":12,\"stock\":439,\"price\":\"401\"}]},\"image\":{\"1\":\"https://img.shop.example/img/MS5qcGc=_1542697014?x-oss-process=style/small\",\"2\":\"https://img.shop.example/img/MS5qcGc=_1542697014?x-oss-process=style/small\",\"3\":\"https://img.shop.example/img/MS5qcGc=_1542697014?x-oss-process=style/small\",\"4\":\"https://img.shop.example/img/MS5qcGc=_1542697014?x-oss-process=style/small\"},\"alias\":{\"1\":\"蒂兰圣雪\",\"2\":\"蒂兰圣雪\",\"3\":\"蒂兰圣雪\",\"4\":\"蒂兰圣雪\"}}";
        final GoodsSpuBean spuBean=new GoodsSpuBean();
        try {
            JSONObject jsonObject=new JSONObject(data);
            spuBean.handleData(jsonObject);

        } catch (JSONException e) {
            // On malformed JSON only the stack trace is printed; spuBean stays as constructed and
            // is still handed to the dialog.
            e.printStackTrace();
        }
        // The listener given to addBackListener makes no finish() call; it shows the SKU dialog
        // built from spuBean.
        addBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkuSelectDialog dialog=new SkuSelectDialog(ATestActivity.this);
                dialog.showWithSpu(spuBean);
            }
        });
    }
}

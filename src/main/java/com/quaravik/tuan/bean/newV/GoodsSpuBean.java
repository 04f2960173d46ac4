package com.quaravik.tuan.bean.newV;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One SPU as the server sends it (see ATestActivity). Each sku_info value lists keys K; the
 * values chosen for every sku_info key meet in one K, which names the name, alias, image and the
 * sellable items of that choice. The bean also holds the item chosen from them and its count,
 * for ShoppingManager.add (cart key item_type$item_id).
 */
public class GoodsSpuBean {

    /** One option group, e.g. 包装 with 1盒装 and 1箱装. */
    public static class SkuInfo {
        private String key;
        private List<SkuValue> values = new ArrayList<>();

        public String getKey() {
            return key;
        }

        public List<SkuValue> getValues() {
            return values;
        }
    }

    /** One option and the keys K it belongs to. */
    public static class SkuValue {
        private String standard_value;
        private List<Integer> values = new ArrayList<>();

        public String getStandard_value() {
            return standard_value;
        }

        public List<Integer> getValues() {
            return values;
        }
    }

    /** A sellable item of a K: price in cents and stock. */
    public static class Item {
        private int item_id;
        private int stock;
        private int price;

        public int getItem_id() {
            return item_id;
        }

        public int getStock() {
            return stock;
        }

        public int getPrice() {
            return price;
        }
    }

    private int package_id;
    private int default_item_id;
    private String thumb;
    private String standard;
    private Map<String, String> name = new HashMap<>();
    private Map<String, String> alias = new HashMap<>();
    private Map<String, String> image = new HashMap<>();
    private Map<String, List<Item>> items = new HashMap<>();
    private List<SkuInfo> sku_info = new ArrayList<>();

    private int item_id;
    private int item_type;
    private int cartNum;

    public void handleData(JSONObject json) throws JSONException {
        package_id = json.getInt("package_id");
        default_item_id = json.getInt("default_item_id");
        thumb = json.optString("thumb");
        standard = json.optString("standard");
        readStrings(json.optJSONObject("name"), name);
        readStrings(json.optJSONObject("alias"), alias);
        readStrings(json.optJSONObject("image"), image);

        items.clear();
        JSONObject itemsJson = json.getJSONObject("items");
        Iterator<String> keys = itemsJson.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            JSONArray array = itemsJson.getJSONArray(k);
            List<Item> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemJson = array.getJSONObject(i);
                Item item = new Item();
                item.item_id = itemJson.getInt("item_id");
                item.stock = itemJson.optInt("stock");
                item.price = itemJson.optInt("price");
                list.add(item);
            }
            items.put(k, list);
        }

        sku_info.clear();
        JSONArray skuArray = json.getJSONArray("sku_info");
        for (int i = 0; i < skuArray.length(); i++) {
            JSONObject skuJson = skuArray.getJSONObject(i);
            SkuInfo sku = new SkuInfo();
            sku.key = skuJson.getString("key");
            JSONArray valueArray = skuJson.getJSONArray("values");
            for (int j = 0; j < valueArray.length(); j++) {
                JSONObject valueJson = valueArray.getJSONObject(j);
                SkuValue value = new SkuValue();
                value.standard_value = valueJson.getString("standard_value");
                JSONArray ks = valueJson.getJSONArray("values");
                for (int m = 0; m < ks.length(); m++) {
                    value.values.add(ks.getInt(m));
                }
                sku.values.add(value);
            }
            sku_info.add(sku);
        }
    }

    private static void readStrings(JSONObject json, Map<String, String> into) {
        into.clear();
        if (json == null) {
            return;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            into.put(k, json.optString(k));
        }
    }

    public int getPackage_id() {
        return package_id;
    }

    /** The K chosen first. */
    public int getDefault_item_id() {
        return default_item_id;
    }

    public String getThumb() {
        return thumb;
    }

    public String getStandard() {
        return standard;
    }

    public List<SkuInfo> getSku_info() {
        return sku_info;
    }

    /** Name of key K, or null. */
    public String getName(String k) {
        return name.get(k);
    }

    /** Alias of key K, or null. */
    public String getAlias(String k) {
        return alias.get(k);
    }

    /** Image of key K, or null. */
    public String getImage(String k) {
        return image.get(k);
    }

    /** The items of key K; empty when K has none. */
    public List<Item> getItems(String k) {
        List<Item> list = items.get(k);
        return list == null ? Collections.<Item>emptyList() : list;
    }

    /** The chosen item. */
    public int getItem_id() {
        return item_id;
    }

    public void setItem_id(int item_id) {
        this.item_id = item_id;
    }

    /** The chosen item's type; with item_id it makes the cart key item_type$item_id. */
    public int getItem_type() {
        return item_type;
    }

    public void setItem_type(int item_type) {
        this.item_type = item_type;
    }

    /** The count chosen for the cart. */
    public int getCartNum() {
        return cartNum;
    }

    public void setCartNum(int cartNum) {
        this.cartNum = cartNum;
    }
}

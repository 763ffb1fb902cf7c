/*
 * Loads a JSON settings file from the app's assets into one shared instance and answers lookups
 * against its option tables. Callers must call init with a Context before any lookup, because
 * readLocalJson opens the asset through that context. Each lookup parses the file only while the
 * parsed object is still null. It then either scans a table's array for a matching id and returns
 * that entry's text, or hands the table's first element to Gson to build a model list.
 */
package com.jalrarex.common;

import android.content.Context;

import com.google.gson.Gson;
import com.jalrarex.common.model.BrandInfo;
import com.jalrarex.common.model.DevType;
import com.jalrarex.common.model.FaultInfo;

import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表格管理器
 *
 * */
public class TableManager {

    public static final String TAG = "TableManager";
    /**
     * Name of the asset file that readLocalJson opens.
     */
    public static final String fileName = "gybs_cfg.json";

    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static final TableManager ourInstance = new TableManager();
    public static TableManager getInstance() {
        return ourInstance;
    }

    /**
     * Stays null until a parse succeeds; each lookup tests it and triggers readLocalJson, so
     * loading happens on first use.
     */
    private JSONObject m_obj = null;
    private Context m_ctx;

    private TableManager() {
    }

    public void init(Context ctx) {
        this.m_ctx = ctx;
    }

    public void readLocalJson() {
        String text = "";
        try {
            InputStream in = m_ctx.getResources().getAssets().open(fileName);
            // The buffer is sized from available() and filled by a single read call.
            int leng = in.available();
            byte[] buffer = new byte[leng];
            in.read(buffer);
            in.close();
            // The bytes are decoded as UTF-8 before they are parsed as JSON.
            text = new String(buffer, "UTF-8");
            m_obj = new JSONObject(text);
        } catch (Exception e) {
            // On any failure m_obj keeps its previous value, so a later lookup will try to load
            // again while it is null.
            LogUtil.e(TAG, "readLocalJson err: "+e.toString());
        }
    }

    public String getErrMsg(int code) {
        if (m_obj == null) {
            readLocalJson();
        }
        JSONArray arr = null;
        int len = 0;
        try {
            // The error table is a flat array of objects holding errno and errmsg, with no nested
            // "data" array.
            arr = m_obj.getJSONArray("t_error_option");
            len = arr.length();
            for (int i = 0; i < len; i++) {
                int id = ((JSONObject) arr.get(i)).getInt("errno");
                if (code == id) {
                    return ((JSONObject) arr.get(i)).getString("errmsg");
                }
            }
        }catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Falls back to the code as text, so an unmatched code 42 returns "42".
        return code+"";
    }

    public String getBrandName(String brand_id) {
        int brandId = 0;
        // A null or empty id becomes 0 and is then matched like any other id.
        if (brand_id != null && !brand_id.equals("")) {
            brandId = Integer.parseInt(brand_id);
        }
        if (m_obj == null) {
            readLocalJson();
        }
        JSONArray arr = null;
        int len = 0;
        try {
            arr = m_obj.getJSONArray("t_brand_option");
            // Brand entries sit in the "data" array of the table's first element.
            arr = ((JSONObject) arr.get(0)).getJSONArray("data");
            len = arr.length();
            for (int i = 0; i < len; i++) {
                int id = ((JSONObject) arr.get(i)).getInt("brand_id");
                if (brandId == id) {
                    return ((JSONObject) arr.get(i)).getString("descript");
                }
            }
        }catch (JSONException ex) {
            ex.printStackTrace();
        }
        // An unmatched brand gives an empty string rather than the id.
        return "";
    }

    public String getDevType(int type_id) {

        // type_id is not read; every id returns the same text.
        return "空压机";
    }

    /**
     * 获取品牌列表
     **/
    public List<BrandInfo.BrandList> getBrandList(){
        BrandInfo info=null;
        if (m_obj == null) {
            readLocalJson();
        }
        try {
            JSONArray arr = m_obj.getJSONArray("t_brand_option");
            Gson gson = new Gson();
            // The first table element is turned back into a JSON string so Gson can map it onto
            // BrandInfo, whose data list is returned.
            info= gson.fromJson(arr.get(0).toString(),BrandInfo.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.data;
    }

    /**
     * 根据设备类型ID获取设备类型名字
     **/
    public String getDevTypeNmae(int type_id){
        if (m_obj == null) {
            readLocalJson();
        }
        JSONArray arr = null;
        int len = 0;
        try {
            // Device subclasses are matched on class_id inside the first element's "data" array.
            arr = m_obj.getJSONArray("t_devtype_1001_subclass_option");
            arr = ((JSONObject) arr.get(0)).getJSONArray("data");
            len = arr.length();
            for (int i = 0; i < len; i++) {
                int id = ((JSONObject) arr.get(i)).getInt("class_id");
                if (type_id == id) {
                    return ((JSONObject) arr.get(i)).getString("descript");
                }
            }
        }catch (JSONException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     *获取设备类型列表
     **/

    public List<DevType.DevTypeInfo> getDevTypeList(){
        DevType info=null;
        if (m_obj == null) {
            readLocalJson();
        }
        try {
            JSONArray arr = m_obj.getJSONArray("t_devtype_1001_subclass_option");
            Gson gson = new Gson();
            // Same mapping as getBrandList, applied to the device subclass table with DevType.
            info= gson.fromJson(arr.get(0).toString(), DevType.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.data;
    }
    /**
     * 获取故障类型列表
     **/
    public List<FaultInfo.FaultData> getFaultList(){
        FaultInfo info=null;
        if (m_obj == null) {
            readLocalJson();
        }
        try {
            JSONArray arr = m_obj.getJSONArray("t_fault_option");
            Gson gson = new Gson();
            // Same mapping as getBrandList, applied to the fault table with FaultInfo.
            info= gson.fromJson(arr.get(0).toString(),FaultInfo.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return info.data;
    }

    /**
     * 根据id获取故障类型名字
     **/
    public String getFaultName(int fault_id){
        if (m_obj == null) {
            readLocalJson();
        }
        JSONArray arr = null;
        int len = 0;
        try {
            arr = m_obj.getJSONArray("t_fault_option");
            arr = ((JSONObject) arr.get(0)).getJSONArray("data");
            len = arr.length();
            for (int i = 0; i < len; i++) {
                // Faults are matched on the "id" key; a miss returns the id as text, as getErrMsg
                // does.
                int id = ((JSONObject) arr.get(i)).getInt("id");
                if (fault_id == id) {
                    return ((JSONObject) arr.get(i)).getString("descript");
                }
            }
        }catch (JSONException ex) {
            ex.printStackTrace();
        }
        return fault_id+"";
    }
}

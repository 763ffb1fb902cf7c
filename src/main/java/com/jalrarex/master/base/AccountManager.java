/*
 * Holds the signed-in master's profile and cached configuration as a process-wide singleton,
 * persisting both to private files through ByteUtil and using persisted HTTP cookies as the gate
 * for automatic login. init must be called with a Context before anything that reads or writes
 * files, because m_ctx is only set there. Login fills the profile from server JSON, setters change
 * single fields and rewrite the file, and setLogout clears the profile, cookies and the other
 * managers. The config getters resolve option ids to descriptions from the cached conf.
 */
package com.jalrarex.master.base;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalrarex.common.AppUtil;
import com.jalrarex.common.ByteUtil;
import com.jalrarex.common.LogUtil;
import com.jalrarex.master.account.UserInfo;
import com.jalrarex.master.net_manage.ClientManage;
import com.jalrarex.master.order.OrderManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

import java.io.IOException;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class AccountManager {

    public final static String TAG = AccountManager.class.getSimpleName();
    private static final AccountManager ourInstance = new AccountManager();
    /**
     * File names for the serialized profile and config; ByteUtil.writeFile and readFile use them
     * together with m_ctx.
     */
    private static final String saveUserPath = "pro";
    private static final String saveUserConf = "conf";
    boolean isLogin = false;
    /**
     * Static, so every caller shares one profile object: it is replaced on login and restore, and
     * mutated in place by the setters.
     */
    public static UserInfo user = new UserInfo();
    public static UserConfInfo conf = new UserConfInfo();
    private Context m_ctx;

    public static AccountManager getInstance() {
        return ourInstance;
    }

    private AccountManager() {
    }

    public void init(Context ctx) {
        m_ctx = ctx;
        // Restoring needs both stored cookies and a saved profile with a non-empty mstid; only
        // then is OrderManager started.
        isLogin = readUserInfo();
        if (isLogin) {
            OrderManager.getInstance().init();
        }
    }

    /**
     * 获取注册状态标志
     *
     * @return true：已经登录，false：没有登录
     */
    public boolean getLoginStatus() {
        return isLogin;
    }

    public boolean getOrderStatus() {
        return user != null && user.data != null
                && user.data.online != null
                && user.data.online.equals("1");
    }

    public void setOrderStatus(boolean status) {
        // An unchanged status skips the file write; when there is no profile data nothing is
        // stored, so getOrderStatus keeps returning false.
        if (getOrderStatus() == status)
            return;

        if (user != null && user.data != null) {
            user.data.online = status ? "1" : "0";
            saveUserInfo(user);
        }
    }

    public UserInfo getUser() {
        return user;
    }

    public void parseUserInfo(String json) {
        // Parsing runs before any state changes, so malformed JSON throws from Gson and leaves the
        // current user and login flag untouched.
        UserInfo tmp = new Gson().fromJson(json, UserInfo.class);
        saveUserInfo(tmp);
        user = tmp;
        // Set after saving because saveUserInfo derives isLogin from data being non-null; here
        // login is forced true regardless.
        isLogin = true;
    }

    public boolean onIsAuth() {
        try {
            String state = getAuthState();
            // A missing or non-numeric stored state makes parseInt throw, which is caught and
            // reported as not authenticated; only the value 2 returns true.
            int s = Integer.parseInt(state);
            if (s == 2)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 认证状态同时保存在用户信息和AppUtil的本地存储中
     */
    public void saveAuthState(String state) {
        // An empty state is ignored, so a blank status never overwrites a stored one. The AppUtil
        // entry uses a key that includes mstid, giving one state per account, and getAuthState
        // reads with the same key.
        if (user != null && user.data != null && !TextUtils.isEmpty(state)) {
            user.data.status = state;
            AppUtil.putString(MainApp.getInstance().getApplicationContext(),
                    state, "master_auth_state_" + user.data.mstid);
            saveUserInfo();
        }
    }

    public String getAuthState() {
        // Reads from AppUtil, not from user.data.status; with no profile data or no stored entry
        // the result is "0".
        return user != null && user.data != null ?
                AppUtil.getString(MainApp.getInstance().getApplicationContext(),
                        "master_auth_state_" + user.data.mstid, "0")
                : "0";
    }

    public void setWorkExperience(String age) {
        if (user != null && user.data != null && !TextUtils.isEmpty(age)) {
            user.data.work_experience = age;
            saveUserInfo();
        }
    }

    public void setNick(String nick) {
        if (user != null && user.data != null && !TextUtils.isEmpty(nick)) {
            user.data.nick = nick;
            saveUserInfo();
        }
    }

    public void setLogout() {
        // The reset profile is written first so the file no longer holds the old account. isLogin
        // is then cleared explicitly, because saveUserInfo sets it from whether data is non-null,
        // and only afterwards are message state, cookies, the network client and orders torn down.
        user.reset();
        saveUserInfo(user);
        isLogin = false;
        MessageProtocol.initReqsIndex();
        clearCookie();
        MainApp.getInstance().clearMessageList();
        ClientManage.getInstance().onExit();
        OrderManager.getInstance().reset();
    }

    public void saveUserInfo(UserInfo info) {
        // info.data must be non-null, since its status is read two lines below. user is assigned
        // before saveAuthState so the private save it triggers writes this new profile; the file
        // is then written again here.
        isLogin = (info.data != null);
        user = info;
        saveAuthState(user.data.status);
        ByteUtil.writeFile(saveUserPath, ByteUtil.toBytes(info), m_ctx);
    }

    private void saveUserInfo() {
        // Writes the current static user; used by the setters that change one field in place.
        isLogin = (user.data != null);
        ByteUtil.writeFile(saveUserPath, ByteUtil.toBytes(user), m_ctx);
    }

    public void saveConf(UserConfInfo info) {
        conf = info;
        ByteUtil.writeFile(saveUserConf, ByteUtil.toBytes(conf), m_ctx);
    }

    public UserConfInfo getConfInfo() {
        // Always re-reads the config file, so the result reflects disk rather than only what
        // saveConf last set; a missing or empty file leaves conf as it was.
        readConfInfo();
        return conf;
    }

    /**
     * 读取用户配置文件
     */
    private boolean readConfInfo() {
        try {
            byte[] bytes = ByteUtil.readFile(saveUserConf, m_ctx);
            // An empty or missing file leaves conf untouched. A file without create_time still
            // replaces conf but is reported as false.
            if (bytes != null && bytes.length > 0) {
                conf = ByteUtil.parseFromBytes(bytes,
                        conf);
                if (conf != null && !TextUtils.isEmpty(conf.create_time)) {
                    return true;
                } else {
                    LogUtil.e(TAG,
                            "[saveUserConf] auto login");
                    return false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "[saveUserConf] err: "
                    + e.toString());
        }
        return false;
    }

    /**
     * 从本地缓存的配置文件中读取设备类型说明
     */
    public String getTDevtypeOptionDescript(int type_id) {
        // Unlike the other lookups, a type_id with no match returns an empty string rather than
        // null.
        if (conf.t_devtype_option == null) {
            readConfInfo();
        }
        List<UserConfInfo.TDevtypeOptionEntity> temp = AccountManager
                .getInstance().getConfInfo().t_devtype_option;

        if (temp != null) {
            for (UserConfInfo.TDevtypeOptionEntity element : temp) {
                if (element.type_id == type_id)
                    return element.descript;
            }
        }

        return "";
    }


    /**
     * 本地故障选项描述
     *
     * @param fault_id      故障ID
     * @param fault_type_id 设备类型ID
     */
    public String getConfForFaultOption(int fault_id, int fault_type_id) {
        if (conf.t_fault_option == null) {
            readConfInfo();
        }
        // Two-step lookup: first the group whose type_id equals fault_type_id, then the entry
        // whose id equals fault_id. For example, fault_id 3 with fault_type_id 1 returns the
        // descript of entry 3 inside group 1; if group 1 is absent or lacks entry 3, the result is
        // null.
        List<UserConfInfo.TFaultOptionEntity.DataEntity> desclist = null;
        if (conf.t_fault_option != null) {
            for (int i = 0; i < conf.t_fault_option.size(); i++) {
                if (conf.t_fault_option.get(i).type_id == fault_type_id) {
                    desclist = conf.t_fault_option.get(i).data;
                    break;
                }
            }
        }

        if (desclist != null) {
            for (int i = 0; i < desclist.size(); i++) {
                if (desclist.get(i).id == fault_id) {
                    return desclist.get(i).descript;
                }
            }
        }

        return null;
    }

    /**
     * 本地安装选项描述
     *
     * @param install_id 安装选项ID
     */
    public String getConfForInstallOption(int install_id, int number_install) {
        if (conf.t_install_option == null) {
            readConfInfo();
        }
        // Same two-step lookup as for faults: number_install selects the group by type_id and
        // install_id selects the entry.
        List<UserConfInfo.TInstallOption.DataEntity> desclist = null;
        if (conf.t_install_option != null) {
            for (int i = 0; i < conf.t_install_option.size(); i++) {
                if (conf.t_install_option.get(i).type_id == number_install) {
                    desclist = conf.t_install_option.get(i).data;
                    break;
                }
            }
        }

        if (desclist != null) {
            for (int i = 0; i < desclist.size(); i++) {
                if (desclist.get(i).id == install_id) {
                    return desclist.get(i).descript;
                }
            }
        }
        return null;
    }

    /**
     * 本地维护选项描述
     *
     * @param maintainid 维护选项ID
     */
    public String getConfForMainOption(int maintainid, int devtype) {
        if (conf.t_maintain_option == null) {
            readConfInfo();
        }
        // devtype picks the group and maintainid the entry; the result is null when either one is
        // missing.
        List<UserConfInfo.TMaintainOptionEntity.DataEntity> desclist = null;
        if (conf.t_maintain_option != null) {
            for (int i = 0; i < conf.t_maintain_option.size(); i++) {
                if (conf.t_maintain_option.get(i).type_id == devtype) {
                    desclist = conf.t_maintain_option.get(i).data;
                    break;
                }
            }
        }

        if (desclist != null) {
            for (int i = 0; i < desclist.size(); i++) {
                if (desclist.get(i).id == maintainid) {
                    return desclist.get(i).descript;
                }
            }
        }
        return null;
    }

    /**
     * 获取本地设备品牌的描述
     *
     * @param brand   品牌ID
     * @param dev_typeid 设备类型ID
     */
    public String getBrandForConfig(int brand, int dev_typeid) {
        if (conf.t_brand_option == null) {
            readConfInfo();
        }
        // Entries here are matched on brand_id instead of id.
        List<UserConfInfo.TBrandOptionEntity.DataEntity> desclist = null;
        if (conf.t_brand_option != null) {
            for (int i = 0; i < conf.t_brand_option.size(); i++) {
                if (conf.t_brand_option.get(i).type_id == dev_typeid) {
                    desclist = conf.t_brand_option.get(i).data;
                    break;
                }
            }
        }

        if (desclist != null) {
            for (int i = 0; i < desclist.size(); i++) {
                if (desclist.get(i).brand_id == brand) {
                    return desclist.get(i).descript;
                }
            }
        }
        return null;
    }

    private boolean readUserInfo() {
        //检查cookie
        if (getCookie().size() == 0) {
            return false;
        }
        boolean status = false;
        try {
            byte[] bytes = ByteUtil.readFile(saveUserPath, m_ctx);
            if (bytes != null && bytes.length > 0) {
                // parseFromBytes replaces the static user; only a non-empty mstid marks the
                // restored profile as logged in.
                user = ByteUtil.parseFromBytes(bytes, user);
                if (!user.data.mstid.equals("")) {
                    status = true;
                    LogUtil.e(TAG, "[readUserInfo] auto login");
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "[readUserInfo] err: " + e.toString());
        }
        return status;
    }


    /**
     * 保存cookie
     */
    protected void saveCookie(AsyncHttpClient client) {
        // PersistentCookieStore keeps cookies in SharedPreferences, so attaching it to the client
        // lets response cookies survive restarts and be seen by getCookie.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(m_ctx);
        client.setCookieStore(myCookieStore);
    }

    /**
     * 获取cookie
     */
    protected List<Cookie> getCookie() {
        // A fresh store instance on each call reads the persisted cookies, so the count reflects
        // what is stored rather than any one client.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(m_ctx);
        List<Cookie> cookies = myCookieStore.getCookies();

        LogUtil.i(TAG, "[getCookie] count: " + cookies.size());

        return cookies;
    }

    /**
     * 清除cookie
     */
    public void clearCookie() {
        PersistentCookieStore myCookieStore = new PersistentCookieStore(m_ctx);
        myCookieStore.clear();
    }
}

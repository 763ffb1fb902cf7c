/*
 * Shows the account page: a header with the user's avatar and nickname or a login prompt, and a
 * set of rows that each open another screen. onCreateView binds the views and deletes the cached
 * avatar file. onResume then reads the login state from AccountManager and fills in the header,
 * loading the avatar through ImageLocal only when AccountManager.onIsAuth() is true. All clicks go
 * to onClick, which opens a row's screen when the user is logged in and LoginActivity otherwise;
 * the accept-order settings row opens without that check.
 */
package com.jalrarex.master.account;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.common.Constant;
import com.jalrarex.common.ImageLocal;
import com.jalrarex.common.LogUtil;
import com.jalrarex.common.RoundImageView;
import com.jalrarex.master.R;
import com.jalrarex.master.base.AccountManager;
import com.jalrarex.master.base.H5Utils;
import com.jalrarex.master.order.OrderListActivity;
import com.jalrarex.master.payment.PurseActivity;
import com.jalrarex.master.shop.activity.ProductOrderListActivity;
import com.jalrarex.master.storage.StorageManageActivity;

public class PersonageFragment extends Fragment implements View.OnClickListener {

    /**
     * Set from getActivity() in onCreateView; the purse row and the login prompt build their
     * intents from it, while the other rows use getActivity() directly.
     */
    private Context context;
    private RoundImageView ci_head;
    private TextView tv_name, tv_unlonig;
    private Bitmap headBitmap;
    /**
     * Cached login state, refreshed in each onResume; only the nickname click reads it, while
     * every other row asks AccountManager again at click time.
     */
    private boolean isLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so fields such as isLogin survive, but
        // onCreateView still runs again and init rebinds every view and listener.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personage, container, false);
        context = getActivity();
        init(view);
        return view;
    }

    /**
     * Looks up the header views and registers this fragment as click listener for them and for
     * each row; a row id must match a case in onClick or the click falls into the default branch
     * and does nothing.
     */
    private void init(View view) {
        tv_name = (TextView) view.findViewById(R.id.tv_change_name);
        tv_unlonig = (TextView) view.findViewById(R.id.tv_unlonig);
        ci_head = (RoundImageView) view.findViewById(R.id.ci_personage_head);

        tv_unlonig.setOnClickListener(this);
        ci_head.setOnClickListener(this);
        tv_name.setOnClickListener(this);
        view.findViewById(R.id.ci_personage_head).setOnClickListener(this);
        view.findViewById(R.id.rl_personage_purse).setOnClickListener(this);
        view.findViewById(R.id.rl_personage_storage).setOnClickListener(this);
        view.findViewById(R.id.rl_personage_order1).setOnClickListener(this);
        view.findViewById(R.id.rl_personage_set1).setOnClickListener(this);
        view.findViewById(R.id.rl_personage_set2).setOnClickListener(this);
        view.findViewById(R.id.rl_personage_couple_back).setOnClickListener(this);
        view.findViewById(R.id.rl_personage_order2).setOnClickListener(this);

        // Runs on every view creation, so the avatar file is gone before onResume asks ImageLocal
        // for it.
        onDeleteImageHead();
    }

    /**
     * 删除本地缓存的头像图片
     */
    private void onDeleteImageHead() {
        // With no stored user data there is no mstid to build a file name, so nothing is deleted;
        // otherwise the file is mstid plus ".jpg" in the app's files directory, for example
        // 123.jpg for mstid 123.
        UserInfo.UserData data = AccountManager.getInstance().getUser().data;
        if (data != null) {
            ImageLocal.onDeleteFile(getActivity().getFilesDir().getAbsolutePath(), data.mstid + ".jpg");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume so the header reflects a login or logout done in another screen.
        isLogin = AccountManager.getInstance().getLoginStatus();
        if (isLogin) {
            // The logged-in branch uses getUser().data without a null check, so it relies on data
            // being present whenever getLoginStatus() is true.
            UserInfo.UserData data = AccountManager.getInstance().getUser().data;
            tv_name.setVisibility(View.VISIBLE);
            tv_name.setText(data.nick);
            tv_unlonig.setVisibility(View.GONE);

            // The same mstid-based name is the local file name and is appended to
            // Constant.mst_image_url to form the download address; for mstid 123 that is 123.jpg
            // and mst_image_url + "123.jpg".
            final String fileName = data.mstid + ".jpg";
            final String pic = Constant.mst_image_url + fileName;
            LogUtil.d("pic", "pic=" + pic);
            if (AccountManager.getInstance().onIsAuth()) {
                ImageLocal.LoadImage(getActivity(), fileName, pic, new ImageLocal.LoadingListener() {
                    @Override
                    public void onLoadingComplete(Bitmap loadedImage) {
                        headBitmap = loadedImage;
                        // ThumbnailUtils.extractThumbnail scales and center-crops the loaded image
                        // to 100 by 100 pixels before it goes into the round view.
                        ci_head.setImageBitmap(ThumbnailUtils.extractThumbnail(loadedImage, 100, 100));
                    }
                });
            }

        } else {
            tv_unlonig.setVisibility(View.VISIBLE);
            tv_name.setVisibility(View.GONE);
            // When logged out, the placeholder drawable replaces any avatar left over from an
            // earlier logged-in resume.
            ci_head.setImageResource(R.drawable.img_qiyequan_120touxiang);
        }
    }

    /**
     * Each case checks login at click time and sends a logged-out user to LoginActivity instead;
     * feedback opens through H5Utils.intentFeedBack only for a logged-in user.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_change_name:
                if (isLogin) {
                    startActivity(new Intent(getActivity(), PersonageDataActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.ci_personage_head:
                if (AccountManager.getInstance().getLoginStatus()) {
                    startActivity(new Intent(getActivity(), PersonageDataActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.rl_personage_storage:
                if (AccountManager.getInstance().getLoginStatus()) {
                    startActivity(new Intent(getActivity(), StorageManageActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.rl_personage_purse:
                if (AccountManager.getInstance().getLoginStatus()) {
                    startActivity(new Intent(context, PurseActivity.class));
                } else {
                    startActivity(new Intent(context, LoginActivity.class));
                }
                break;
            case R.id.rl_personage_order1:
                if (AccountManager.getInstance().getLoginStatus()) {
                    startActivity(new Intent(getActivity(), OrderListActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.rl_personage_order2:
                if (AccountManager.getInstance().getLoginStatus()) {
                    startActivity(new Intent(getActivity(), ProductOrderListActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            // Opens SettingAcceptOrderActivity whether or not the user is logged in.
            case R.id.rl_personage_set1:
                startActivity(new Intent(getActivity(), SettingAcceptOrderActivity.class));
                break;
            case R.id.rl_personage_couple_back:
                if (AccountManager.getInstance().getLoginStatus()) {
                    H5Utils.intentFeedBack(getActivity());
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.rl_personage_set2:
                if (AccountManager.getInstance().getLoginStatus()) {
                    startActivity(new Intent(getActivity(), SettingActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.tv_unlonig:
                startActivity(new Intent(context, LoginActivity.class));
                break;
            default:
                break;
        }
    }

}

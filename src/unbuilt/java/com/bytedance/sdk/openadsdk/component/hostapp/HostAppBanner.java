/*
 * Fills a host app banner made of an icon view, a name text view and a user info area, all taken
 * from a HostAppInfo. applyLayoutParams must run first: it stores the icon and name views in
 * fields, sizes them for video layouts by ad orientation, and makes the user info area take
 * clicks. refreshContent then reads the app name and the default icon, hiding whichever is
 * missing. The default icon is loaded once per process into static fields shared by every
 * instance, and getDefaultIcon exposes it.
 */
package com.bytedance.sdk.openadsdk.component.hostapp;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.core.AdConfig;
import com.bytedance.sdk.openadsdk.core.AppContext;
import com.bytedance.sdk.openadsdk.core.model.AdModel;
import com.bytedance.sdk.openadsdk.core.widget.HostAppIconView;
import com.bytedance.sdk.openadsdk.utils.DisplayUtils;

/**
 * 管理宿主信息
 */
public class HostAppBanner {
    /**
     * Both views are set only by applyLayoutParams, and refreshContent dereferences them, so
     * refreshContent needs that call first.
     */
    private HostAppIconView iconView;
    private TextView nameView;

    //默认应用图标
    private static Drawable defaultIcon;
    //图标是否初始化
    private static boolean iconLoaded = false;

    /**
     * 更新宿主信息
     */
    public void applyLayoutParams(HostAppInfo hostAppInfo, AdModel ad, float cTimeLeft, float totalTime, boolean fullScreenVideo) {
        if (hostAppInfo == null) {
            return;
        }
        iconView = hostAppInfo.getHostAppIcon();
        nameView = hostAppInfo.getHostAppName();
        View llHostAppUserInfo = hostAppInfo.getUserInfo();

        // Sizing applies only to VideoHostAppInfo, and orientation 1 takes the larger values: icon
        // 40dp against 30dp, name 30sp against 24sp, user info height 107dp against 60dp.
        if (hostAppInfo instanceof VideoHostAppInfo) {
            if (iconView != null) {
                ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
                if (layoutParams != null) {
                    if (ad.getOrientation() == 1) {
                        // 竖屏宽高相等
                        layoutParams.height = layoutParams.width = DisplayUtils.dpToPx(iconView.getContext(), 40f);
                    } else {
                        layoutParams.height = layoutParams.width = DisplayUtils.dpToPx(iconView.getContext(), 30f);
                    }
                    iconView.setLayoutParams(layoutParams);
                }
            }
            if (nameView != null) {
                if (ad.getOrientation() == 1) {
                    // 竖屏
                    // 调整文字大小
                    nameView.setTextSize(30f);
                } else {
                    nameView.setTextSize(24f);
                }
            }
            if (llHostAppUserInfo != null) {
                ViewGroup.LayoutParams layoutParams = llHostAppUserInfo.getLayoutParams();
                if (layoutParams != null) {
                    if (ad.getOrientation() == 1) {
                        // 竖屏
                        layoutParams.height = DisplayUtils.dpToPx(llHostAppUserInfo.getContext(), 107f);
                    } else {
                        //横屏
                        layoutParams.height = DisplayUtils.dpToPx(llHostAppUserInfo.getContext(), 60f);
                    }
                    llHostAppUserInfo.setLayoutParams(layoutParams);
                }
            }
        }

        if (llHostAppUserInfo != null) {
            // An empty listener still makes the view clickable, so taps on the user info area are
            // consumed here and not passed on to parent views.
            llHostAppUserInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * 更新宿主信息
     */
    public void refreshContent() {
        String ownerName = AdConfig.getInstance().getAppName();
        // An empty or null name hides the name view, which later causes the icon margins to be
        // zeroed.
        if (TextUtils.isEmpty(ownerName)) {
            nameView.setVisibility(View.GONE);
        } else {
            nameView.setText(ownerName);
        }

        // 应用图标
        loadIcon();
        try {
            Drawable icon = defaultIcon;
            // 无icon隐藏
            if (icon == null) {
                iconView.setVisibility(View.GONE);
                return;
            }

            iconView.setImageDrawable(icon);
            // With the name hidden, the icon's margins are cleared so the icon stands alone with
            // no gap. The cast assumes MarginLayoutParams, and any failure lands in the catch,
            // which hides the icon.
            if (nameView.getVisibility() == View.GONE) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                iconView.setLayoutParams(params);
            }
        } catch (Throwable t) {
            iconView.setVisibility(View.GONE);
        }
    }

    /**
     * 加载默认应用图标
     */
    public void loadIcon() {
        // iconLoaded is set even when getDrawable throws, so loading is tried only once per
        // process. A resource id of 0 leaves defaultIcon null, and refreshContent then hides the
        // icon.
        if (!iconLoaded) {
            try {
                int icon_res = AdConfig.getInstance().getDefaultIconRes();
                if (icon_res != 0) {
                    defaultIcon = AppContext.getContext().getResources().getDrawable(icon_res);
                }
            } catch (Throwable t) {
                iconLoaded = true;
                return;
            }
            iconLoaded = true;
        }
    }

    /**
     * 获取默认icon
     *
     * @return defaultIcon
     */
    public static Drawable getDefaultIcon() {
        // Returns null until loadIcon has run and found a nonzero resource that loaded.
        return defaultIcon;
    }
}

/*
 * Builds the current maintenance and notice entries from the maintenance manifest and reports them
 * to AppManagerController, optionally raising a React event to show one. initNoticeService must
 * run first. It stores the Activity and the module params, then registers a listener whose success
 * callback runs calAndNoticeCallback. That pass clears both lists, keeps entries whose notice or
 * maintenance window contains the current time, sorts each list newest first, reports the top
 * entry and may then show it. The two lists and isShowing are the state these steps share.
 */
package com.rentatro.kms.component.appmanager.notice;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.appmanager.AppManagerController;
import com.rentatro.kms.component.appmanager.appcontent.AppContentHelper;
import com.rentatro.kms.component.appmanager.appcontent.AppContentListener;
import com.rentatro.kms.component.appmanager.appcontent.AppContentStruct;
import com.rentatro.kms.component.module.ComponentReactEventModule;
import com.rentatro.kms.core.CoreWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeService {

    private static final String TAG = "NoticeService";
    private static NoticeService mNoticeService;
    /**
     * A timestamp with up to this many decimal digits is read as seconds and scaled to
     * milliseconds.
     */
    private static final int TIMESTAMP_SECONDS_MAX_LENGTH = 10; // 10位数的时间戳是秒级别的
    private static final long SECONDS_TO_MILLIS_FACTOR = 1000L; // 秒转毫秒的转换因子
    private static final String EMPTY_JSON_ARRAY = "[]"; // 空JSON数组字符串常量

    /**
     * Activity对象，用于在UI线程中运行代码
     */
    Activity mActivity = null;
    /**
     * 当前有效的维护信息列表
     */
    private final List<HashMap<String, Object>> vaildMaintainList = new ArrayList<>();
    /**
     * 当前有效的公告信息列表
     */
    private final List<HashMap<String, Object>> vaildNoticeList = new ArrayList<>();
    /**
     * 公告模块的配置参数
     */
    private JSONObject paramMap;
    /**
     * 是否正在显示公告
     */
    private boolean isShowing;

    public static NoticeService instance() {
        if (mNoticeService == null) {
            mNoticeService = new NoticeService();
        }
        return mNoticeService;
    }

    /**
     * @return 是否正在显示公告
     */
    public boolean isShowing() {
        return this.isShowing;
    }

    /**
     * 初始化通知服务组件，设置Activity对象和配置参数
     *
     * @param activity 当前应用的Activity
     */
    public void initNoticeService(final Activity activity) {
        this.mActivity = activity;
        this.paramMap = CoreWrapper.getModuleParams("appManager");
        addListener();
    }

    /**
     * 添加AppContent监听器，用于响应配置更新回调
     */
    private void addListener() {
        AppContentHelper.getInstance().addListener(AppContentStruct.ManifestFileName.MAINTENANCE_FILE_NAME, new AppContentListener() {
            /**
             * 处理维护信息检查失败的情况
             */
            @Override
            public void onAppContentFailed(final AppContentFailedType type, final String errMsg) {
                // Only the maintenance-check failure is reported. It still sends the first entry
                // from the lists of the last computed pass, tagged with is_success false.
                if (type == AppContentFailedType.CHECK_MAINTENANCE_FAILED) {
                    noticeCallback(false);
                }
            }

            /**
             * 处理维护信息检查成功的情况，计算并回调通知信息
             *
             * @param isNeedRestart 是否需要重启应用
             */
            @Override
            public void onAppContentSuccess(final boolean isNeedRestart) {
                calAndNoticeCallback();
            }

            /**
             * 当应用内容更新完成时调用
             */
            @Override
            public void onAppContentFinish() {
                //更新完成，暂时不需要进行操作
            }
        });
    }

    /**
     * 自动显示通知视图，根据配置参数决定是否显示
     */
    public void autoShowNoticeView() {
        // This relies on initNoticeService having set paramMap and mActivity. getBoolean throws
        // JSONException when showNoticeView is missing or not a boolean; that is logged and no
        // view is shown.
        try {
            if (this.paramMap.getBoolean("showNoticeView")) {
                this.mActivity.runOnUiThread(this::showNoticeView);
            }
        } catch (final JSONException e) {
            Log.w(TAG, "通知配置参数解析失败,不显示通知", e);
        }
    }

    /**
     * @param isSuccess 回调状态
     *                  将通知信息回调给 AppManagerController
     */
    private void noticeCallback(final Boolean isSuccess) {
        // Maintenance entries take priority over notices. When both lists are empty, the new empty
        // map is sent, so the payload holds only is_success.
        HashMap<String, Object> noticeInfo = new HashMap<>();
        if (!this.vaildMaintainList.isEmpty()) {
            noticeInfo = this.vaildMaintainList.get(0);
        } else if (!this.vaildNoticeList.isEmpty()) {
            noticeInfo = this.vaildNoticeList.get(0);
        }
        // The chosen map is the same object that is held in the list. So is_success is written
        // into that stored entry and later travels with it into the event built by showNoticeView.
        noticeInfo.put("is_success", isSuccess);
        AppManagerController.instance().noticeInfoCallback(noticeInfo);
    }

    /**
     * 通知组件用户确认信息，关闭显示状态
     */
    public void noticeConfirm() {
        // Clears the flag that showNoticeView's UI-thread runnable set, then forwards the
        // confirmation.
        this.isShowing = false;
        ComponentService.getInstance().noticeConfirm();
    }

    /**
     * 显示公告
     */
    public void showNoticeView() {
        // 如果维护列表和公告列表都为空，则不显示公告
        if (this.vaildMaintainList.isEmpty() && this.vaildNoticeList.isEmpty()) {
            return;
        }
        // 选择要显示的公告或维护信息
        HashMap<String, Object> showNoticeMap;
        if (this.vaildMaintainList.isEmpty()) {
            showNoticeMap = this.vaildNoticeList.get(0);
        } else {
            showNoticeMap = this.vaildMaintainList.get(0);
        }

        // 如果选择的公告或维护信息大小大于1且Activity不为空，则显示通知视图
        if (showNoticeMap.size() > 1 && this.mActivity != null) {
            final WritableMap event = Arguments.createMap();
            for (final Map.Entry<String, Object> entry : showNoticeMap.entrySet()) {
                // Every value is sent as a string through toString, so a time stored as the Long
                // 1700000000000 arrives as "1700000000000".
                event.putString(entry.getKey(), entry.getValue().toString());
            }
            // The event map is filled on the calling thread. Showing the component view, setting
            // isShowing and sending NOTICE_NATIVE_TIP_SHOW then happen on the UI thread, in that
            // order.
            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ComponentService instance = ComponentService.getInstance();
                    instance.tryShowComponentView();
                    isShowing = true;
                    ComponentReactEventModule.sendEvent(instance.getCurrentReactContext(),
                            "NOTICE_NATIVE_TIP_SHOW",
                            event);
                }
            });
        }
    }

    /**
     * @return 当前有效的维护信息列表
     */
    public List<HashMap<String, Object>> getVaildMaintainList() {
        // Returns the live list rather than a copy, and each calAndNoticeCallback rebuilds it in
        // place.
        return this.vaildMaintainList;
    }

    /**
     * @return 当前有效的公告信息列表
     */
    public List<HashMap<String, Object>> getVaildNoticeList() {
        return this.vaildNoticeList;
    }

    /**
     * 清空公告和维护列表
     */
    private void clearNoticeList() {
        this.vaildNoticeList.clear();
        this.vaildMaintainList.clear();
    }

    /**
     * 将不超过10位的秒级时间戳转换为毫秒，其余原样返回
     */
    private long getMilliSecondTime(final long time) {
        // Decides by digit count. 1700000000 has 10 digits and becomes 1700000000000, while a
        // 13-digit millisecond value is returned unchanged; 0 stays 0.
        if (String.valueOf(time).length() <= TIMESTAMP_SECONDS_MAX_LENGTH) {
            return time * SECONDS_TO_MILLIS_FACTOR;
        }
        return time;
    }

    /**
     * 处理和过滤通知信息
     */
    public void calAndNoticeCallback() {
        // Clearing first stops repeated success callbacks from piling up entries from earlier
        // passes.
        clearNoticeList();
        final long currentTime = System.currentTimeMillis();
        //读取维护配置文件内容
        final String resultStr = AppContentStruct.getInstance().getManifestFile(AppContentStruct.ManifestFileName.MAINTENANCE_FILE_NAME);
        // 检查维护文件是否为空或无效
        if (resultStr.isEmpty() || EMPTY_JSON_ARRAY.equals(resultStr)) {
            // An empty manifest or an empty JSON array reports failure and leaves both lists
            // empty.
            noticeCallback(false);
            return;
        }

        try {
            final JSONArray maintainArray = new JSONArray(resultStr);
            for (int i = 0; i < maintainArray.length(); i++) {
                final JSONObject maintainObj = maintainArray.getJSONObject(i);

                // Entries that lack either notice time are skipped entirely, even if they carry
                // maintenance times.
                if (maintainObj.has("notice_begin_time") && maintainObj.has("notice_end_time")) {
                    final long noticeBeginTime = getMilliSecondTime(maintainObj.getLong("notice_begin_time"));
                    final long noticeEndTime = getMilliSecondTime(maintainObj.getLong("notice_end_time"));
                    // An entry without maintenance times is a notice only: 0 to 0 is never current.
                    final long maintainBeginTime = getMilliSecondTime(maintainObj.optLong("maintain_begin_time"));
                    final long maintainEndTime = getMilliSecondTime(maintainObj.optLong("maintain_end_time"));
                    final HashMap<String, Object> tempObj = new HashMap<>();
                    // 需要筛选维护时间在现在中的列表
                    final boolean isVadildNotice = currentTime >= noticeBeginTime && currentTime <= noticeEndTime;
                    final boolean isVadildMaintain = currentTime >= maintainBeginTime && currentTime <= maintainEndTime;
                    // Example: with now at 1700000500000 and notice times of 1700000000 to
                    // 1700001000 in seconds, the notice window is current. An entry that is
                    // current in both windows is added to both lists as the same map.
                    if (isVadildNotice || isVadildMaintain) {
                        String key;
                        for (final Iterator<String> iter = maintainObj.keys(); iter.hasNext(); ) {
                            key = iter.next();
                            // All original fields are copied first, so the four time keys written
                            // next replace the raw values with millisecond Longs.
                            tempObj.put(key, maintainObj.get(key));
                        }
                        //将这里的时间不够13位的化成毫秒级别
                        tempObj.put("notice_begin_time", noticeBeginTime);
                        tempObj.put("notice_end_time", noticeEndTime);
                        tempObj.put("maintain_begin_time", maintainBeginTime);
                        tempObj.put("maintain_end_time", maintainEndTime);
                        if (isVadildNotice) {
                            this.vaildNoticeList.add(tempObj);
                        }
                        if (isVadildMaintain) {
                            this.vaildMaintainList.add(tempObj);
                        }
                    }
                }
            }
            // Sorting before noticeCallback makes index 0 of each list the latest entry, which is
            // the entry that noticeCallback and showNoticeView both pick.
            sortNoticeList();
            sortMaintainList();
            noticeCallback((!this.vaildMaintainList.isEmpty()) || (!this.vaildNoticeList.isEmpty()));
            autoShowNoticeView();
        } catch (final JSONException e) {
            // A malformed entry aborts the whole pass. Entries added before it stay in the lists,
            // but failure is reported and no view is shown automatically.
            noticeCallback(false);
        }
    }

    /**
     * 通过维护开始时间或维护结束参数进行排序,晚发布的排在前面
     */
    private void sortMaintainList() {
        Collections.sort(this.vaildMaintainList, (maintainObj1, maintainObj2) -> {
            // Comparing obj2 against obj1 gives descending order: begin times 200 and 100 put the
            // 200 entry first. Equal begin times fall back to the end time, also descending.
            final int comparedTime = Long.compare(Long.parseLong(maintainObj2.get("maintain_begin_time").toString()), Long.parseLong(maintainObj1.get("maintain_begin_time").toString()));
            if (comparedTime == 0) {
                return Long.compare(Long.parseLong(maintainObj2.get("maintain_end_time").toString()), Long.parseLong(maintainObj1.get("maintain_end_time").toString()));
            }
            return comparedTime;
        });
    }

    /**
     * 通过公告开始时间或公告结束参数进行排序,晚发布的排在前面
     */
    private void sortNoticeList() {
        Collections.sort(this.vaildNoticeList, (noticeObj1, noticeObj2) -> {
            // Uses the same descending order as sortMaintainList, but on the notice begin and end
            // times.
            final int comparedTime = Long.compare(Long.parseLong(noticeObj2.get("notice_begin_time").toString()), Long.parseLong(noticeObj1.get("notice_begin_time").toString()));
            if (comparedTime == 0) {
                return Long.compare(Long.parseLong(noticeObj2.get("notice_end_time").toString()), Long.parseLong(noticeObj1.get("notice_end_time").toString()));
            }
            return comparedTime;
        });
    }

    /**
     * 请求更新维护信息
     */
    public void fetch() {
        // Requests a refresh of the same manifest that addListener watches. fetch itself does not
        // touch the lists; calAndNoticeCallback rebuilds them, and that listener's success
        // callback is what calls it.
        AppContentHelper.getInstance().updateAppContent(AppContentStruct.ManifestFileName.MAINTENANCE_FILE_NAME);
    }
}

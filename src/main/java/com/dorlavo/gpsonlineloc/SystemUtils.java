package com.dorlavo.gpsonlineloc;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Both checks compare process names exactly, so a package name matches only the main process and
 * not ":"-suffixed processes.
 */
public class SystemUtils {

    /**
     *
     * @param context 指定context
     * @param packageName 被判断的APP的packageName
     * @return 是否在运行
     */
    public static boolean isAppAlive(Context context, String packageName){
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos
                = activityManager.getRunningAppProcesses();
        for(int i = 0; i < processInfos.size(); i++){
            if(processInfos.get(i).processName.equals(packageName)){
                return true;
            }
        }
        return false;
    }

    /**
     * @param context Context对象
     * @param packageName 被判断的APP的packageName
     * @return 是否处于前台
     */
    public static boolean isForeground(Context context, String packageName){
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos
                = activityManager.getRunningAppProcesses();
        for(int i = 0; i < processInfos.size(); i++){
            if(processInfos.get(i).processName.equals(packageName)){
                // Only the first process with that name is checked. Any importance other than
                // IMPORTANCE_FOREGROUND, such as visible or service, returns false.
                if (processInfos.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
}

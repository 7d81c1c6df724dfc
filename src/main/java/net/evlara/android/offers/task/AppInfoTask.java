/*
 * Answers a task request about one installed package. It reads a package name and a type flag from
 * the JSON parameter, finds the package among the installed ones, and returns its label, version
 * name and version code, plus its icon as Base64 PNG text when the flag is 1. A package that is
 * not found gives result code 3, and any thrown error gives null.
 */
package net.evlara.android.offers.task;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.List;

import net.evlara.android.core.engine.task.runtime.model.TaskEnvironment;
import net.evlara.android.core.engine.task.runtime.model.TaskRequest;
import net.evlara.android.core.engine.task.runtime.model.BaseTask;
import net.evlara.android.base.common.util.JsonUtil;

import org.json.JSONObject;

public class AppInfoTask extends BaseTask {

    @Override
    public String execute(TaskEnvironment env, TaskRequest request,
            String backParameter) {
        return super.execute(env, request, backParameter);
    }

    /**
     * Looks up an installed package and returns its label, version and,
     * if requested, its icon as Base64 PNG data.
     */
    @Override
    protected JSONObject process(
            TaskEnvironment env,
            TaskRequest request,
            JSONObject parameter) {
        try {
            String strPkgName = JsonUtil.getString(parameter, "", null);
            int nType = JsonUtil.getInt(parameter, "", 0);

            String strName = "";
            String strVersion = "";
            int nVersionCode = 0;
            Drawable appIcon = null;
            String strIconData = "";

            List<PackageInfo> list = env.getContext().getPackageManager()
                    .getInstalledPackages(0);
            // Linear scan over every installed package that stops at the first name match; with no
            // match, strName keeps its initial value and the check below returns code 3.
            for (int i = 0; i < list.size(); ++i) {
                PackageInfo info = list.get(i);
                if (info.packageName.equals(strPkgName)) {
                    strName = info.applicationInfo.loadLabel(
                            env.getContext().getPackageManager()).toString();
                    strVersion = info.versionName;
                    nVersionCode = info.versionCode;
                    appIcon = info.applicationInfo.loadIcon(env.getContext()
                            .getPackageManager());
                    break;
                }
            }

            // Also reached when the package exists but its label loads as empty text.
            if (strName.equals("")) {
                return buildResult(3);
            }

            if (nType == 1) {
                Bitmap bitmap;
                // A BitmapDrawable already holds a bitmap; other drawables are painted at their
                // intrinsic size. An icon with no intrinsic size reports -1, so createBitmap
                // throws and the outer catch returns null.
                if (appIcon instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) appIcon).getBitmap();
                } else { // adaptive and vector icons are drawn into a bitmap
                    bitmap = Bitmap.createBitmap(appIcon.getIntrinsicWidth(),
                            appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    appIcon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    appIcon.draw(new Canvas(bitmap));
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 is ignored; Base64.DEFAULT
                // breaks the output into lines of 76 characters.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] bytes = baos.toByteArray();
                strIconData = Base64.encodeToString(bytes, Base64.DEFAULT);
            }

            // The package data is nested under the result built with code 0 rather than merged
            // into it.
            JSONObject result = buildResult(0);
            JSONObject data = new JSONObject();
            data.put("", strName);
            data.put("", strVersion);
            data.put("", nVersionCode);
            data.put("", strIconData);

            result.put("", data);
            return result;
        } catch (Throwable e) {
            // any failure yields no result
        }
        return null;
    }
}

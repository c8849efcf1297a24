// Stand-in for xUtils 2.x com.lidroid.xutils.ViewUtils: reflection injection of @ViewInject fields (findViewById)
// and @OnClick methods (wired as View.OnClickListener); ids not found in the view tree are skipped.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {
    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().getDecorView());
    }

    public static void inject(final Object handler, View root) {
        try {
            for (Field f : handler.getClass().getDeclaredFields()) {
                ViewInject vi = f.getAnnotation(ViewInject.class);
                if (vi == null) continue;
                View v = root.findViewById(vi.value());
                if (v == null) continue;
                f.setAccessible(true);
                f.set(handler, v);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        for (final Method m : handler.getClass().getDeclaredMethods()) {
            OnClick oc = m.getAnnotation(OnClick.class);
            if (oc == null) continue;
            m.setAccessible(true);
            for (int id : oc.value()) {
                View v = root.findViewById(id);
                if (v == null) continue;
                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            m.invoke(handler, view);
                        } catch (InvocationTargetException e) {
                            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                            throw new RuntimeException(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        }
    }
}

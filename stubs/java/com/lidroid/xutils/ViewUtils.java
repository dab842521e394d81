// Stand-in for xUtils 2 com.lidroid.xutils.ViewUtils: @ContentView layout, @ViewInject fields and event methods.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.lidroid.xutils.view.annotation.event.OnItemLongClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

    private ViewUtils() {
    }

    public static void inject(Activity activity) {
        ContentView contentView = activity.getClass().getAnnotation(ContentView.class);
        if (contentView != null) {
            activity.setContentView(contentView.value());
        }
        injectObject(activity, activity, null);
    }

    public static void inject(Object handler, View view) {
        injectObject(handler, null, view);
    }

    // Like xUtils 2, only the handler's own class is scanned, not its superclasses.
    private static void injectObject(Object handler, Activity activity, View root) {
        Class<?> handlerType = handler.getClass();

        // Only @ViewInject fields are filled; xUtils 2 also injects @ResInject resource fields.
        for (Field field : handlerType.getDeclaredFields()) {
            ViewInject viewInject = field.getAnnotation(ViewInject.class);
            if (viewInject == null) {
                continue;
            }
            View view = findView(activity, root, viewInject.value());
            if (view != null) {
                try {
                    field.setAccessible(true);
                    field.set(handler, view);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // Only OnClick, OnItemClick and OnItemLongClick are wired here; xUtils 2 also handles
        // other event annotations, such as OnLongClick.
        for (Method method : handlerType.getDeclaredMethods()) {
            OnClick onClick = method.getAnnotation(OnClick.class);
            if (onClick != null) {
                for (int id : onClick.value()) {
                    View view = findView(activity, root, id);
                    if (view != null) {
                        view.setOnClickListener(new ClickListener(handler, method));
                    }
                }
            }
            OnItemClick onItemClick = method.getAnnotation(OnItemClick.class);
            if (onItemClick != null) {
                for (int id : onItemClick.value()) {
                    View view = findView(activity, root, id);
                    if (view != null) {
                        ((AdapterView<?>) view).setOnItemClickListener(new ItemClickListener(handler, method));
                    }
                }
            }
            OnItemLongClick onItemLongClick = method.getAnnotation(OnItemLongClick.class);
            if (onItemLongClick != null) {
                for (int id : onItemLongClick.value()) {
                    View view = findView(activity, root, id);
                    if (view != null) {
                        ((AdapterView<?>) view).setOnItemLongClickListener(new ItemClickListener(handler, method));
                    }
                }
            }
        }
    }

    private static View findView(Activity activity, View root, int id) {
        return activity != null ? activity.findViewById(id) : root.findViewById(id);
    }

    // Handler methods are private; an exception they throw reaches the caller unwrapped.
    private static Object invoke(Object handler, Method method, Object... args) {
        try {
            method.setAccessible(true);
            return method.invoke(handler, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static class ClickListener implements View.OnClickListener {
        private final Object handler;
        private final Method method;

        ClickListener(Object handler, Method method) {
            this.handler = handler;
            this.method = method;
        }

        @Override
        public void onClick(View v) {
            invoke(handler, method, v);
        }
    }

    private static class ItemClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        private final Object handler;
        private final Method method;

        ItemClickListener(Object handler, Method method) {
            this.handler = handler;
            this.method = method;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            invoke(handler, method, parent, view, position, id);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return (Boolean) invoke(handler, method, parent, view, position, id);
        }
    }
}

/*
 * Defines a one-method mapping from an input to a derived value. Three implementations are given:
 * a reflective getter lookup by property name, an id extractor, and an id-match filter that
 * returns its input or null.
 */
package com.ralvadex.cloak.utils;

import android.util.Log;

import com.ralvadex.data.IdObject;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

import java.lang.reflect.Method;
import java.util.Locale;

public interface Selector<T, R> {
    R select(T input);

    /**
     * Nested in an interface, so it is implicitly static and needs no enclosing instance. A null
     * field or return type makes every select return null.
     */
    public class FieldExtractor<T, R> implements Selector<T, R> {
        protected String field;
        protected Class<R> returnType;

        public FieldExtractor(String field, Class<R> returnType) {
            if (field != null) {
                this.field = field.toLowerCase(Locale.getDefault());
            }

            if (returnType != null) {
                this.returnType = returnType;
            }
        }

        @Override
        public R select(T input) {
            if (input == null) {
                return null;
            }

            if (TextUtil.isEmpty(field) || returnType == null) {
                return null;
            }

            Class<?> objClass = input.getClass();
            Method[] methods = objClass.getMethods();
            for (Method method : methods) {
                String name = method.getName();
                if (name == null || !name.startsWith("get")) {
                    continue;
                }

                // Matching ignores case. A field of "UserName" is stored as "username", and
                // getUserName becomes "UserName", then "username", so it matches. getMethods also
                // lists inherited public methods, so a field of "class" would match getClass.
                String getterField = name.substring(3).toLowerCase(Locale.getDefault());
                if (!field.equals(getterField)) {
                    continue;
                }

                Class<?>[] params = method.getParameterTypes();
                if (params == null || params.length > 0) {
                    continue;
                }

                Class<?> returnType = method.getReturnType();
                // The getter's declared type must be the requested type or a subtype of it. The
                // first method that passes every check wins, and if invoking it fails, the failure
                // is logged and the search moves on.
                if (returnType == null || !this.returnType.isAssignableFrom(returnType)) {
                    continue;
                }

                try {
                    return (R) method.invoke(input, (Object[]) null);
                } catch (Exception ex) {
                    Log.w(LogUtil.getTag(), "Failed to invoke " + name + " on " +
                            objClass.getSimpleName(), ex);
                }
            }

            return null;
        }
    }

    public class IdExtractor<T extends IdObject> implements Selector<T, String> {

        @Override
        public String select(T input) {
            if (input == null) {
                return null;
            }

            return input.getId();
        }
    }

    public class IdSelector<T extends IdObject> implements Selector<T, T> {

        private String id;

        public IdSelector(String id) {
            this.id = id;
        }

        @Override
        public T select(T input) {
            // With no id set nothing is selected; otherwise the input itself is returned only when
            // its id equals this one.
            if (id == null) {
                return null;
            }

            if (id.equals(input.getId())) {
                return input;
            }

            return null;
        }
    }
}

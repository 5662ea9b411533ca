package com.util.support;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeanUtils {

    /**
     * Represent a property of a JavaBean. For example, a property name is name, a getter is getName(), while a setter is setName(String), a property type is String
     */
    public static class Property {
        /**
         * Get property name where the first char is in lower case.
         * @return property name
         */
        public String getName() {
            return name;
        }

        /**
         * Get the getter method of a property, return null if no getter is defined.
         * @return a getter method or null if no getter is defined.
         */
        public Method getGetter() {
            return getter;
        }

        /**
         * Get the setter method of a property, return null if no setter is defined.
         * @return a setter method or null if no setter is defined.
         */
        public Method getSetter() {
            return setter;
        }

        /**
         * Get String representation of a property in the form of name=[property name];getter=[getter method];setter=[setter method].
         * @return String representation of a property in the form of name=[property name];getter=[getter method];setter=[setter method].
         */
        @Override
        public String toString() {
            return "name=" + name + ";getter=" + getter + ";setter=" + setter;
        }

        /**
         * Property name where the first char is in lower case.
         */
        public String name;

        /**
         * Property setter.
         */
        public Method setter;

        /**
         * Property getter.
         */
        public Method getter;
    }

    /**
     * Returns null for null, the class itself for a Class, and the raw class for a
     * ParameterizedType; any other Type fails the assertion.
     */
    public static Class toRawClass(Type type) {
        if (type == null) {
            return null;
        } else if (type instanceof Class) {
            return (Class) type;
        } else {
            Assert.isTrue(type instanceof ParameterizedType, "Unsupported type:" + type);
            return (Class) ((ParameterizedType) type).getRawType();
        }
    }

    /**
     * Returns null for null or a plain Class, since neither carries type arguments; wildcards and
     * other types fail the assertion.
     */
    public static Type[] getTypeArguments(Type type) {
        if (type == null || type instanceof Class) {
            return null;
        } else {
            Assert.isTrue(type instanceof ParameterizedType, "Unsupported type:" + type);
            return (((ParameterizedType) type).getActualTypeArguments());
        }
    }

    /**
     * Lists properties in getMethods() order. A property exists only if it has a public,
     * non-static, no-argument getter; setters are attached in a second pass.
     */
    public static List<Property> listProperties(Class<?> clazz) {

        List<Property> properties = new ArrayList<Property>();
        Map<String, Property> lookup = new LinkedHashMap<String, Property>();
        Method[] methods = clazz.getMethods();

        // list getter
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            int modifiers = method.getModifiers();
            if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || method.getParameterTypes().length > 0) {
                continue;
            }

            String propertyName = null;
            if (method.getName().startsWith("get")) {
                propertyName = method.getName().substring(3);
                if (propertyName.length() == 0) {
                    continue;
                }
            } else if (method.getName().startsWith("is")) {
                // An is-prefix counts only for a boolean or Boolean return, so isEmpty() returning
                // int is ignored.
                if (method.getReturnType() != Boolean.class && method.getReturnType() != boolean.class) {
                    continue;
                }
                propertyName = method.getName().substring(2);
                if (propertyName.length() == 0) {
                    continue;
                }
            } else {
                continue;
            }

            // Only the first char is lowered, so getURL gives the name uRL.
            propertyName = StringUtils.decapitalize(propertyName);
            // The first getter seen wins when two map to one name, such as getFoo and isFoo;
            // Object.getClass() never becomes a property.
            if (lookup.containsKey(propertyName) || propertyName.equals("class")) {
                continue;
            }

            Property property = new Property();
            properties.add(property);
            lookup.put(propertyName, property);
            property.name = propertyName;
            property.getter = method;
        }

        // list setter
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            int modifiers = method.getModifiers();
            if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers)) {
                continue;
            }
            if (method.getParameterTypes().length != 1) {
                continue;
            }
            if (!method.getName().startsWith("set")) {
                continue;
            }
            String propertyName = method.getName().substring(3);
            if (propertyName.length() == 0) {
                continue;
            }

            propertyName = StringUtils.decapitalize(propertyName);
            // Setters without a getter are skipped, so write-only properties never appear in the
            // list.
            Property property = lookup.get(propertyName);
            if (property == null) {
                continue;
            }
            // The parameter type must equal the getter's return type exactly; int and Integer do
            // not match, so such a setter is left out.
            if (method.getParameterTypes()[0] != property.getter.getReturnType()) {
                continue;
            }
            property.setter = method;
        }

        return properties;
    }

}

/*
 * Finds the hook methods of an interceptor class and sorts them into nine phase lists, keyed by
 * the string constants. produce builds this map for a class key, and the getters read the lists
 * through the inherited get. A class is scanned only if it carries the Interceptor annotation. Its
 * public methods are assigned to phases by name: a before or post prefix plus a case-insensitive
 * pattern, with a flag per phase, while inject uses the pattern alone. Each list is then sorted by
 * the annotation's order array for that phase. InsertUpdateForm reads the insert and update lists
 * through the shared instance.
 */
package com.ly.mybatis.mapperservice.service.core;

import cn.hutool.core.util.ReflectUtil;

import com.ly.mybatis.mapperservice.annotation.Interceptor;
import com.ly.mybatis.mapperservice.holder.CacheHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.core.annotation.AnnotationUtils;

public class InterceptorCache extends CacheHolder<Class<?>, Map<String, List<Method>>> {

    /**
     * produce puts all nine keys into every map, so the getters find a list for any produced key.
     */
    public static final String BEFORE_INSERT = "before_insert";
    public static final String POST_INSERT = "post_insert";
    public static final String BEFORE_UPDATE = "before_update";
    public static final String POST_UPDATE = "post_update";
    public static final String BEFORE_DELETE = "before_delete";
    public static final String POST_DELETE = "post_delete";
    public static final String BEFORE_WRAPPER = "before_wrapper";
    public static final String POST_WRAPPER = "post_wrapper";
    public static final String INJECT = "inject";

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final InterceptorCache instance = new InterceptorCache();
    public static InterceptorCache getInstance() {
        return instance;
    }

    public List<Method> getBeforeInserts(Class<?> clazz) {
        return get(clazz).get(BEFORE_INSERT);
    }

    public List<Method> getPostInserts(Class<?> clazz) {
        return get(clazz).get(POST_INSERT);
    }

    public List<Method> getBeforeUpdates(Class<?> clazz) {
        return get(clazz).get(BEFORE_UPDATE);
    }

    public List<Method> getPostUpdates(Class<?> clazz) {
        return get(clazz).get(POST_UPDATE);
    }

    public List<Method> getBeforeDeletes(Class<?> clazz) {
        return get(clazz).get(BEFORE_DELETE);
    }

    public List<Method> getPostDeletes(Class<?> clazz) {
        return get(clazz).get(POST_DELETE);
    }

    public List<Method> getBeforeWrappers(Class<?> clazz) {
        return get(clazz).get(BEFORE_WRAPPER);
    }

    public List<Method> getPostWrappers(Class<?> clazz) {
        return get(clazz).get(POST_WRAPPER);
    }

    public List<Method> getInjects(Class<?> clazz) {
        return get(clazz).get(INJECT);
    }

    @Override
    public Map<String, List<Method>> produce(Class<?> key) {
        Map<String, List<Method>> interceptors = new HashMap<>();
        interceptors.put(BEFORE_INSERT, new ArrayList<>());
        interceptors.put(POST_INSERT, new ArrayList<>());
        interceptors.put(BEFORE_UPDATE, new ArrayList<>());
        interceptors.put(POST_UPDATE, new ArrayList<>());
        interceptors.put(BEFORE_DELETE, new ArrayList<>());
        interceptors.put(POST_DELETE, new ArrayList<>());
        interceptors.put(BEFORE_WRAPPER, new ArrayList<>());
        interceptors.put(POST_WRAPPER, new ArrayList<>());
        interceptors.put(INJECT, new ArrayList<>());

        // Spring's findAnnotation also finds the annotation on superclasses, on interfaces, and as
        // a meta-annotation.
        Interceptor interceptor = AnnotationUtils.findAnnotation(key, Interceptor.class);
        if (interceptor != null) {
            // Only public methods are scanned, so a non-public method is never registered as a
            // hook. Without the annotation, every list stays empty and callers loop zero times.
            Method[] methods = ReflectUtil.getPublicMethods(key);
            for (Method method : methods) {
                // One method can be added to several lists, for example when its name matches both
                // the insert and update patterns.
                processInterceptors(interceptor, method, interceptors);
            }
            // Sorting must come after every method has been classified, because it replaces each
            // list with a sorted copy.
            processOrder(interceptor, interceptors);
        }
        return interceptors;
    }

    private void processInterceptors(Interceptor interceptor, Method method, Map<String, List<Method>> interceptors) {
        processInsert(interceptor, method, interceptors);
        processUpdate(interceptor, method, interceptors);
        processDelete(interceptor, method, interceptors);
        processWrapper(interceptor, method, interceptors);
        processInject(interceptor, method, interceptors);
    }

    private void processInsert(Interceptor interceptor, Method method, Map<String, List<Method>> interceptors) {
        processHelper(interceptor.insert(), interceptor.beforePrefix(), interceptor.postPrefix(),
                interceptor.insertPattern(), method, interceptors.get(BEFORE_INSERT), interceptors.get(POST_INSERT));
    }

    private void processUpdate(Interceptor interceptor, Method method, Map<String, List<Method>> interceptors) {
        processHelper(interceptor.update(), interceptor.beforePrefix(), interceptor.postPrefix(),
                interceptor.updatePattern(), method, interceptors.get(BEFORE_UPDATE), interceptors.get(POST_UPDATE));
    }

    private void processDelete(Interceptor interceptor, Method method, Map<String, List<Method>> interceptors) {
        processHelper(interceptor.delete(), interceptor.beforePrefix(), interceptor.postPrefix(),
                interceptor.deletePattern(), method, interceptors.get(BEFORE_DELETE), interceptors.get(POST_DELETE));
    }

    private void processWrapper(Interceptor interceptor, Method method, Map<String, List<Method>> interceptors) {
        processHelper(interceptor.wrapper(), interceptor.beforePrefix(), interceptor.postPrefix(),
                interceptor.wrapperPattern(), method, interceptors.get(BEFORE_WRAPPER), interceptors.get(POST_WRAPPER));
    }

    private void processInject(Interceptor interceptor, Method method, Map<String, List<Method>> interceptors) {
        // Unlike the other phases, inject checks no prefix. Example: with injectPattern "inject",
        // a method named "loadINJECTED" matches because both sides are upper-cased.
        if (interceptor.inject() && method.getName().toUpperCase().contains(interceptor.injectPattern().toUpperCase())) {
            interceptors.get(INJECT).add(method);
        }
    }

    private void processOrder(Interceptor interceptor, Map<String, List<Method>> interceptors) {
        // Maps each method name to its index in the array, e.g. {"b","a"} gives b=0, a=1.
        // Collectors.toMap throws IllegalStateException if a name appears twice in one array.
        Map<String, Integer> insertOrder = IntStream.range(0, interceptor.insertOrder().length)
                .boxed()
                .collect(Collectors.toMap(i -> interceptor.insertOrder()[i], Function.identity()));
        Map<String, Integer> updateOrder = IntStream.range(0, interceptor.updateOrder().length)
                .boxed()
                .collect(Collectors.toMap(i -> interceptor.updateOrder()[i], Function.identity()));
        Map<String, Integer> deleteOrder = IntStream.range(0, interceptor.deleteOrder().length)
                .boxed()
                .collect(Collectors.toMap(i -> interceptor.deleteOrder()[i], Function.identity()));
        Map<String, Integer> wrapperOrder = IntStream.range(0, interceptor.wrapperOrder().length)
                .boxed()
                .collect(Collectors.toMap(i -> interceptor.wrapperOrder()[i], Function.identity()));
        Map<String, Integer> injectOrder = IntStream.range(0, interceptor.injectOrder().length)
                .boxed()
                .collect(Collectors.toMap(i -> interceptor.injectOrder()[i], Function.identity()));

        interceptors.put(BEFORE_INSERT, order(insertOrder, interceptors.get(BEFORE_INSERT)));
        // Before and post lists share one order map, so a single array ranks the hooks of both
        // sides of a phase.
        interceptors.put(POST_INSERT, order(insertOrder, interceptors.get(POST_INSERT)));
        interceptors.put(BEFORE_UPDATE, order(updateOrder, interceptors.get(BEFORE_UPDATE)));
        interceptors.put(POST_UPDATE, order(updateOrder, interceptors.get(POST_UPDATE)));
        interceptors.put(BEFORE_DELETE, order(deleteOrder, interceptors.get(BEFORE_DELETE)));
        interceptors.put(POST_DELETE, order(deleteOrder, interceptors.get(POST_DELETE)));
        interceptors.put(BEFORE_WRAPPER, order(wrapperOrder, interceptors.get(BEFORE_WRAPPER)));
        interceptors.put(POST_WRAPPER, order(wrapperOrder, interceptors.get(POST_WRAPPER)));
        interceptors.put(INJECT, order(injectOrder, interceptors.get(INJECT)));
    }

    /**
     * Names found in the map sort by their index, and all other methods get orders.size(), which
     * places them after every named one. With {"b","a"}, the ranks are b=0, a=1 and any other
     * method 2. Names match exactly, including case. Overloads share a rank, and sorted keeps the
     * scan order for ties because the stream is ordered.
     */
    private List<Method> order(Map<String, Integer> orders, List<Method> orderList) {
        return orderList.parallelStream()
                .sorted(Comparator.comparingInt(m -> orders.getOrDefault(m.getName(), orders.size())))
                .collect(Collectors.toList());
    }

    /**
     * When enabled is false, the phase collects nothing for this class.
     */
    private void processHelper(boolean enabled, String beforePrefix, String postPrefix, String pattern,
                               Method method, List<Method> befores, List<Method> posts) {
        // The before and post checks are independent ifs, so a name can be added to both lists.
        // The prefix test is case-sensitive, while the pattern test ignores case. Example: with
        // beforePrefix "before" and pattern "insert", "beforeInsertUser" is added to befores, but
        // "BeforeInsertUser" is not.
        if (enabled) {
            if (method.getName().startsWith(beforePrefix) && method.getName().toUpperCase().contains(pattern.toUpperCase())) {
                befores.add(method);
            }
            if (method.getName().startsWith(postPrefix) && method.getName().toUpperCase().contains(pattern.toUpperCase())) {
                posts.add(method);
            }
        }
    }
}

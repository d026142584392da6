/*
 * Deletes entities either by a query wrapper or by a collection of ids. It first reads the
 * matching rows, so that interceptor hooks can be handed them before and after the delete.
 * interceptDelete looks up an interceptor's before-delete or after-delete methods through
 * InterceptorCache and invokes each one reflectively.
 */
package com.ly.mybatis.mapperservice.service.core;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

public interface Delete<Mapper extends BaseMapper<Entity>, Entity, Vo, Form, ConditionForm> extends Base<Mapper, Entity, Vo, Form, ConditionForm> {

    /**
     * Any exception, including one thrown by a hook, becomes false. True does not mean a row was
     * removed: an empty match skips the delete but still runs the post hooks and returns true.
     */
    default boolean delete(Wrapper<Entity> wrapper) {
        try {
            Object[] interceptors = getInterceptors();
            List<Entity> entities = getBaseMapper().selectList(wrapper);
            for (Object interceptor : interceptors) {
                interceptDelete(interceptor, entities, true);
            }
            if (entities != null && !entities.isEmpty()) {
                getBaseMapper().delete(wrapper);
            }
            for (Object interceptor : interceptors) {
                interceptDelete(interceptor, entities, false);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The flow is the same, keyed by ids: selectBatchIds supplies the rows for the hooks and
     * deleteBatchIds removes them.
     */
    default boolean delete(Collection<? extends Serializable> ids) {
        try {
            Object[] interceptors = getInterceptors();
            List<Entity> entities = getBaseMapper().selectBatchIds(ids);
            for (Object interceptor : interceptors) {
                interceptDelete(interceptor, entities, true);
            }
            if (entities != null && !entities.isEmpty()) {
                getBaseMapper().deleteBatchIds(ids);
            }
            for (Object interceptor : interceptors) {
                interceptDelete(interceptor, entities, false);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    default void interceptDelete(Object interceptor, Collection<Entity> entities, boolean before) {
        List<Method> methods;
        if (before) {
            methods = InterceptorCache.getInstance().getBeforeDeletes(interceptor.getClass());
        } else {
            methods = InterceptorCache.getInstance().getPostDeletes(interceptor.getClass());
        }
        for (Method method : methods) {
            // Every parameter whose type can hold the collection's runtime class receives the
            // collection, and the rest stay null. Example: for a hook taking (List, String) called
            // with an ArrayList, the List gets the entities and the String gets null.
            Object[] param = new Object[method.getParameterCount()];
            for (int i = 0; i < param.length; i++) {
                if (method.getParameterTypes()[i].isAssignableFrom(entities.getClass())) {
                    param[i] = entities;
                }
            }
            try {
                method.invoke(interceptor, param);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // When a hook throws, the cause is the hook's own exception, rethrown wrapped in a
                // RuntimeException; any other error is the cause itself.
                throw new RuntimeException(e instanceof InvocationTargetException ? e.getCause() : e);
            }
        }
    }

}

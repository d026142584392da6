/*
 * Builds an entity from a form and inserts or updates it through the inherited insert and update
 * calls, running interceptor hooks before and after each write. Every write method copies the
 * form's non-null properties into a new entity instance. It then passes the form and that entity
 * to each interceptor's before-hooks, performs the write, and passes the form and the result's
 * entity to the post-hooks. The hook methods for each interceptor class come from the shared
 * InterceptorCache, and arguments are bound by type. insertOrUpdateForm chooses between insertForm
 * and the single-argument updateForm by testing whether a matching row exists.
 */
package com.ly.mybatis.mapperservice.service.core;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.util.ReflectUtil;

import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;
import com.ly.mybatis.mapperservice.table.TableInfo;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public interface InsertUpdateForm<Mapper extends BaseMapper<Entity>, Entity, Vo, Form, ConditionForm>
        extends
        InsertUpdate<Mapper, Entity, Vo, Form, ConditionForm> {

    /**
     * 存在修改,不存在新增
     *
     * @param form 表单
     * @return {@link Result}
     */
    default Result<Entity> insertOrUpdateForm(Form form) {
        // A fresh entity is built on each call; properties that are null on the form, or fail to
        // copy, leave the entity's own defaults in place.
        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
        BeanUtil.copyProperties(form, entity, CopyOptions.create().ignoreError().ignoreNullValue());

        Result<Entity> rtn = new Result<>();
        // The wrapper is built from this copy only for the existence test; the chosen branch
        // copies the form again into its own entity. A failed wrapper result stops here with
        // success false and its message.
        Result<AbstractWrapper<Entity, String, ?>> result = getEntityWrapper(null, entity);
        if (!result.isSuccess()) {
            return rtn.setSuccess(false).setMessage(result.getMessage());
        }
        if (getBaseMapper().exists(result.get())) {
            return updateForm(form);
        }
        return insertForm(form);
    }

    /**
     * 新增
     *
     * @param form 表单
     * @return {@link Result}
     */
    default Result<Entity> insertForm(Form form) {
        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
        BeanUtil.copyProperties(form, entity, CopyOptions.create().ignoreError().ignoreNullValue());

        // The array is read once, so the same interceptor objects get both the before-hooks and
        // the post-hooks, in array order.
        Object[] interceptors = this.getInterceptors();
        for (Object interceptor : interceptors) {
            // Before-hooks receive the same entity instance that is then inserted, so any change
            // they make to it is written.
            this.interceptSave(interceptor, form, entity, true);
        }
        Result<Entity> result = this.insert(entity);
        for (Object interceptor : interceptors) {
            // Post-hooks get the entity held by the insert result, not necessarily the instance
            // built above.
            this.interceptSave(interceptor, form, result.get(), false);
        }
        return result;
    }

    /**
     * 根据wrapper条件更新
     *
     * @param form    表单
     * @param wrapper 更新条件
     * @return {@link Result}
     */
    default Result<Entity> updateForm(Form form, Wrapper<Entity> wrapper) {
        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
        BeanUtil.copyProperties(form, entity, CopyOptions.create().ignoreError().ignoreNullValue());

        Object[] interceptors = this.getInterceptors();
        for (Object interceptor : interceptors) {
            // The form's properties are copied first, so a before-hook can still change the entity
            // before the wrapper-based update uses it.
            this.interceptUpdate(interceptor, form, entity, true);
        }
        Result<Entity> result = this.update(entity, wrapper);
        for (Object interceptor : interceptors) {
            this.interceptUpdate(interceptor, form, result.get(), false);
        }
        return result;
    }

    /**
     * 根据主键更新
     *
     * @param id   {@link Serializable} 主键
     * @param form 表单
     * @return {@link Result}
     */
    default Result<Entity> updateForm(Serializable id, Form form) {
        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
        BeanUtil.copyProperties(form, entity, CopyOptions.create().ignoreError().ignoreNullValue());
        TableInfo tableInfo = MyBatisTableUtil.getTableInfo(getEntityClass());
        // If table info and its primary field are both found, the key field is set to id,
        // overriding any key copied from the form; otherwise the entity keeps the copied values.
        Optional.ofNullable(tableInfo).map(TableInfo::getPrimaryFieldInfo)
                .ifPresent(tableFieldInfo -> tableFieldInfo.setValue(entity, id));
        Object[] interceptors = this.getInterceptors();
        for (Object interceptor : interceptors) {
            this.interceptUpdate(interceptor, form, entity, true);
        }
        Result<Entity> result = this.update(id, entity);
        for (Object interceptor : interceptors) {
            this.interceptUpdate(interceptor, form, result.get(), false);
        }
        return result;
    }

    /**
     * 根据form对应属性更新
     *
     * @param form 表单
     * @return {@link Result}
     */
    default Result<Entity> updateForm(Form form) {
        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
        BeanUtil.copyProperties(form, entity, CopyOptions.create().ignoreError().ignoreNullValue());
        Object[] interceptors = this.getInterceptors();
        for (Object interceptor : interceptors) {
            // This variant passes no id or wrapper, so the update depends only on what was copied
            // from the form and changed by the before-hooks.
            this.interceptUpdate(interceptor, form, entity, true);
        }
        Result<Entity> result = this.update(entity);
        for (Object interceptor : interceptors) {
            this.interceptUpdate(interceptor, form, result.get(), false);
        }
        return result;
    }

    /**
     * Chooses the before-insert or post-insert list for the interceptor's runtime class, then
     * calls each method in the list's cached order.
     */
    default void interceptSave(Object interceptor, Form form, Entity entity, boolean before) {
        List<Method> methods;
        if (before) {
            methods = InterceptorCache.getInstance().getBeforeInserts(interceptor.getClass());
        } else {
            methods = InterceptorCache.getInstance().getPostInserts(interceptor.getClass());
        }
        for (Method method : methods) {
            // Each parameter position, left to right, takes the first remaining candidate (form,
            // then entity) whose runtime class fits. Each candidate fills at most one position,
            // and unmatched positions stay null. Example: hook(Entity e, Form f) binds e to
            // entity, then f to form. A hook(Object a, Object b) gets form then entity. getClass
            // is called on each candidate, so neither may be null.
            Object[] param = new Object[method.getParameterCount()];
            List<Object> list = new ArrayList<>(Arrays.asList(form, entity));
            for (int i = 0; i < param.length; i++) {
                for (Iterator<Object> iterator = list.iterator(); iterator.hasNext(); ) {
                    Object o = iterator.next();
                    if (method.getParameterTypes()[i].isAssignableFrom(o.getClass())) {
                        param[i] = o;
                        iterator.remove();
                        break;
                    }
                }
            }
            try {
                // An InvocationTargetException is unwrapped, so callers see the hook's own
                // exception as the cause; any other error is the cause itself.
                method.invoke(interceptor, param);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e instanceof InvocationTargetException ? e.getCause() : e);
            }
        }
    }

    /**
     * Same binding and invocation as interceptSave, but it reads the before-update and post-update
     * lists; all three updateForm variants use it.
     */
    default void interceptUpdate(Object interceptor, Form form, Entity entity, boolean before) {
        List<Method> methods;
        if (before) {
            methods = InterceptorCache.getInstance().getBeforeUpdates(interceptor.getClass());
        } else {
            methods = InterceptorCache.getInstance().getPostUpdates(interceptor.getClass());
        }
        for (Method method : methods) {
            Object[] param = new Object[method.getParameterCount()];
            List<Object> list = new ArrayList<>(Arrays.asList(form, entity));
            for (int i = 0; i < param.length; i++) {
                for (Iterator<Object> iterator = list.iterator(); iterator.hasNext(); ) {
                    Object o = iterator.next();
                    if (method.getParameterTypes()[i].isAssignableFrom(o.getClass())) {
                        param[i] = o;
                        iterator.remove();
                        break;
                    }
                }
            }
            try {
                method.invoke(interceptor, param);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e instanceof InvocationTargetException ? e.getCause() : e);
            }
        }
    }
}

/*
 * Builds and runs read queries on a MyBatis-Plus mapper and returns the rows converted to the Vo
 * type inside a Result. Methods taking a ConditionForm copy the form onto an entity for equality
 * conditions. wrapperByForm then adds IN conditions from the form's collection fields and lets
 * interceptor methods rewrite the wrapper before and after. After loading, autoInject hands the Vo
 * list to each interceptor's inject methods, whose return values are ignored. Their state lives in
 * GlobalContext, keyed by Vo class and by inject method, and is shared by nested calls until the
 * outermost autoInjectHelper call clears it.
 */
package com.ly.mybatis.mapperservice.service.core;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.util.ReflectUtil;

import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.model.Tuple;
import com.ly.mybatis.mapperservice.service.context.GlobalContext;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.BeanUtils;

/**
 * All methods are defaults built on Base's getBaseMapper, getEntityClass, getVoClass, getEntityKey
 * and getInterceptors; Entity rows are converted to Vo by copying properties with matching names.
 */
public interface Select<Mapper extends BaseMapper<Entity>,
        Entity,
        Vo,
        Form,
        ConditionForm>
    extends Base<Mapper, Entity, Vo, Form, ConditionForm> {

    /**
     * Runs either the before or the after wrapper methods that InterceptorCache lists for the
     * interceptor's class, in list order, each receiving the wrapper returned by the previous one.
     * Any exception, including one thrown inside an interceptor method, is wrapped in a
     * RuntimeException and propagates out of wrapperByForm to the caller.
     */
    default Wrapper<Entity> interceptWrapper(Object interceptor,
                                             Wrapper<Entity> wrapper,
                                             ConditionForm form,
                                             boolean before) {
        List<Method> methods;
        if (before) {
            methods = InterceptorCache.getInstance().getBeforeWrappers(interceptor.getClass());
        } else {
            methods = InterceptorCache.getInstance().getPostWrappers(interceptor.getClass());
        }

        for (Method method : methods) {
            try {
                // Arguments are matched by type, not position: for a method declared (MyForm f,
                // QueryWrapper<E> w), slot 0 gets the form and slot 1 the wrapper. A parameter
                // that matches neither stays null, and each argument is used at most once.
                Object[] param = new Object[method.getParameterCount()];
                List<Object> list = new ArrayList<>(Arrays.asList(wrapper, form));

                // match each parameter to the first remaining argument of a compatible type
                for (int i = 0; i < param.length; i++) {
                    Iterator<Object> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        Object o = iterator.next();
                        if (method.getParameterTypes()[i].isAssignableFrom(o.getClass())) {
                            param[i] = o;
                            iterator.remove();
                            break;
                        }
                    }
                }

                // The method's return value becomes the wrapper for the next method and for the
                // caller.
                wrapper = (Wrapper<Entity>) method.invoke(interceptor, param);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return wrapper;
    }

    /**
     * Returns a Result holding the finished wrapper, or null when a mapped collection field of the
     * form is empty; callers take null to mean no row can match and skip the query. A null wrapper
     * argument is replaced by an empty QueryWrapper. The order is before-interceptors, then one IN
     * condition per non-empty mapped collection field, then after-interceptors.
     */
    default Result<Wrapper<Entity>> wrapperByForm(AbstractWrapper<Entity, String, ? extends Wrapper<Entity>> wrapper, ConditionForm form) {
        if (wrapper == null) {
            wrapper = new QueryWrapper<>();
        }

        Object[] interceptors = getInterceptors();
        for (Object interceptor : interceptors) {
            wrapper = (AbstractWrapper<Entity, String, ? extends Wrapper<Entity>>)
                    interceptWrapper(interceptor, wrapper, form, true);
        }

        // Only non-null Collection fields are used here; scalar form values reach the query
        // through the entity that the callers copy from the form into the QueryWrapper.
        Field[] fields = ReflectUtil.getFields(form.getClass());
        // Field names are looked up as keys, and the mapped value is passed as the column argument
        // of in.
        Map<String, String> tableMap = MyBatisTableUtil.getTableFieldMap(getEntityClass());
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object value = field.get(form);
                if (value == null) {
                    continue;
                }

                // The first rule below that hits wins. For example, ids becomes id when id is a
                // key. For statuses, the first rule tries statuse, and the second then gives
                // status. Categories becomes category, leaves becomes leaf, and knives becomes
                // knife through the fe rule. A name that no rule rewrites is checked as it stands.
                String name = field.getName();
                Class<?> type = field.getType();
                if (!Collection.class.isAssignableFrom(type)) {
                    continue;
                }

                // map a plural collection field name to its singular table field
                if (name.endsWith("s") && tableMap.containsKey(name.substring(0, name.length() - 1))) {
                    name = name.substring(0, name.length() - 1);
                } else if (name.endsWith("es") && tableMap.containsKey(name.substring(0, name.length() - 2))) {
                    name = name.substring(0, name.length() - 2);
                } else if (name.endsWith("ies") && tableMap.containsKey(name.substring(0, name.length() - 3) + "y")) {
                    name = name.substring(0, name.length() - 3) + "y";
                } else if (name.endsWith("ves") && tableMap.containsKey(name.substring(0, name.length() - 3) + "f")) {
                    name = name.substring(0, name.length() - 3) + "f";
                } else if (name.endsWith("ves") && tableMap.containsKey(name.substring(0, name.length() - 3) + "fe")) {
                    name = name.substring(0, name.length() - 3) + "fe";
                }

                // A collection field whose name, rewritten or not, is not a key is ignored.
                if (!tableMap.containsKey(name)) {
                    continue;
                }

                // An empty collection would match no rows, so the method returns null at once,
                // skipping the after-interceptors. For example, ids = [] yields null, while ids =
                // [1, 2] adds IN (1, 2) on the column mapped for id.
                if (!((Collection<?>) value).isEmpty()) {
                    wrapper.in(tableMap.get(name), (Collection<?>) value);
                } else {
                    return null;
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be read is printed and skipped, and the loop goes on with
                // the next field.
                e.printStackTrace();
            }
        }

        // After-interceptors see the wrapper with the IN conditions already added.
        for (Object interceptor : interceptors) {
            wrapper = (AbstractWrapper<Entity, String, ? extends Wrapper<Entity>>)
                    interceptWrapper(interceptor, wrapper, form, false);
        }

        Result<Wrapper<Entity>> wrapperResult = new Result<>();
        wrapperResult.set(wrapper);
        return wrapperResult;
    }

    /**
     * Feeds each interceptor the list returned for the previous one. The result may hold other Vo
     * instances than the input when keys repeat. formMap holds only the form's non-null properties
     * under their field names, so a missing flag counts as enabled; all=true enables every inject
     * method regardless.
     */
    default List<Vo> autoInject(List<Vo> vos, ConditionForm form, boolean all) {
        Map<String, Object> formMap = form == null ? new HashMap<>() : BeanUtil.beanToMap(form, false, true);
        Object[] interceptors = getInterceptors();
        List<Vo> tempVos = vos;
        if (interceptors != null)
            for (Object interceptor : interceptors) {
                tempVos = autoInjectHelper(interceptor, tempVos, form, formMap, all);
            }
        return tempVos;
    }

    /**
     * Applies one interceptor's inject methods to vos. It returns the list with repeated keys
     * collapsed onto the first Vo instance seen during the current run. A key already handed to a
     * method is not passed to it again within the run, because each method's keys are remembered
     * in a set in GlobalContext. An exception from one method is printed, and the remaining
     * methods still run.
     */
    default List<Vo> autoInjectHelper(Object interceptor,
                                      List<Vo> vos,
                                      ConditionForm form,
                                      Map<String, Object> formMap,
                                      boolean all) {
        try {
            List<Vo> tempVos = vos;
            List<Method> methods = InterceptorCache.getInstance().getInjects(interceptor.getClass());
            if (!methods.isEmpty() && tempVos != null && !tempVos.isEmpty()) {
                for (Method method : methods) {
                    try {
                        // For example, a form property loadTags = false skips an inject method
                        // named loadTags, while a missing or null loadTags property leaves it
                        // enabled.
                        if (all
                                || (boolean) Optional.ofNullable(formMap)
                                .map(map -> map.getOrDefault(method.getName(), true))
                                .map(Object::toString)
                                .map(Boolean::parseBoolean)
                                .orElse(false)) {
                            // The Vo-class map and the per-method key set are created lazily and
                            // shared with nested calls until the outermost call clears
                            // GlobalContext.
                            if (GlobalContext.get(getVoClass()) == null) {
                                GlobalContext.set(getVoClass(), new HashMap<>());
                            }

                            if (GlobalContext.get(method) == null) {
                                GlobalContext.set(method, new HashSet<Serializable>());
                            }
                            Set<Serializable> set = GlobalContext.get(method);
                            Map<Serializable, Vo> voMap = GlobalContext.get(getVoClass());
                            // Each Vo is copied onto a fresh entity so that getEntityKey can read
                            // its key. If getting the key throws, the catch below skips this
                            // method.
                            List<Tuple> tuples = tempVos.parallelStream()
                                    .map(vo -> {
                                        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
                                        BeanUtil.copyProperties(vo, entity, CopyOptions.create().ignoreError().ignoreNullValue());
                                        return Tuple.of(getEntityKey(entity).get(), vo);
                                    })
                                    .collect(Collectors.toList());

                            // reuse already seen vo instances with the same key
                            for (Tuple tuple : tuples) {
                                Serializable key = tuple.getValue(0);
                                // Example: if an enclosing call already stored Vo A under key 7, a
                                // new Vo B with key 7 is replaced by A, so data injected into A is
                                // seen through this list too.
                                if (voMap.containsKey(key)) {
                                    tuple.setValue(1, voMap.get(key));
                                } else {
                                    voMap.put(key, tuple.getValue(1));
                                }
                            }

                            // Collectors.toList keeps encounter order on a parallel stream, so the
                            // list matches the input order with repeated keys replaced by the
                            // shared instance.
                            tempVos = tuples.parallelStream().map(tuple -> (Vo) tuple.getValue(1)).collect(Collectors.toList());

                            // For example, with keys [1, 2] and key 1 already in the set, only the
                            // Vo for key 2 is passed to the method.
                            List<Tuple> injectTuple = tuples.parallelStream()
                                    .filter(tuple -> !set.contains(tuple.getValue(0)))
                                    .collect(Collectors.toList());
                            if (!injectTuple.isEmpty()) {
                                // Keys are recorded before the call, so a nested call made from
                                // inside the method will not pass them to it again.
                                set.addAll(injectTuple.parallelStream().map(tuple -> (Serializable) tuple.getValue(0)).collect(Collectors.toList()));
                                Object[] param = new Object[method.getParameterCount()];
                                // The candidates are the list of Vos to inject and the form. The
                                // null check skips a null form, so a List parameter takes the Vos,
                                // and parameters left unmatched stay null.
                                List<Object> list = new ArrayList<>(Arrays.asList(injectTuple.parallelStream().map(tuple -> tuple.getValue(1)).collect(Collectors.toList()), form));

                                for (int i = 0; i < param.length; i++) {
                                    Iterator<Object> iterator = list.iterator();
                                    while (iterator.hasNext()) {
                                        Object o = iterator.next();
                                        if (o != null && method.getParameterTypes()[i].isAssignableFrom(o.getClass())) {
                                            param[i] = o;
                                            iterator.remove();
                                            break;
                                        }
                                    }
                                }

                                // The method can only affect the result by changing the Vo
                                // instances it receives, which are the same objects that tempVos
                                // holds.
                                method.invoke(interceptor, param);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return tempVos;
        } finally {
            // clear the shared context only when leaving the outermost call of this method
            StackTraceElement[] stackTraces = new Exception().getStackTrace();
            // anchor is this method's own frame. Counting frames with the same class and method
            // name shows whether an enclosing autoInjectHelper call is still on the stack.
            StackTraceElement anchor = stackTraces[0];
            if (Stream.of(stackTraces).parallel().filter(
                    stackTraceElement ->
                            Objects.equals(anchor.getClassName(), stackTraceElement.getClassName())
                                    && Objects.equals(anchor.getMethodName(), stackTraceElement.getMethodName())
            ).count() == 1) {
                // After this, the next top-level call recreates the Vo map and key sets through
                // the null checks above.
                GlobalContext.clear();
            }
        }
    }

    /**
     * Loads one row by primary key and copies it onto a new Vo, ignoring null values and copy
     * errors. A missing row throws inside the try, so the result fails with the root cause
     * message, just as a mapper error does. Injection runs only when the result is not empty and
     * all is true, with no form, so every inject method applies.
     */
    @SuppressWarnings("unchecked")
    default Result<Vo> detail(Serializable id, boolean all) {
        Result<Vo> result = new Result<>();
        try {
            Entity entity = getBaseMapper().selectById(id);
            if (entity == null)
                throw new RuntimeException("数据库不存在该数据");
            Vo vo = ReflectUtil.newInstanceIfPossible(getVoClass());
            BeanUtil.copyProperties(entity, vo, CopyOptions.create().ignoreError().ignoreNullValue());
            result.set(vo);
            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(ExceptionUtil.getRootCauseMessage(e));
        }
        if (!result.isEmpty() && all) {
            result.set(autoInject(Collections.singletonList(result.get()), null, true).get(0));
        }
        return result;
    }


    /**
     * Injects with all=true, so every inject method runs.
     */
    default Result<Vo> detail(Serializable id) {
        return detail(id, true);
    }


    /**
     * Spring's BeanUtils.copyProperties copies matching form properties onto the entity, nulls
     * included, and QueryWrapper by default uses the entity's non-null fields as equality
     * conditions. A null wrapper result, caused by an empty collection field, is reported as a
     * failure with a fixed message. The query runs without injection; injection then runs once
     * with the form, so form flags choose the inject methods.
     */
    default Result<Vo> detail(ConditionForm form) {
        Result<Vo> result = new Result<>();
        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
        BeanUtils.copyProperties(form, entity);
        Result<Wrapper<Entity>> wrapperResult = wrapperByForm(new QueryWrapper<>(entity), form);
        if (wrapperResult == null || wrapperResult.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("无法获取wrapper");
            return result;
        } else {
            if (wrapperResult.isSuccess()) {
                result = detail(wrapperResult.get(), false);
            } else {
                result.setSuccess(false);
                result.setMessage(wrapperResult.getMessage());
            }

            if (!result.isEmpty()) {
                result.set(autoInject(Collections.singletonList(result.get()), form, false).get(0));
            }

            return result;
        }
    }

    /**
     * Runs list without injection and takes the first row. Zero rows give failure with no value.
     * More than one row keeps the first but marks failure with a fixed message, so callers must
     * check isSuccess even when a value is present.
     */
    default Result<Vo> detail(Wrapper<Entity> wrapper, boolean all) {
        Result<List<Vo>> list = list(wrapper, false);
        Result<Vo> result = new Result<>();
        if (list.isSuccess()) {
            if (list.get().isEmpty()) {
                result.setSuccess(false);
                result.set(null);
            } else {
                result.set(list.get().get(0));
                if (list.get().size() > 1) {
                    result.setSuccess(false);
                    result.setMessage("不止一条记录");
                }
            }
        } else {
            result.setSuccess(false);
            result.setMessage(list.getMessage());
        }

        if (!result.isEmpty() && all) {
            result.set(autoInject(Collections.singletonList(result.get()), null, true).get(0));
        }

        return result;
    }

    default Result<Vo> detail(Wrapper<Entity> wrapper) {
        return detail(wrapper, true);
    }

    /**
     * 根据id批量查询
     *
     * @param ids 主键ID列表(不能为 null 以及 empty)
     * @param all 是否包装元素
     * @return 数据列表
     */
    default Result<List<Vo>> list(Collection<? extends Serializable> ids, boolean all) {
        // Any exception, from the mapper or from copying, becomes a failed result carrying the
        // root cause message.
        Result<List<Vo>> result = new Result<>();
        try {
            List<Entity> entities = getBaseMapper().selectBatchIds(ids);
            List<Vo> vos = BeanUtil.copyToList(entities, getVoClass());
            if (all) {
                vos = autoInject(vos, null, true);
            }
            result.set(vos);
            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(ExceptionUtil.getRootCauseMessage(e));
        }
        return result;
    }

    /**
     * Unlike detail(form), this copies with hutool, ignoring null values and errors. A null
     * wrapper result yields success with an empty list, since an empty IN collection matches
     * nothing.
     */
    default Result<List<Vo>> list(ConditionForm form) {
        Result<List<Vo>> result = new Result<>();
        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
        BeanUtil.copyProperties(form, entity, CopyOptions.create().ignoreError().ignoreNullValue());
        Result<Wrapper<Entity>> wrapperResult = wrapperByForm(new QueryWrapper<>(entity), form);
        if (wrapperResult == null || wrapperResult.isEmpty()) {
            result.setSuccess(true);
            result.set(new LinkedList<>());
            return result;
        } else {
            if (wrapperResult.isSuccess()) {
                result = list(wrapperResult.get(), false);
            }
            if (!result.isEmpty()) {
                // Injection uses the form with all=false, so a form property named like an inject
                // method can switch it off.
                result.set(autoInject(result.get(), form, false));
            }
            return result;
        }
    }

    /**
     * On failure an empty list is set, so get() still returns a list.
     */
    default Result<List<Vo>> list(Wrapper<Entity> wrapper, boolean all) {
        Result<List<Vo>> result = new Result<>();
        try {
            List<Entity> entities = getBaseMapper().selectList(wrapper);
            List<Vo> vos = BeanUtil.copyToList(entities, getVoClass());
            if (all) {
                vos = autoInject(vos, null, true);
            }
            result.set(vos);
            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(ExceptionUtil.getRootCauseMessage(e));
            result.set(new ArrayList<>());
        }
        return result;
    }

    /**
     * 根据 entity 条件获取查询总记录数
     *
     * @param wrapper 实体对象封装操作类（可以为 null）
     * @return 查询总记录数
     */
    default long count(Wrapper<Entity> wrapper) {
        // SqlHelper.retCount maps a null count to 0. A failure is thrown to the caller.
        return SqlHelper.retCount(getBaseMapper().selectCount(wrapper));
    }

    /**
     * defaultPage keeps the requested current and size with total 0. It is returned as a
     * successful empty page when wrapperByForm gives null. Otherwise the page is queried without
     * injection, and its records are then injected with the form.
     */
    default Result<IPage<Vo>> page(IPage<Vo> page, ConditionForm form) {
        Result<IPage<Vo>> result = new Result<>();
        IPage<Vo> defaultPage = new Page<>(page.getCurrent(), page.getSize(), 0);
        Entity entity = ReflectUtil.newInstanceIfPossible(getEntityClass());
        BeanUtil.copyProperties(form, entity, CopyOptions.create().ignoreError().ignoreNullValue());
        Result<Wrapper<Entity>> wrapperResult = wrapperByForm(new QueryWrapper<>(entity), form);
        if (wrapperResult == null || wrapperResult.isEmpty()) {
            result.setSuccess(true);
            result.set(defaultPage);
            return result;
        } else {
            if (wrapperResult.isSuccess()) {
                result = page(page, wrapperResult.get(), false);
            } else {
                result.setSuccess(false);
                result.setMessage(wrapperResult.getMessage());
            }

            if (!result.isEmpty()) {
                result.get().setRecords(autoInject(result.get().getRecords(), form, false));
            }

            return result;
        }
    }

    /**
     * 根据 entity 条件，查询全部记录（并翻页）
     *
     * @param page    分页查询条件
     * @param wrapper 实体对象封装操作类（可以为 null）
     * @param all     是否包装元素
     */
    default Result<IPage<Vo>> page(IPage<Vo> page, Wrapper<Entity> wrapper, boolean all) {
        // The entity Page takes only current, size and orders from the given page. The Vo page
        // copies current, size and total from the page selectPage returns, and the records are
        // converted one by one.
        Result<IPage<Vo>> result = new Result<>();
        try {
            Page<Entity> search = new Page<>(page.getCurrent(), page.getSize());
            search.setOrders(page.orders());
            Page<Entity> entityPage = getBaseMapper().selectPage(search, wrapper);
            Page<Vo> voPage = new Page<>(entityPage.getCurrent(), entityPage.getSize(), entityPage.getTotal());
            List<Vo> vos = BeanUtil.copyToList(entityPage.getRecords(), getVoClass());
            if (all) {
                vos = autoInject(vos, null, true);
            }
            voPage.setRecords(vos);
            result.set(voPage);
            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(ExceptionUtil.getRootCauseMessage(e));
        }
        return result;
    }

}

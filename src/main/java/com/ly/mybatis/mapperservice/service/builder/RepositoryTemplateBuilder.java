/*
 * Gathers a mapper's metadata and turns it into a cglib subclass of RepositoryTemplate. parse()
 * must run first: it resolves the mapper interface, then the entity from its BaseMapper generic,
 * then the entity's vo, form and condition-form types, its index fields and the matching
 * interceptors. It stores each result under a getter name through put. getTemplate then builds the
 * proxy, whose callback filter sends each stored getter name to a FixedValue returning that
 * object, Object's own methods to NoOp, and every other method to an interceptor that runs the
 * inherited implementation.
 */
package com.ly.mybatis.mapperservice.service.builder;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.ly.mybatis.mapperservice.annotation.Interceptor;
import com.ly.mybatis.mapperservice.annotation.Relation;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;
import com.ly.mybatis.mapperservice.table.TableFieldInfo;
import com.ly.mybatis.mapperservice.table.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.FixedValue;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.NoOp;

import org.springframework.context.ApplicationContext;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.Order;

/**
 * Builds a cglib-backed {@link RepositoryTemplate} for a mapper.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class RepositoryTemplateBuilder {

    private final ApplicationContext applicationContext;
    private final BaseMapper mapper;

    // Maps a getter name to its position in cache, which is also the position of its FixedValue in
    // the callback array built by getCallbacks.
    private final Map<String, Integer> indexMap = new HashMap<>();
    // Values in put order; entry i becomes callbacks[i], so this list and indexMap must stay
    // aligned.
    private final List<Object> cache = new ArrayList<>();

    private Class<?> mapperClass;
    private Class<?> entityClass;
    private Class<?> voClass;
    private Class<?> formClass;
    private Class<?> conditionFormClass;
    private Result<List<TableFieldInfo>> indexes;
    private Object[] interceptors;


    public RepositoryTemplateBuilder(ApplicationContext applicationContext, BaseMapper mapper) {
        this.applicationContext = applicationContext;
        this.mapper = mapper;
    }


    // The order of the parse steps matters: entity resolution reads mapperClass, the table lookups
    // read entityClass, and the interceptor filter reads getEntityClass(). A second call would
    // append eight more cache entries while indexMap points only at the newer ones.
    public void parse() {
        parseMapperClass();
        parseEntityClass();
        parseVoClass();
        parseFormClass();
        parseConditionFormClass();
        parseIndexes();
        parseInterceptors();

        put("getBaseMapper", mapper);
        put("getMapperClass", mapperClass);
        put("getEntityClass", entityClass);
        put("getVoClass", voClass);
        put("getFormClass", formClass);
        put("getConditionFormClass", conditionFormClass);
        put("getIndexes", indexes);
        put("getInterceptors", interceptors);
    }


    // Depends on parse() having filled cache, since both the filter indices and the callback count
    // derive from it; each call creates a new proxy that returns the same cached objects.
    public RepositoryTemplate getTemplate() {
        // Create enhancer
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(RepositoryTemplate.class);
        enhancer.setCallbackFilter(getCallbackFilter());
        enhancer.setCallbacks(getCallbacks());
        return (RepositoryTemplate) enhancer.create();
    }


    public Class<?> getEntityClass() {
        return entityClass;
    }


    public Class<?> getVoClass() {
        return voClass;
    }


    public Class<?> getFormClass() {
        return formClass;
    }


    public Class<?> getConditionFormClass() {
        return conditionFormClass;
    }


    // The mapper object's own interfaces are searched, whether it is a JDK proxy or not, and the
    // first one extending BaseMapper is used. If none does, mapperClass is left null.
    private void parseMapperClass() {
        // The mapper class's interfaces are searched, whether it is a JDK proxy or not, and the
        // first one extending BaseMapper is used. If none does, mapperClass is left null.
        for (Class<?> anInterface : mapper.getClass().getInterfaces()) {
            if (BaseMapper.class.isAssignableFrom(anInterface)) {
                this.mapperClass = anInterface;
                return;
            }
        }
    }


    // Reads the first type argument of BaseMapper as implemented by the mapper interface, e.g.
    // UserMapper extends BaseMapper<User> yields User.
    private void parseEntityClass() {
        this.entityClass = ResolvableType.forClass(mapperClass)
                                         .as(BaseMapper.class)
                                         .resolveGeneric(0);
    }


    private void parseVoClass() {
        this.voClass = MyBatisTableUtil.getTableInfo(entityClass).getVoType();
    }


    private void parseFormClass() {
        this.formClass = MyBatisTableUtil.getTableInfo(entityClass).getFormType();
    }


    private void parseConditionFormClass() {
        this.conditionFormClass = MyBatisTableUtil.getTableInfo(entityClass).getConditionFormType();
    }


    // Uses the same rules as Base.getIndexes, but evaluates them once here so the proxy's
    // getIndexes returns this stored Result on every call.
    private void parseIndexes() {

        Result<List<TableFieldInfo>> result = new Result<>();
        TableInfo tableInfo = MyBatisTableUtil.getTableInfo(entityClass);
        if (tableInfo == null) {
            result.setSuccess(false);
            result.setMessage("tableInfo不能为空, entity:" + entityClass.getName());
            this.indexes = result;
            return;
        }

        Relation relation = AnnotationUtils.findAnnotation(entityClass, Relation.class);
        List<TableFieldInfo> indexes = new ArrayList<>();
        if (relation == null || relation.indexes().length == 0) {
            if (tableInfo.getPrimaryFieldInfo() == null) {
                result.setSuccess(false);
                result.setMessage("没有主键,entity:" + entityClass.getName());
                this.indexes = result;
                return;
            }
            indexes.add(tableInfo.getPrimaryFieldInfo());
        } else {
            // The resulting list follows tableInfo's field order, not the annotation order. Names
            // that match no property are ignored, so if none match the result is still successful
            // with an empty list.
            Set<String> indexNames = new HashSet<>(Arrays.asList(relation.indexes()));
            indexes.addAll(
                    tableInfo.getFieldList().stream()
                             .filter(tableFieldInfo -> indexNames.contains(tableFieldInfo.getProperty()))
                             .collect(Collectors.toList())
            );
        }

        result.setSuccess(true);
        result.set(indexes);
        this.indexes = result;
    }


    @SuppressWarnings({"unchecked"})
    private void parseInterceptors() {
        // Keeps only @Interceptor beans whose annotation value is the entity class or one of its
        // supertypes. They are sorted ascending by @Order value, and beans without @Order go last
        // as Integer.MAX_VALUE.
        this.interceptors = applicationContext.getBeansWithAnnotation(Interceptor.class)
                                              .values()
                                              .stream()
                                              .filter(bean -> AnnotationUtils.findAnnotation(bean.getClass(), Interceptor.class)
                                                                             .value()
                                                                             .isAssignableFrom(getEntityClass())
                                              )
                                              .sorted(Comparator.comparingInt(interceptor ->
                                                              Optional.ofNullable(AnnotationUtils.findAnnotation(interceptor.getClass(), Order.class))
                                                                      .map(Order::value)
                                                                      .orElse(Integer.MAX_VALUE)))
                                              .toArray();
    }


    // Records the slot before appending, so the first put lands at index 0, the second at 1, and
    // so on.
    private void put(String name, Object object) {
        indexMap.put(name, cache.size());
        cache.add(object);
    }


    // Matching is by method name only, so every overload sharing a stored name returns the same
    // fixed value whatever its parameters.
    private CallbackFilter getCallbackFilter() {
        // Cached getters return their fixed value, Object methods pass through, all others call the default implementation
        return method -> {
            if (indexMap.containsKey(method.getName())) {
                return indexMap.get(method.getName());
            } else if (method.getDeclaringClass().equals(Object.class)) {
                return cache.size();
            }
            return cache.size() + 1;
        };
    }


    private Callback[] getCallbacks() {
        // With the eight entries put by parse() this yields ten callbacks: 0–7 FixedValue, 8 NoOp
        // and 9 the super-invoking interceptor, matching the filter's cache.size() and
        // cache.size() + 1.
        Callback[] callbacks = new Callback[cache.size() + 2];
        int i = 0;
        for (Object object : cache) {
            callbacks[i++] = (FixedValue) () -> object;
        }
        callbacks[i++] = NoOp.INSTANCE;
        // invokeSuper runs the implementation inherited by RepositoryTemplate, such as Base's
        // default methods. Because obj is the proxy, their calls to getEntityClass or getIndexes
        // resolve to the fixed values.
        callbacks[i] = (MethodInterceptor) (obj, method, args, proxy) -> proxy.invokeSuper(obj, args);
        return callbacks;
    }

}

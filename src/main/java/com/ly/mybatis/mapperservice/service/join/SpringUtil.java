/*
 * Exposes the Spring ApplicationContext and a RepositoryService through static methods, so code
 * that is not itself injected can still reach beans, messages, events, resources and persistence
 * calls. An instance gets both collaborators through @Resource field injection, and its
 * @PostConstruct init copies them into static fields. Every static method then forwards its
 * arguments unchanged to one of those two statics and returns the result. The statics stay null
 * until init has run, so any static call made earlier throws NullPointerException, and a second
 * instance running init overwrites what the first stored.
 */
package com.ly.mybatis.mapperservice.service.join;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.ly.mybatis.mapperservice.model.BatchResult;
import com.ly.mybatis.mapperservice.model.ImportBatchResult;
import com.ly.mybatis.mapperservice.model.ResolveHolder;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.service.RepositoryService;

import java.io.IOException;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.core.ResolvableType;
import org.springframework.core.env.Environment;
import org.springframework.lang.Nullable;

public class SpringUtil {
    @Resource
    private RepositoryService repositoryService;
    @Resource
    private ApplicationContext applicationContext;
    /**
     * Static copies shared by every caller of the static methods; they are the only state the
     * forwarding methods read, and they belong to whichever instance ran init last.
     */
    private static RepositoryService repositoryServiceInstance;
    private static ApplicationContext applicationContextInstance;

    /**
     * Runs after field injection has finished, which is why both fields are already set when
     * copied; before this point every static method below dereferences null.
     */
    @PostConstruct
    public void init() {
        repositoryServiceInstance = repositoryService;
        applicationContextInstance = applicationContext;
    }

    /**
     * May be null if the context was given no id.
     */
    @Nullable
    public static String getId() {
        return applicationContextInstance.getId();
    }

    public static String getApplicationName() {
        return applicationContextInstance.getApplicationName();
    }

    public static String getDisplayName() {
        return applicationContextInstance.getDisplayName();
    }

    /**
     * Returned as milliseconds since the epoch, taken when the context was first loaded.
     */
    public static long getStartupDate() {
        return applicationContextInstance.getStartupDate();
    }

    /**
     * Null for a root context that has no parent.
     */
    @Nullable
    public static ApplicationContext getParent() {
        return applicationContextInstance.getParent();
    }

    /**
     * Throws IllegalStateException when the context has no autowire-capable factory to hand out,
     * such as before refresh or after close.
     */
    public static AutowireCapableBeanFactory getAutowireCapableBeanFactory() throws IllegalStateException {
        return applicationContextInstance.getAutowireCapableBeanFactory();
    }

    public static Environment getEnvironment() {
        return applicationContextInstance.getEnvironment();
    }

    /**
     * Checks only this context's own definitions; parent contexts are not searched, and singletons
     * registered directly without a definition are not counted.
     */
    public static boolean containsBeanDefinition(String beanName) {
        return applicationContextInstance.containsBeanDefinition(beanName);
    }

    /**
     * Counts the definitions of this context only, ignoring any parent, so it can be smaller than
     * the number of beans getBean can reach.
     */
    public static int getBeanDefinitionCount() {
        return applicationContextInstance.getBeanDefinitionCount();
    }

    public static String[] getBeanDefinitionNames() {
        return applicationContextInstance.getBeanDefinitionNames();
    }

    /**
     * With allowEagerInit false, lazy-init singletons and FactoryBeans are not created just to
     * work out their type, so matches that depend on that step can be missed.
     */
    public static <T> ObjectProvider<T> getBeanProvider(Class<T> requiredType, boolean allowEagerInit) {
        return applicationContextInstance.getBeanProvider(requiredType, allowEagerInit);
    }

    public static <T> ObjectProvider<T> getBeanProvider(ResolvableType requiredType, boolean allowEagerInit) {
        return applicationContextInstance.getBeanProvider(requiredType, allowEagerInit);
    }

    /**
     * Behaves like the three-argument form with both flags true, so non-singleton beans are
     * included and eager initialization is allowed.
     */
    public static String[] getBeanNamesForType(ResolvableType type) {
        return applicationContextInstance.getBeanNamesForType(type);
    }

    public static String[] getBeanNamesForType(ResolvableType type, boolean includeNonSingletons, boolean allowEagerInit) {
        return applicationContextInstance.getBeanNamesForType(type, includeNonSingletons, allowEagerInit);
    }

    public static String[] getBeanNamesForType(Class<?> type) {
        return applicationContextInstance.getBeanNamesForType(type);
    }

    public static String[] getBeanNamesForType(Class<?> type, boolean includeNonSingletons, boolean allowEagerInit) {
        return applicationContextInstance.getBeanNamesForType(type, includeNonSingletons, allowEagerInit);
    }

    /**
     * Instantiates every matching singleton and returns them keyed by bean name; the map is empty
     * rather than null when nothing matches.
     */
    public static <T> Map<String, T> getBeansOfType(Class<T> type) throws BeansException {
        return applicationContextInstance.getBeansOfType(type);
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> type, boolean includeNonSingletons, boolean allowEagerInit) throws BeansException {
        return applicationContextInstance.getBeansOfType(type, includeNonSingletons, allowEagerInit);
    }

    public static String[] getBeanNamesForAnnotation(Class<? extends Annotation> annotationType) {
        return applicationContextInstance.getBeanNamesForAnnotation(annotationType);
    }

    /**
     * Creates each annotated bean in order to return it, so calling this can trigger
     * initialization of beans that were still lazy.
     */
    public static Map<String, Object> getBeansWithAnnotation(Class<? extends Annotation> annotationType) throws BeansException {
        return applicationContextInstance.getBeansWithAnnotation(annotationType);
    }

    /**
     * Returns null when the bean's type carries no such annotation, and throws
     * NoSuchBeanDefinitionException when the name is unknown.
     */
    @Nullable
    public static <A extends Annotation> A findAnnotationOnBean(String beanName, Class<A> annotationType) throws NoSuchBeanDefinitionException {
        return applicationContextInstance.findAnnotationOnBean(beanName, annotationType);
    }

    /**
     * With allowFactoryBeanInit false, a FactoryBean is not created merely to find the type of the
     * object it produces.
     */
    @Nullable
    public static <A extends Annotation> A findAnnotationOnBean(String beanName, Class<A> annotationType, boolean allowFactoryBeanInit) throws NoSuchBeanDefinitionException {
        return applicationContextInstance.findAnnotationOnBean(beanName, annotationType, allowFactoryBeanInit);
    }

    /**
     * Throws NoSuchBeanDefinitionException for an unknown name; a name prefixed with "&" returns
     * the FactoryBean itself rather than its product.
     */
    public static Object getBean(String name) throws BeansException {
        return applicationContextInstance.getBean(name);
    }

    /**
     * Throws BeanNotOfRequiredTypeException when the named bean exists but cannot be assigned to
     * requiredType.
     */
    public static <T> T getBean(String name, Class<T> requiredType) throws BeansException {
        return applicationContextInstance.getBean(name, requiredType);
    }

    /**
     * The args apply only when a new instance is created, such as for a prototype; an existing
     * singleton is returned as is and the args are ignored.
     */
    public static Object getBean(String name, Object... args) throws BeansException {
        return applicationContextInstance.getBean(name, args);
    }

    /**
     * Throws NoUniqueBeanDefinitionException when two or more beans match and none is marked
     * primary, and NoSuchBeanDefinitionException when none match.
     */
    public static <T> T getBean(Class<T> requiredType) throws BeansException {
        return applicationContextInstance.getBean(requiredType);
    }

    public static <T> T getBean(Class<T> requiredType, Object... args) throws BeansException {
        return applicationContextInstance.getBean(requiredType, args);
    }

    /**
     * Resolution is deferred until the provider is used, so a missing or ambiguous bean can be
     * handled there, for example getIfAvailable returns null instead of throwing.
     */
    public static <T> ObjectProvider<T> getBeanProvider(Class<T> requiredType) {
        return applicationContextInstance.getBeanProvider(requiredType);
    }

    public static <T> ObjectProvider<T> getBeanProvider(ResolvableType requiredType) {
        return applicationContextInstance.getBeanProvider(requiredType);
    }

    /**
     * Searches parent factories as well and accepts aliases; see containsLocalBean for a check
     * limited to this context.
     */
    public static boolean containsBean(String name) {
        return applicationContextInstance.containsBean(name);
    }

    /**
     * A false result does not mean the bean is a prototype; it may belong to another scope, which
     * is why isPrototype is separate.
     */
    public static boolean isSingleton(String name) throws NoSuchBeanDefinitionException {
        return applicationContextInstance.isSingleton(name);
    }

    public static boolean isPrototype(String name) throws NoSuchBeanDefinitionException {
        return applicationContextInstance.isPrototype(name);
    }

    public static boolean isTypeMatch(String name, ResolvableType typeToMatch) throws NoSuchBeanDefinitionException {
        return applicationContextInstance.isTypeMatch(name, typeToMatch);
    }

    public static boolean isTypeMatch(String name, Class<?> typeToMatch) throws NoSuchBeanDefinitionException {
        return applicationContextInstance.isTypeMatch(name, typeToMatch);
    }

    /**
     * Null when the type cannot be determined; may initialize a FactoryBean to learn the type of
     * the object it produces.
     */
    @Nullable
    public static Class<?> getType(String name) throws NoSuchBeanDefinitionException {
        return applicationContextInstance.getType(name);
    }

    @Nullable
    public static Class<?> getType(String name, boolean allowFactoryBeanInit) throws NoSuchBeanDefinitionException {
        return applicationContextInstance.getType(name, allowFactoryBeanInit);
    }

    /**
     * Given an alias, the result holds the canonical name and the remaining aliases; for a
     * canonical name it holds its aliases only.
     */
    public static String[] getAliases(String name) {
        return applicationContextInstance.getAliases(name);
    }

    @Nullable
    public static BeanFactory getParentBeanFactory() {
        return applicationContextInstance.getParentBeanFactory();
    }

    /**
     * Unlike containsBean, parent factories are ignored.
     */
    public static boolean containsLocalBean(String name) {
        return applicationContextInstance.containsLocalBean(name);
    }

    /**
     * Falls back to defaultMessage when the code has no entry for the locale, so this form does
     * not throw for a missing code.
     */
    @Nullable
    public static String getMessage(String code, Object[] args, String defaultMessage, Locale locale) {
        return applicationContextInstance.getMessage(code, args, defaultMessage, locale);
    }

    /**
     * Without a default, a missing code raises NoSuchMessageException instead of returning a
     * value.
     */
    public static String getMessage(String code, Object[] args, Locale locale) throws NoSuchMessageException {
        return applicationContextInstance.getMessage(code, args, locale);
    }

    public static String getMessage(MessageSourceResolvable resolvable, Locale locale) throws NoSuchMessageException {
        return applicationContextInstance.getMessage(resolvable, locale);
    }

    public static void publishEvent(ApplicationEvent event) {
        applicationContextInstance.publishEvent(event);
    }

    /**
     * An object that is not an ApplicationEvent is wrapped in a PayloadApplicationEvent, so
     * listeners see it as that event's payload.
     */
    public static void publishEvent(Object event) {
        applicationContextInstance.publishEvent(event);
    }

    public static org.springframework.core.io.Resource[] getResources(String locationPattern) throws IOException {
        return applicationContextInstance.getResources(locationPattern);
    }

    /**
     * The handle is returned even if nothing exists at the location; callers must check exists
     * before reading.
     */
    public static org.springframework.core.io.Resource getResource(String location) {
        return applicationContextInstance.getResource(location);
    }

    /**
     * May be null when no class loader is available.
     */
    @Nullable
    public static ClassLoader getClassLoader() {
        return applicationContextInstance.getClassLoader();
    }

    /**
     * The persistence methods from here to the end forward to RepositoryService with no checks of
     * their own; a null or empty collection and a zero or negative batchSize reach the service
     * unchanged.
     */
    public static <Entity, Form> ImportBatchResult<Entity> saveOrUpdateFormBatch(Class<?> clazz, Collection<Form> forms, boolean insert, boolean update, int batchSize) {
        return repositoryServiceInstance.saveOrUpdateFormBatch(clazz, forms, insert, update, batchSize);
    }

    /**
     * Identical to the overload above except that no Class is passed; the service receives only
     * the forms, the two flags and the batch size.
     */
    public static <Entity, Form> ImportBatchResult<Entity> saveOrUpdateFormBatch(Collection<Form> forms, boolean insert, boolean update, int batchSize) {
        return repositoryServiceInstance.saveOrUpdateFormBatch(forms, insert, update, batchSize);
    }

    /**
     * Without the insert and update flags, the service chooses its own behaviour for this call.
     */
    public static <Entity, Form> ImportBatchResult<Entity> saveOrUpdateFormBatch(Class<?> clazz, Collection<Form> forms, int batchSize) {
        return repositoryServiceInstance.saveOrUpdateFormBatch(clazz, forms, batchSize);
    }

    public static <Entity, Form> ImportBatchResult<Entity> saveOrUpdateFormBatch(Collection<Form> forms, int batchSize) {
        return repositoryServiceInstance.saveOrUpdateFormBatch(forms, batchSize);
    }


    /**
     * Same forwarding shape as the form variants, but entities are passed rather than forms; the
     * result type is again ImportBatchResult.
     */
    public static <Entity> ImportBatchResult<Entity> saveOrUpdateBatch(Class<?> clazz, Collection<Entity> entities, boolean insert, boolean update, int batchSize) {
        return repositoryServiceInstance.saveOrUpdateBatch(clazz, entities, insert, update, batchSize);
    }

    public static <Entity> ImportBatchResult<Entity> saveOrUpdateBatch(Class<?> clazz, Collection<Entity> entities, int batchSize) {
        return repositoryServiceInstance.saveOrUpdateBatch(clazz, entities, batchSize);
    }

    public static <Entity> ImportBatchResult<Entity> saveOrUpdateBatch(Collection<Entity> entities, boolean insert, boolean update, int batchSize) {
        return repositoryServiceInstance.saveOrUpdateBatch(entities, insert, update, batchSize);
    }

    public static <Entity> ImportBatchResult<Entity> saveOrUpdateBatch(Collection<Entity> entities, int batchSize) {
        return repositoryServiceInstance.saveOrUpdateBatch(entities, batchSize);
    }

    /**
     * Batch insert, update and delete return BatchResult, not the ImportBatchResult that the
     * save-or-update variants return.
     */
    public static <Entity> BatchResult<Entity> insertBatch(Class<?> clazz, Collection<Entity> entities, int batchSize) {
        return repositoryServiceInstance.insertBatch(clazz, entities, batchSize);
    }

    public static <Entity> BatchResult<Entity> insertBatch(Collection<Entity> entities, int batchSize) {
        return repositoryServiceInstance.insertBatch(entities, batchSize);
    }

    public static <Entity> BatchResult<Entity> updateBatch(Class<?> clazz, Collection<Entity> entities, int batchSize) {
        return repositoryServiceInstance.updateBatch(clazz, entities, batchSize);
    }

    public static <Entity> BatchResult<Entity> updateBatch(Collection<Entity> entities, int batchSize) {
        return repositoryServiceInstance.updateBatch(entities, batchSize);
    }

    /**
     * Deletes in batches of batchSize, passing the entity collection through as given.
     */
    public static <Entity> BatchResult<Entity> deleteBatch(Class<?> clazz, Collection<Entity> entities, int batchSize) {
        return repositoryServiceInstance.deleteBatch(clazz, entities, batchSize);
    }

    public static <Entity> BatchResult<Entity> deleteBatch(Collection<Entity> entities, int batchSize) {
        return repositoryServiceInstance.deleteBatch(entities, batchSize);
    }

    /**
     * Condition is carried in a ResolveHolder wrapping a MyBatis-Plus Wrapper; the boolean is
     * whatever the service reports.
     */
    public static <Entity> boolean delete(ResolveHolder<Wrapper<Entity>> holder) {
        return repositoryServiceInstance.delete(holder);
    }

    public static <Entity> boolean delete(Class<?> clazz, Wrapper<Entity> wrapper) {
        return repositoryServiceInstance.delete(clazz, wrapper);
    }

    /**
     * Deletes by identifier; an empty ids collection is forwarded as is.
     */
    public static boolean delete(Class<?> clazz, Collection<? extends Serializable> ids) {
        return repositoryServiceInstance.delete(clazz, ids);
    }

    /**
     * Returns the service's Result directly.
     */
    public static <Entity> Result<Entity> insertOrUpdate(Class<?> clazz, Entity entity) {
        return repositoryServiceInstance.insertOrUpdate(clazz, entity);
    }

    public static <Entity> Result<Entity> insertOrUpdate(Entity entity) {
        return repositoryServiceInstance.insertOrUpdate(entity);
    }

    /**
     * Form-based counterpart of insertOrUpdate; the service receives the form and the class
     * unchanged.
     */
    public static <Entity, Form> Result<Entity> insertOrUpdateForm(Class<?> clazz, Form form) {
        return repositoryServiceInstance.insertOrUpdateForm(clazz, form);
    }

    public static <Entity, Form> Result<Entity> insertOrUpdateForm(Form form) {
        return repositoryServiceInstance.insertOrUpdateForm(form);
    }

    public static <Entity> Result<Entity> insert(Class<?> clazz, Entity entity) {
        return repositoryServiceInstance.insert(clazz, entity);
    }

    public static <Entity> Result<Entity> insert(Entity entity) {
        return repositoryServiceInstance.insert(entity);
    }

    public static <Entity, Form> Result<Entity> insertForm(Class<?> clazz, Form form) {
        return repositoryServiceInstance.insertForm(clazz, form);
    }

    public static <Entity, Form> Result<Entity> insertForm(Form form) {
        return repositoryServiceInstance.insertForm(form);
    }

    /**
     * Updates the rows the MyBatis-Plus Wrapper selects, using the values carried by entity.
     */
    public static <Entity> Result<Entity> update(Class<?> clazz, Entity entity, Wrapper<Entity> wrapper) {
        return repositoryServiceInstance.update(clazz, entity, wrapper);
    }

    public static <Entity, Form> Result<Entity> updateForm(Class<?> clazz, Form form, Wrapper<Entity> wrapper) {
        return repositoryServiceInstance.updateForm(clazz, form, wrapper);
    }

    public static <Entity, Form> Result<Entity> updateForm(Form form, Wrapper<Entity> wrapper) {
        return repositoryServiceInstance.updateForm(form, wrapper);
    }

    public static <Entity> Result<Entity> update(Entity entity, Wrapper<Entity> wrapper) {
        return repositoryServiceInstance.update(entity, wrapper);
    }

    /**
     * Identifier-based update: id, clazz and entity go to the service in that order, matching its
     * parameter order.
     */
    public static <Entity> Result<Entity> update(Class<?> clazz, Serializable id, Entity entity) {
        return repositoryServiceInstance.update(clazz, id, entity);
    }

    public static <Entity, Form> Result<Entity> updateForm(Class<?> clazz, Serializable id, Form form) {
        return repositoryServiceInstance.updateForm(clazz, id, form);
    }

    public static <Entity, Form> Result<Entity> updateForm(Serializable id, Form form) {
        return repositoryServiceInstance.updateForm(id, form);
    }

    public static <Entity> Result<Entity> update(Serializable id, Entity entity) {
        return repositoryServiceInstance.update(id, entity);
    }

    /**
     * Neither id nor wrapper is passed, so how the row is located is decided inside the service.
     */
    public static <Entity> Result<Entity> update(Class<?> clazz, Entity entity) {
        return repositoryServiceInstance.update(clazz, entity);
    }

    public static <Entity, Form> Result<Entity> updateForm(Class<?> clazz, Form form) {
        return repositoryServiceInstance.updateForm(clazz, form);
    }

    public static <Entity, Form> Result<Entity> updateForm(Form form) {
        return repositoryServiceInstance.updateForm(form);
    }

    public static <Entity> Result<Entity> update(Entity entity) {
        return repositoryServiceInstance.update(entity);
    }

    /**
     * Single-row read by identifier; the Result is typed to Vo by the caller's assignment, not
     * checked here.
     */
    public static <Vo> Result<Vo> detail(Class<?> clazz, Serializable id) {
        return repositoryServiceInstance.detail(clazz, id);
    }

    public static <Vo, ConditionForm> Result<Vo> detail(Class<?> clazz, ConditionForm form) {
        return repositoryServiceInstance.detail(clazz, form);
    }

    public static <Vo, ConditionForm> Result<Vo> detail(ConditionForm form) {
        return repositoryServiceInstance.detail(form);
    }

    /**
     * Same single-row read, with the condition supplied through a ResolveHolder rather than a
     * Class and Wrapper pair.
     */
    public static <Entity, Vo> Result<Vo> detail(ResolveHolder<Wrapper<Entity>> holder) {
        return repositoryServiceInstance.detail(holder);
    }

    public static <Entity, Vo> Result<Vo> detail(Class<?> clazz, Wrapper<Entity> wrapper) {
        return repositoryServiceInstance.detail(clazz, wrapper);
    }

    /**
     * Multi-row read returning Result of a List; the various overloads differ only in what they
     * forward.
     */
    public static <Entity, Vo> Result<List<Vo>> list(ResolveHolder<Wrapper<Entity>> holder) {
        return repositoryServiceInstance.list(holder);
    }

    public static <Entity, Vo> Result<List<Vo>> list(Class<?> clazz, Wrapper<Entity> wrapper) {
        return repositoryServiceInstance.list(clazz, wrapper);
    }

    /**
     * The inject flag is forwarded untouched; the two-argument overload above passes no flag at
     * all.
     */
    public static <Entity, Vo> Result<List<Vo>> list(Class<?> clazz, Wrapper<Entity> wrapper, boolean inject) {
        return repositoryServiceInstance.list(clazz, wrapper, inject);
    }

    /**
     * Reads by a collection of identifiers; duplicates or an empty collection are left to the
     * service.
     */
    public static <Vo> Result<List<Vo>> list(Class<?> clazz, Collection<? extends Serializable> ids) {
        return repositoryServiceInstance.list(clazz, ids);
    }

    public static <Vo> Result<List<Vo>> list(Class<?> clazz, Collection<? extends Serializable> ids, boolean inject) {
        return repositoryServiceInstance.list(clazz, ids, inject);
    }

    public static <Vo, ConditionForm> Result<List<Vo>> list(Class<?> clazz, ConditionForm form) {
        return repositoryServiceInstance.list(clazz, form);
    }

    public static <Vo, ConditionForm> Result<List<Vo>> list(ConditionForm form) {
        return repositoryServiceInstance.list(form);
    }

    /**
     * Unlike the other reads, count returns a primitive long rather than a Result.
     */
    public static <Entity> long count(ResolveHolder<Wrapper<Entity>> holder) {
        return repositoryServiceInstance.count(holder);
    }

    public static <Entity> long count(Class<?> clazz, Wrapper<Entity> wrapper) {
        return repositoryServiceInstance.count(clazz, wrapper);
    }

    /**
     * The caller's IPage is forwarded together with the condition form, and the service returns a
     * Result of IPage.
     */
    public static <Vo, ConditionForm> Result<IPage<Vo>> page(Class<?> clazz, IPage<Vo> page, ConditionForm form) {
        return repositoryServiceInstance.page(clazz, page, form);
    }

    public static <Vo, ConditionForm> Result<IPage<Vo>> page(IPage<Vo> page, ConditionForm form) {
        return repositoryServiceInstance.page(page, form);
    }

    public static <Entity, Vo> Result<IPage<Vo>> page(IPage<Vo> page, ResolveHolder<Wrapper<Entity>> holder) {
        return repositoryServiceInstance.page(page, holder);
    }

    public static <Entity, Vo> Result<IPage<Vo>> page(Class<?> clazz, IPage<Vo> page, Wrapper<Entity> wrapper) {
        return repositoryServiceInstance.page(clazz, page, wrapper);
    }

    /**
     * Same as the three-argument page overload, with the inject flag forwarded as well.
     */
    public static <Entity, Vo> Result<IPage<Vo>> page(Class<?> clazz, IPage<Vo> page, Wrapper<Entity> wrapper, boolean inject) {
        return repositoryServiceInstance.page(clazz, page, wrapper, inject);
    }

}

/*
 * Routes CRUD, batch and query calls to per-entity handlers chosen by class. On a context refresh,
 * init fills three handler maps, first from Batch, Delete and Select beans and then from a
 * RepositoryTemplate built for each BaseMapper bean, and records which Vo, Form and ConditionForm
 * classes belong to each entity. Each public method turns the given class, its argument's runtime
 * class, or a collection's first element into an entity class through getEntityClass, then fetches
 * the matching handler and delegates to it. Calls made before the first ContextRefreshedEvent find
 * empty maps and throw.
 */
package com.ly.mybatis.mapperservice.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.ly.mybatis.mapperservice.model.BatchResult;
import com.ly.mybatis.mapperservice.model.ImportBatchResult;
import com.ly.mybatis.mapperservice.model.ResolveHolder;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.service.builder.RepositoryTemplate;
import com.ly.mybatis.mapperservice.service.builder.RepositoryTemplateBuilder;
import com.ly.mybatis.mapperservice.service.core.Base;
import com.ly.mybatis.mapperservice.service.core.Batch;
import com.ly.mybatis.mapperservice.service.core.Delete;
import com.ly.mybatis.mapperservice.service.core.Select;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

public class RepositoryService {

	/**
	 * Classes registered as entities, which getEntityClass accepts as they are. Lookup is by exact
	 * class, so a subclass or proxy of an entity is not found here.
	 */
	private final Set<Class<?>> entityClasses = new HashSet<>();
	/**
	 * These three maps key Vo, Form and ConditionForm classes to the entity class of the template
	 * that declared them. getEntityClass consults formMap, then voMap, then conditionFormMap.
	 */
	private final Map<Class<?>, Class<?>> voMap = new HashMap<>();
	private final Map<Class<?>, Class<?>> formMap = new HashMap<>();
	private final Map<Class<?>, Class<?>> conditionFormMap = new HashMap<>();
	/**
	 * Handlers keyed by entity class. Every write uses putIfAbsent, so custom beans registered
	 * first keep their slot and a generated RepositoryTemplate only fills the gaps.
	 */
	private final Map<Class<?>, Batch<? extends BaseMapper<?>, ?, ?, ?, ?>> batchMap = new HashMap<>();
	private final Map<Class<?>, Delete<? extends BaseMapper<?>, ?, ?, ?, ?>> deleteMap = new HashMap<>();
	private final Map<Class<?>, Select<? extends BaseMapper<?>, ?, ?, ?, ?>> selectMap = new HashMap<>();

	/**
	 * Read only by init, to look up handler and mapper beans.
	 */
	@Resource
	private ApplicationContext applicationContext;

	/**
	 * clazz may be the entity or its Form, Vo or ConditionForm class. batchOptional either throws
	 * or yields a present Optional, so the empty ImportBatchResult is returned only when the
	 * handler's method returns null.
	 */
	public <Entity, Vo, Form, ConditionForm> ImportBatchResult<Entity> saveOrUpdateFormBatch(Class<?> clazz, Collection<Form> forms, boolean insert, boolean update, int batchSize) {
		return this.<Entity, Vo, Form, ConditionForm> batchOptional(getEntityClass(clazz)).map(batch -> batch.saveOrUpdateFormBatch(forms, insert, update, batchSize)).orElse(new ImportBatchResult<>());
	}

	/**
	 * Only the first form's runtime class picks the entity, and the other elements are not
	 * checked. An empty collection throws RuntimeException before any handler is reached.
	 */
	public <Entity, Vo, Form, ConditionForm> ImportBatchResult<Entity> saveOrUpdateFormBatch(Collection<Form> forms, boolean insert, boolean update, int batchSize) {
		return saveOrUpdateFormBatch(getEntityClass(forms), forms, insert, update, batchSize);
	}

	/**
	 * Passes true for both the insert and the update flag.
	 */
	public <Entity, Form> ImportBatchResult<Entity> saveOrUpdateFormBatch(Class<?> clazz, Collection<Form> forms, int batchSize) {
		return saveOrUpdateFormBatch(clazz, forms, true, true, batchSize);
	}

	public <Entity, Form> ImportBatchResult<Entity> saveOrUpdateFormBatch(Collection<Form> forms, int batchSize) {
		return saveOrUpdateFormBatch(forms, true, true, batchSize);
	}

	/**
	 * The explicit type arguments bind Entity, so the lambda's ImportBatchResult<Entity> matches
	 * the declared return type. The remaining slots are fixed to Object because they are not used.
	 */
	public <Entity> ImportBatchResult<Entity> saveOrUpdateBatch(Class<?> clazz, Collection<Entity> entities, boolean insert, boolean update, int batchSize) {
		return this.<Entity, Object, Object, Object> batchOptional(getEntityClass(clazz)).map(batch -> batch.saveOrUpdateBatch(entities, insert, update, batchSize)).orElse(new ImportBatchResult<>());
	}

	public <Entity> ImportBatchResult<Entity> saveOrUpdateBatch(Class<?> clazz, Collection<Entity> entities, int batchSize) {
		return saveOrUpdateBatch(clazz, entities, true, true, batchSize);
	}

	public <Entity> ImportBatchResult<Entity> saveOrUpdateBatch(Collection<Entity> entities, boolean insert, boolean update, int batchSize) {
		return saveOrUpdateBatch(getEntityClass(entities), entities, insert, update, batchSize);
	}

	public <Entity> ImportBatchResult<Entity> saveOrUpdateBatch(Collection<Entity> entities, int batchSize) {
		return saveOrUpdateBatch(getEntityClass(entities), entities, batchSize);
	}

	/**
	 * batchSize goes to the Batch handler untouched; nothing here checks its range.
	 */
	public <Entity> BatchResult<Entity> insertBatch(Class<?> clazz, Collection<Entity> entities, int batchSize) {
		return this.<Entity, Object, Object, Object> batchOptional(getEntityClass(clazz)).map(batch -> batch.insertBatch(entities, batchSize)).orElse(new BatchResult<>());
	}

	public <Entity> BatchResult<Entity> insertBatch(Collection<Entity> entities, int batchSize) {
		return insertBatch(getEntityClass(entities), entities, batchSize);
	}

	public <Entity> BatchResult<Entity> updateBatch(Class<?> clazz, Collection<Entity> entities, int batchSize) {
		return this.<Entity, Object, Object, Object> batchOptional(getEntityClass(clazz)).map(batch -> batch.updateBatch(entities, batchSize)).orElse(new BatchResult<>());
	}

	public <Entity> BatchResult<Entity> updateBatch(Collection<Entity> entities, int batchSize) {
		return updateBatch(getEntityClass(entities), entities, batchSize);
	}

	public <Entity> BatchResult<Entity> deleteBatch(Class<?> clazz, Collection<Entity> entities, int batchSize) {
		return this.<Entity, Object, Object, Object> batchOptional(getEntityClass(clazz)).map(batch -> batch.deleteBatch(entities, batchSize)).orElse(new BatchResult<>());
	}

	public <Entity> BatchResult<Entity> deleteBatch(Collection<Entity> entities, int batchSize) {
		return deleteBatch(getEntityClass(entities), entities, batchSize);
	}

	/**
	 * The class comes from the holder's resolveGeneric(0, 0) and still passes through
	 * getEntityClass, so it must be a registered entity, Vo, Form or ConditionForm class.
	 */
	public <Entity> boolean delete(ResolveHolder<Wrapper<Entity>> holder) {
		return delete(holder.<Entity> getResolveType().resolveGeneric(0, 0), holder.getHolder());
	}

	public <Entity> boolean delete(Class<?> clazz, Wrapper<Entity> wrapper) {
		// An unknown class, or a known entity without a Delete handler, throws instead of
		// returning false.
		return this.<Entity, Object, Object, Object> deleteOptional(getEntityClass(clazz)).map(delete -> delete.delete(wrapper)).orElse(false);
	}

	public <Entity> boolean delete(Class<?> clazz, Collection<? extends Serializable> ids) {
		return deleteOptional(getEntityClass(clazz)).map(delete -> delete.delete(ids)).orElse(false);
	}

	public <Entity> Result<Entity> insertOrUpdate(Class<?> clazz, Entity entity) {
		// The 'unknown error' Result is built lazily with orElseGet and appears only if the
		// handler returns null. Unregistered classes throw from getEntityClass or check instead.
		return this.<Entity, Object, Object, Object> batchOptional(getEntityClass(clazz)).map(insert -> insert.insertOrUpdate(entity)).orElseGet(() -> {
			Result<Entity> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity> Result<Entity> insertOrUpdate(Entity entity) {
		// Uses the exact runtime class of entity, so a null entity throws NullPointerException and
		// an unregistered subclass throws RuntimeException.
		return insertOrUpdate(entity.getClass(), entity);
	}

	public <Entity, Form> Result<Entity> insertOrUpdateForm(Class<?> clazz, Form form) {
		return this.<Entity, Object, Form, Object> batchOptional(getEntityClass(clazz)).map(insert -> insert.insertOrUpdateForm(form)).orElseGet(() -> {
			Result<Entity> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity, Form> Result<Entity> insertOrUpdateForm(Form form) {
		// The form's runtime class is found in formMap through getEntityClass to reach its entity.
		return insertOrUpdateForm(form.getClass(), form);
	}

	public <Entity> Result<Entity> insert(Class<?> clazz, Entity entity) {
		return this.<Entity, Object, Object, Object> batchOptional(getEntityClass(clazz)).map(insert -> insert.insert(entity)).orElseGet(() -> {
			Result<Entity> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity> Result<Entity> insert(Entity entity) {
		return insert(entity.getClass(), entity);
	}

	public <Entity, Form> Result<Entity> insertForm(Class<?> clazz, Form form) {
		return this.<Entity, Object, Form, Object> batchOptional(getEntityClass(clazz)).map(insert -> insert.insertForm(form)).orElseGet(() -> {
			Result<Entity> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity, Form> Result<Entity> insertForm(Form form) {
		return insertForm(form.getClass(), form);
	}

	public <Entity> Result<Entity> update(Class<?> clazz, Entity entity, Wrapper<Entity> wrapper) {
		return this.<Entity, Object, Object, Object> batchOptional(getEntityClass(clazz)).map(update -> update.update(entity, wrapper)).orElseGet(() -> {
			Result<Entity> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity, Form> Result<Entity> updateForm(Class<?> clazz, Form form, Wrapper<Entity> wrapper) {
		return this.<Entity, Object, Form, Object> batchOptional(getEntityClass(clazz)).map(update -> update.updateForm(form, wrapper)).orElseGet(() -> {
			Result<Entity> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity, Form> Result<Entity> updateForm(Form form, Wrapper<Entity> wrapper) {
		return updateForm(form.getClass(), form, wrapper);
	}

	public <Entity> Result<Entity> update(Entity entity, Wrapper<Entity> wrapper) {
		return update(entity.getClass(), entity, wrapper);
	}

	public <Entity> Result<Entity> update(Class<?> clazz, Serializable id, Entity entity) {
		return this.<Entity, Object, Object, Object> batchOptional(getEntityClass(clazz)).map(update -> update.update(id, entity)).orElseGet(() -> {
			Result<Entity> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity, Form> Result<Entity> updateForm(Class<?> clazz, Serializable id, Form form) {
		return this.<Entity, Object, Form, Object> batchOptional(getEntityClass(clazz)).map(update -> update.updateForm(id, form)).orElseGet(() -> {
			Result<Entity> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity, Form> Result<Entity> updateForm(Serializable id, Form form) {
		return updateForm(form.getClass(), id, form);
	}

	public <Entity> Result<Entity> update(Serializable id, Entity entity) {
		return update(entity.getClass(), id, entity);
	}

	public <Entity> Result<Entity> update(Class<?> clazz, Entity entity) {
		return this.<Entity, Object, Object, Object> batchOptional(getEntityClass(clazz)).map(update -> update.update(entity)).orElseGet(() -> {
			Result<Entity> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity, Form> Result<Entity> updateForm(Class<?> clazz, Form form) {
		return this.<Entity, Object, Form, Object> batchOptional(getEntityClass(clazz)).map(update -> update.updateForm(form)).orElseGet(() -> {
			Result<Entity> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity, Form> Result<Entity> updateForm(Form form) {
		return updateForm(form.getClass(), form);
	}

	public <Entity> Result<Entity> update(Entity entity) {
		return update(entity.getClass(), entity);
	}

	/**
	 * The cast in selectOptional is unchecked, so a Vo type that differs from what the handler
	 * produces surfaces only where the caller uses the result.
	 */
	public <Entity, Vo, Form, ConditionForm> Result<Vo> detail(Class<?> clazz, Serializable id) {
		return this.<Entity, Vo, Form, ConditionForm> selectOptional(getEntityClass(clazz)).map(select -> select.detail(id)).orElseGet(() -> {
			Result<Vo> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity, Vo, Form, ConditionForm> Result<Vo> detail(Class<?> clazz, ConditionForm form) {
		return this.<Entity, Vo, Form, ConditionForm> selectOptional(getEntityClass(clazz)).map(select -> select.detail(form)).orElseGet(() -> {
			Result<Vo> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity, Vo, Form, ConditionForm> Result<Vo> detail(ConditionForm form) {
		// Among the two-argument detail overloads, only the ConditionForm one accepts an unbounded
		// type, so this call reaches it rather than the id or Wrapper version.
		return detail(form.getClass(), form);
	}

	public <Entity, Vo, Form, ConditionForm> Result<Vo> detail(ResolveHolder<Wrapper<Entity>> holder) {
		return detail(holder.<Entity> getResolveType().resolveGeneric(0, 0), holder.getHolder());
	}

	public <Entity, Vo, Form, ConditionForm> Result<Vo> detail(Class<?> clazz, Wrapper<Entity> wrapper) {
		return this.<Entity, Vo, Form, ConditionForm> selectOptional(getEntityClass(clazz)).map(select -> select.detail(wrapper)).orElseGet(() -> {
			Result<Vo> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity, Vo, ConditionForm> Result<List<Vo>> list(ResolveHolder<Wrapper<Entity>> holder) {
		return list(holder.<Entity> getResolveType().resolveGeneric(0, 0), holder.getHolder());
	}

	public <Entity, Vo, ConditionForm> Result<List<Vo>> list(Class<?> clazz, Wrapper<Entity> wrapper) {
		// inject defaults to false and is forwarded to Select.list as is.
		return list(clazz, wrapper, false);
	}

	public <Entity, Vo, Form, ConditionForm> Result<List<Vo>> list(Class<?> clazz, Wrapper<Entity> wrapper, boolean inject) {
		return this.<Entity, Vo, Form, ConditionForm> selectOptional(getEntityClass(clazz)).map(select -> select.list(wrapper, inject)).orElseGet(() -> {
			Result<List<Vo>> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity, Vo, ConditionForm> Result<List<Vo>> list(Class<?> clazz, Collection<? extends Serializable> ids) {
		return list(clazz, ids, false);
	}

	/**
	 * The same fallback rule applies here: the 'unknown error' Result appears only if Select.list
	 * returns null.
	 */
	public <Entity, Vo, Form, ConditionForm> Result<List<Vo>> list(Class<?> clazz, Collection<? extends Serializable> ids, boolean inject) {
		return this.<Entity, Vo, Form, ConditionForm> selectOptional(getEntityClass(clazz)).map(select -> select.list(ids, inject)).orElseGet(() -> {
			Result<List<Vo>> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity, Vo, Form, ConditionForm> Result<List<Vo>> list(Class<?> clazz, ConditionForm form) {
		return this.<Entity, Vo, Form, ConditionForm> selectOptional(getEntityClass(clazz)).map(select -> select.list(form)).orElseGet(() -> {
			Result<List<Vo>> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity, Vo, Form, ConditionForm> Result<List<Vo>> list(ConditionForm form) {
		return list(form.getClass(), form);
	}

	public <Entity, Vo, Form, ConditionForm> long count(ResolveHolder<Wrapper<Entity>> holder) {
		return count(holder.<Entity> getResolveType().resolveGeneric(0, 0), holder.getHolder());
	}

	public <Entity, Vo, Form, ConditionForm> long count(Class<?> clazz, Wrapper<Entity> wrapper) {
		// An unregistered class throws rather than counting 0.
		return this.<Entity, Vo, Form, ConditionForm> selectOptional(getEntityClass(clazz)).map(select -> select.count(wrapper)).orElse(0L);
	}

	public <Entity, Vo, Form, ConditionForm> Result<IPage<Vo>> page(Class<?> clazz, IPage<Vo> page, ConditionForm form) {
		return this.<Entity, Vo, Form, ConditionForm> selectOptional(getEntityClass(clazz)).map(select -> select.page(page, form)).orElseGet(() -> {
			Result<IPage<Vo>> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	public <Entity, Vo, Form, ConditionForm> Result<IPage<Vo>> page(IPage<Vo> page, ConditionForm form) {
		// The form's class picks the entity; the page object reaches the handler exactly as given.
		return page(form.getClass(), page, form);
	}

	public <Entity, Vo, ConditionForm> Result<IPage<Vo>> page(IPage<Vo> page, ResolveHolder<Wrapper<Entity>> holder) {
		return page(holder.<Entity> getResolveType().resolveGeneric(0, 0), page, holder.getHolder());
	}

	public <Entity, Vo, ConditionForm> Result<IPage<Vo>> page(Class<?> clazz, IPage<Vo> page, Wrapper<Entity> wrapper) {
		return page(clazz, page, wrapper, false);
	}

	public <Entity, Vo, Form, ConditionForm> Result<IPage<Vo>> page(Class<?> clazz, IPage<Vo> page, Wrapper<Entity> wrapper, boolean inject) {
		return this.<Entity, Vo, Form, ConditionForm> selectOptional(getEntityClass(clazz)).map(select -> select.page(page, wrapper, inject)).orElseGet(() -> {
			Result<IPage<Vo>> result = new Result<>();
			result.setSuccess(false).setMessage("unknown error");
			return result;
		});
	}

	/**
	 * Resolution order is the entity set, then formMap, voMap and conditionFormMap, and the first
	 * hit wins. Example: with entity E registered and EForm mapped to it, both E.class and
	 * EForm.class return E.class. A class in none of them throws a RuntimeException with no
	 * message.
	 */
	@SuppressWarnings("unchecked")
	private <Entity, T> Class<Entity> getEntityClass(Class<T> clazz) {
		if (entityClasses.contains(clazz)) {
			return (Class<Entity>) clazz;
		}
		if (formMap.containsKey(clazz)) {
			return (Class<Entity>) formMap.get(clazz);
		}
		if (voMap.containsKey(clazz)) {
			return (Class<Entity>) voMap.get(clazz);
		}
		if (conditionFormMap.containsKey(clazz)) {
			return (Class<Entity>) conditionFormMap.get(clazz);
		}
		throw new RuntimeException();
	}

	/**
	 * Only the first element's runtime class counts. An empty collection throws RuntimeException,
	 * and a null first element makes findFirst throw NullPointerException.
	 */
	private <Entity, T> Class<Entity> getEntityClass(Collection<T> entities) {
		return getEntityClass(entities.stream().findFirst().map(Object::getClass).orElseThrow(RuntimeException::new));
	}

	/**
	 * Resolves from the object's runtime class. A Class argument binds to the Class overload
	 * instead, because that one is more specific.
	 */
	private <Entity, T> Class<Entity> getEntityClass(T entity) {
		return getEntityClass(entity.getClass());
	}

	/**
	 * Separates a known entity that lacks a handler of this kind, which throws
	 * UnsupportedOperationException naming the class, from an unknown class, which getEntityClass
	 * has already rejected.
	 */
	private void check(Map<Class<?>, ? > map, Class<?> entityClass) {
		if (!map.containsKey(entityClass)) {
			throw new UnsupportedOperationException("不支持entityClass:" + entityClass.getName());
		}
	}

	/**
	 * Optional.of either throws or is present, so this never returns an empty Optional. The cast
	 * to the caller's type arguments is unchecked.
	 */
	private <Entity, Vo, Form, ConditionForm> Optional<Batch<? extends BaseMapper<Entity>, Entity, Vo, Form, ConditionForm>> batchOptional(Class<Entity> entityClass) {
		check(batchMap, entityClass);
		return Optional.of(batchMap.get(entityClass)).map(batch -> (Batch<? extends BaseMapper<Entity>, Entity, Vo, Form, ConditionForm>) batch);
	}

	private <Entity, Vo, Form, ConditionForm> Optional<Delete<? extends BaseMapper<Entity>, Entity, Vo, Form, ConditionForm>> deleteOptional(Class<Entity> entityClass) {
		check(deleteMap, entityClass);
		return Optional.of(deleteMap.get(entityClass)).map(delete -> (Delete<? extends BaseMapper<Entity>, Entity, Vo, Form, ConditionForm>) delete);
	}

	private <Entity, Vo, Form, ConditionForm> Optional<Select<? extends BaseMapper<Entity>, Entity, Vo, Form, ConditionForm>> selectOptional(Class<Entity> entityClass) {
		check(selectMap, entityClass);
		return Optional.of(selectMap.get(entityClass)).map(select -> (Select<? extends BaseMapper<Entity>, Entity, Vo, Form, ConditionForm>) select);
	}

	/**
	 * Runs on every ContextRefreshedEvent. Repeated runs keep the earlier entries, since each map
	 * write uses putIfAbsent and set adds are idempotent.
	 */
	@EventListener(value = {
			ContextRefreshedEvent.class
	})
	private void init() {
		System.out.println("init");
		// Custom Batch, Delete and Select beans go in before generated templates, so they take
		// precedence for their entity class.
		register(batchMap, applicationContext.getBeansOfType(Batch.class));
		register(deleteMap, applicationContext.getBeansOfType(Delete.class));
		register(selectMap, applicationContext.getBeansOfType(Select.class));

		// Raw types are used, so every BaseMapper bean gets a template attempt whatever its
		// entity.
		Map<String, BaseMapper> mapperMap = applicationContext.getBeansOfType(BaseMapper.class);
		for (Map.Entry<String, BaseMapper> mapperEntry : mapperMap.entrySet()) {
			BaseMapper mapper = mapperEntry.getValue();
			// Any exception from building, parsing or the map writes below skips this mapper, but
			// entries already written for it stay in place.
			try {
				RepositoryTemplateBuilder builder = new RepositoryTemplateBuilder(applicationContext, mapper);
				builder.parse();
				RepositoryTemplate template = builder.getTemplate();

				// The template is stored as the Batch, Delete and Select handler at once, but only
				// where no custom bean already claimed the entity.
				batchMap.putIfAbsent(builder.getEntityClass(), template);
				deleteMap.putIfAbsent(builder.getEntityClass(), template);
				selectMap.putIfAbsent(builder.getEntityClass(), template);

				entityClasses.add(builder.getEntityClass());
				// The first mapper to declare a given Vo, Form or ConditionForm class wins; a
				// later mapper reusing that class cannot redirect it.
				voMap.putIfAbsent(builder.getVoClass(), builder.getEntityClass());
				formMap.putIfAbsent(builder.getFormClass(), builder.getEntityClass());
				conditionFormMap.putIfAbsent(builder.getConditionFormClass(), builder.getEntityClass());
			} catch (Exception e) {
				// mappers whose template cannot be built are skipped
			}
		}
	}

	/**
	 * Adds each bean that has a non-null entity class to entityClasses and to map. Every bean is
	 * cast to Base, so a bean that is not a Base throws ClassCastException out of init, since this
	 * call sits outside the try.
	 */
	@SuppressWarnings("unchecked")
	private <V1, V2> void register(Map<Class<?>, V1> map, Map<String, V2> beans) {
		if (beans != null) {
			beans.forEach((name, v) -> {
				if(((Base)v).getEntityClass() != null){
					entityClasses.add(((Base)v).getEntityClass());
					map.putIfAbsent(((Base)v).getEntityClass(), (V1) v);
				}
			});
		}
	}
}

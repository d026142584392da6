/*
 * Batch insert, update, upsert and delete of entities on top of the single-row operations from the
 * parent interfaces. The two upsert methods load the stored rows matching the input through
 * getEntityWrapper and key them with getEntityKey. Entities with unknown keys go to insertBatch
 * and known ones to updateBatch, and updates whose bean properties already equal the stored row
 * are skipped. insertBatch, updateBatch and deleteBatch drive executeBatch with one MyBatis
 * statement per entity and map each returned update count back to its entity as success or
 * failure. The form variant and deleteBatch also call the interceptors before and after their
 * writes.
 */
package com.ly.mybatis.mapperservice.service.core;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.util.ReflectUtil;

import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.enums.SqlMethod;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Constants;
import com.ly.mybatis.mapperservice.model.BatchResult;
import com.ly.mybatis.mapperservice.model.ImportBatchResult;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.model.Tuple;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;
import com.ly.mybatis.mapperservice.table.TableInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ibatis.binding.MapperMethod;

/**
 * Every method here relies on inherited members such as getBaseMapper, getEntityKey,
 * getEntityWrapper, executeBatch, retBool and the intercept methods.
 */
public interface Batch<Mapper extends BaseMapper<Entity>, Entity, Vo, Form, ConditionForm> extends InsertUpdateForm<Mapper, Entity, Vo, Form, ConditionForm>, Delete<Mapper, Entity, Vo, Form, ConditionForm> {

    /**
     * 批量插入或者更新
     * 只有真正有变化的数据才会执行更新操作, 批量操作时建议插入整个entity, 不要局部插入
     */
    default ImportBatchResult<Entity> saveOrUpdateBatch(Collection<Entity> entities, boolean insert, boolean update, int batchSize) {
        // The result holds inserted, updated and failed entities; a null collection returns it
        // untouched.
        ImportBatchResult<Entity> result = new ImportBatchResult<>();
        if (entities == null) {
            return result;
        }
        // A non-positive batch size writes nothing and reports every entity as failed.
        if (batchSize <= 0) {
            result.getFail().addAll(entities);
            return result;
        }
        // One query fetches all stored rows matching the input. A null or empty wrapper result
        // means there is nothing to look up, so every entity becomes an insert candidate; an
        // unsuccessful one fails the whole input.
        Result<AbstractWrapper<Entity, String, ?>> wrapperResult = getEntityWrapper(null, entities);
        List<Entity> dbEntities;
        if (wrapperResult == null) {
            dbEntities = new ArrayList<>();
        } else if (!wrapperResult.isSuccess()) {
            result.getFail().addAll(entities);
            return result;
        } else if (wrapperResult.isEmpty()) {
            dbEntities = new ArrayList<>();
        } else {
            dbEntities = getBaseMapper().selectList(wrapperResult.get());
        }
        // Stored rows are indexed by key. Rows whose key cannot be read or is empty are left out,
        // and the merge function keeps a single row when two share a key.
        Map<Serializable, Entity> dbMap = dbEntities.parallelStream()
                .filter(item -> {
                    Result<Serializable> keyResult = getEntityKey(item);
                    return keyResult.isSuccess() && !keyResult.isEmpty();
                }).collect(Collectors.toMap(item -> getEntityKey(item).get(), Function.identity(), (a, b) -> a));
        // The input is partitioned by whether its key is already stored: false means insert and
        // true means update. groupingBy creates only the keys that occur, so either list may be
        // null.
        Map<Boolean, List<Entity>> map = entities.parallelStream()
                .collect(Collectors.groupingBy(item -> dbMap.containsKey(getEntityKey(item).get())));
        List<Entity> saveEntities = map.get(false);
        List<Entity> updateEntities = map.get(true);
        // Inserted and failed entities from insertBatch are copied into the result; entities that
        // insertBatch drops as invalid or duplicate appear in neither list.
        if (insert && saveEntities != null) {
            BatchResult<Entity> saveResult = insertBatch(saveEntities, batchSize);
            result.getInsert().addAll(saveResult.success());
            result.getFail().addAll(saveResult.fail());
        }
        if (update && updateEntities != null) {
            // Before comparing, the stored row takes the incoming primary-key and logic-delete
            // values, so those two columns never count as a change. Both beans are then turned
            // into property maps, and equal maps mean nothing changed. Example: stored {id=1,
            // name=a} against incoming {id=1, name=a} is unchanged, while incoming {id=1, name=b}
            // goes to needUpdate. This step modifies the stored row objects held in dbMap.
            TableInfo tableInfo = MyBatisTableUtil.getTableInfo(getEntityClass());
            Map<Boolean, List<Entity>> updateMap = updateEntities.stream()
                    .collect(Collectors.groupingBy(item -> {
                        Entity dbEntity = dbMap.get(getEntityKey(item).get());
                        if (dbEntity != null) {
                            if (tableInfo.getPrimaryFieldInfo() != null) {
                                tableInfo.getPrimaryFieldInfo().setValue(dbEntity, tableInfo.getPrimaryFieldInfo().getValue(item));
                            }
                            if (tableInfo.getLogicDeleteFieldInfo() != null) {
                                tableInfo.getLogicDeleteFieldInfo().setValue(dbEntity, tableInfo.getLogicDeleteFieldInfo().getValue(item));
                            }
                        }
                        Map<String, Object> dbProperties = dbEntity == null ? null : BeanUtil.beanToMap(dbEntity);
                        Map<String, Object> properties = BeanUtil.beanToMap(item);
                        return Objects.equals(dbProperties, properties);
                    }));
            // Only changed entities are written.
            List<Entity> needUpdate = updateMap.get(false);
            if (needUpdate != null) {
                BatchResult<Entity> updateResult = updateBatch(needUpdate, batchSize);
                result.getUpdate().addAll(updateResult.success());
                result.getFail().addAll(updateResult.fail());
            }

            // Unchanged entities are still reported as updated, even though no SQL runs for them.
            result.getUpdate().addAll(updateMap.getOrDefault(true, new ArrayList<>()));
        }
        return result;
    }

    /**
     * 批量插入或者更新
     * 只有真正有变化的数据才会执行更新操作, 批量操作时建议插入整个entity, 不要局部插入
     */
    default ImportBatchResult<Entity> saveOrUpdateFormBatch(Collection<Form> forms, boolean insert, boolean update, int batchSize) {
        ImportBatchResult<Entity> result = new ImportBatchResult<>();
        if (forms == null) {
            return result;
        }
        // Each form is copied into a fresh entity, skipping null form values and copy errors. The
        // entity is paired with its form so that interceptors can later receive both.
        List<Tuple> entityForm = forms.parallelStream().map(form -> {
            Entity newEntity = ReflectUtil.newInstanceIfPossible(getEntityClass());
            BeanUtil.copyProperties(form, newEntity, CopyOptions.create().ignoreError().ignoreNullValue());
            return Tuple.of(newEntity, form);
        }).collect(Collectors.toList());
        // From here the flow matches saveOrUpdateBatch, except that batchSize is checked after the
        // conversion, so the failed list holds the converted entities.
        List<Entity> entities = entityForm.parallelStream().map(tuple -> ((Entity) tuple.getValue(0))).collect(Collectors.toList());
        if (batchSize <= 0) {
            result.getFail().addAll(entities);
            return result;
        }
        Result<AbstractWrapper<Entity, String, ?>> wrapperResult = getEntityWrapper(null, entities);
        List<Entity> dbEntities;
        if (wrapperResult == null) {
            dbEntities = new ArrayList<>();
        } else if (!wrapperResult.isSuccess()) {
            result.getFail().addAll(entities);
            return result;
        } else if (wrapperResult.isEmpty()) {
            dbEntities = new ArrayList<>();
        } else {
            dbEntities = getBaseMapper().selectList(wrapperResult.get());
        }
        Map<Serializable, Entity> dbMap = dbEntities.parallelStream()
                .filter(item -> {
                    Result<Serializable> keyResult = getEntityKey(item);
                    return keyResult.isSuccess() && !keyResult.isEmpty();
                }).collect(Collectors.toMap(item -> getEntityKey(item).get(), Function.identity(), (a, b) -> a));
        Map<Boolean, List<Entity>> map = entities.parallelStream()
                .collect(Collectors.groupingBy(item -> dbMap.containsKey(getEntityKey(item).get())));
        List<Entity> saveEntities = map.get(false);
        List<Entity> updateEntities = map.get(true);
        Object[] interceptors = getInterceptors();
        if (insert && saveEntities != null) {
            // Pre-insert hooks run per interceptor for each insert candidate with its source form,
            // before any SQL. The entity-to-form lookup is a hash map keyed by entity, so it
            // depends on the entity's equals and hashCode; it is rebuilt for each interceptor.
            for (Object interceptor : interceptors) {
                Map<Entity, Form> entityFormMap = entityForm.parallelStream()
                        .collect(Collectors.toMap(tuple -> ((Entity) tuple.getValue(0)), tuple -> ((Form) tuple.getValue(1))));
                for (Entity entity : saveEntities) {
                    interceptSave(interceptor, entityFormMap.get(entity), entity, true);
                }
            }
            BatchResult<Entity> saveResult = insertBatch(saveEntities, batchSize);
            result.getInsert().addAll(saveResult.success());
            result.getFail().addAll(saveResult.fail());
            // Post-insert hooks see only the entities that insertBatch reported as inserted, not
            // the failed ones.
            for (Object interceptor : interceptors) {
                Map<Entity, Form> entityFormMap = entityForm.parallelStream()
                        .collect(Collectors.toMap(tuple -> ((Entity) tuple.getValue(0)), tuple -> ((Form) tuple.getValue(1))));
                for (Entity entity : result.getInsert()) {
                    interceptSave(interceptor, entityFormMap.get(entity), entity, false);
                }
            }
        }
        if (update && updateEntities != null) {
            // Pre-update hooks run before the change check, so any field they set on an entity
            // takes part in the comparison with the stored row.
            for (Object interceptor : interceptors) {
                Map<Entity, Form> entityFormMap = entityForm.parallelStream()
                        .collect(Collectors.toMap(tuple -> ((Entity) tuple.getValue(0)), tuple -> ((Form) tuple.getValue(1))));
                for (Entity entity : updateEntities) {
                    interceptUpdate(interceptor, entityFormMap.get(entity), entity, true);
                }
            }
            TableInfo tableInfo = MyBatisTableUtil.getTableInfo(getEntityClass());
            Map<Boolean, List<Entity>> updateMap = updateEntities.stream()
                    .collect(Collectors.groupingBy(item -> {
                        Entity dbEntity = dbMap.get(getEntityKey(item).get());
                        if (dbEntity != null) {
                            if (tableInfo.getPrimaryFieldInfo() != null) {
                                tableInfo.getPrimaryFieldInfo().setValue(dbEntity, tableInfo.getPrimaryFieldInfo().getValue(item));
                            }
                            if (tableInfo.getLogicDeleteFieldInfo() != null) {
                                tableInfo.getLogicDeleteFieldInfo().setValue(dbEntity, tableInfo.getLogicDeleteFieldInfo().getValue(item));
                            }
                        }
                        Map<String, Object> dbProperties = dbEntity == null ? null : BeanUtil.beanToMap(dbEntity);
                        Map<String, Object> properties = BeanUtil.beanToMap(item);
                        return Objects.equals(dbProperties, properties);
                    }));
            List<Entity> needUpdate = updateMap.get(false);
            if (needUpdate != null) {
                BatchResult<Entity> updateResult = updateBatch(needUpdate, batchSize);
                result.getUpdate().addAll(updateResult.success());
                result.getFail().addAll(updateResult.fail());
            }
            result.getUpdate().addAll(updateMap.getOrDefault(true, new ArrayList<>()));
            // Post-update hooks receive everything in the update list, including unchanged
            // entities that were never written.
            for (Object interceptor : interceptors) {
                Map<Entity, Form> entityFormMap = entityForm.parallelStream()
                        .collect(Collectors.toMap(tuple -> ((Entity) tuple.getValue(0)), tuple -> ((Form) tuple.getValue(1))));
                for (Entity entity : result.getUpdate()) {
                    interceptUpdate(interceptor, entityFormMap.get(entity), entity, false);
                }
            }
        }
        return result;
    }

    /**
     * 批量保存, 无效的实体和主键重复的实体不会被插入
     */
    default BatchResult<Entity> insertBatch(Collection<Entity> entities, int batchSize) {
        // A null collection or a non-positive batch size returns an empty result with a message;
        // no entity is listed as failed.
        BatchResult<Entity> result = new BatchResult<>();
        if (entities == null) {
            result.setMessage("entities 不能为空");
            return result;
        }
        if (batchSize <= 0) {
            result.setMessage("batchSize <= 0");
            return result;
        }
        if (entities.isEmpty()) {
            return result;
        }
        // Holds the keys seen so far. The filter and peek run element by element on this
        // sequential stream, so the first entity with a key passes and later ones with that key
        // are dropped. Entities whose key lookup fails are dropped too, while empty keys always
        // pass. Example: keys 1, 1, empty, 2 keep the first 1, the empty one and 2.
        Set<Serializable> keys = new HashSet<>();
        //去掉无效保存和主键重复的部分
        List<Entity> uniqueEntities = entities.stream()
                .filter(item -> {
                    Result<Serializable> entityKey = getEntityKey(item);
                    return entityKey.isSuccess() && (entityKey.isEmpty() || !keys.contains(entityKey.get()));
                })
                .peek(item -> {
                    Result<Serializable> entityKey = getEntityKey(item);
                    if (entityKey.isSuccess() && !entityKey.isEmpty()) {
                        keys.add(entityKey.get());
                    }
                })
                .collect(Collectors.toList());
        // Every row uses the mapper's single-row insert statement inside one batch run.
        String sqlStatement = getSqlStatement(SqlMethod.INSERT_ONE);
        List<org.apache.ibatis.executor.BatchResult> batchResults = executeBatch(uniqueEntities, batchSize, (sqlSession, item) -> {
            sqlSession.insert(sqlStatement, item);
        });
        // Each MyBatis BatchResult lists its parameter objects beside one update count per
        // parameter, so index i pairs an entity with its count, and retBool turns that count into
        // success or failure.
        for (org.apache.ibatis.executor.BatchResult batchResult : batchResults) {
            for (int i = 0; i < batchResult.getParameterObjects().size(); i++) {
                Entity entity = (Entity) batchResult.getParameterObjects().get(i);
                if (retBool(batchResult.getUpdateCounts()[i])) {
                    result.success().add(entity);
                } else {
                    result.fail().add(entity);
                }
            }
        }
        return result;
    }

    /**
     * 批量更新
     */
    default BatchResult<Entity> updateBatch(Collection<Entity> entities, int batchSize) {
        // A null collection returns at once with a message. A non-positive batch size only sets a
        // message, and processing continues.
        BatchResult<Entity> result = new BatchResult<>();
        if (entities == null) {
            result.setMessage("entity为null");
            return result;
        }
        if (batchSize <= 0) {
            result.setMessage("batchSize <= 0");
        }
        if (!entities.isEmpty()) {
            // Deduplication works as in insertBatch: failed key lookups are dropped, the first
            // entity of each key is kept, and all empty keys are kept.
            Set<Serializable> keys = new HashSet<>();
            //去掉无效保存和主键重复的部分
            List<Entity> uniqueEntities = entities.stream()
                    .filter(item -> {
                        Result<Serializable> entityKey = getEntityKey(item);
                        return entityKey.isSuccess() && (entityKey.isEmpty() || !keys.contains(entityKey.get()));
                    })
                    .peek(item -> {
                        Result<Serializable> entityKey = getEntityKey(item);
                        if (entityKey.isSuccess() && !entityKey.isEmpty()) {
                            keys.add(entityKey.get());
                        }
                    })
                    .collect(Collectors.toList());
            try {
                String sqlStatement = getSqlStatement(SqlMethod.UPDATE);
                List<org.apache.ibatis.executor.BatchResult> batchResults = executeBatch(uniqueEntities, batchSize, (sqlSession, item) -> {
                    // Each row gets its own UpdateWrapper built from the entity. When that fails,
                    // the entity goes straight to the failed list and no statement is queued for
                    // it.
                    Result<AbstractWrapper<Entity, String, ?>> wrapperResult = getEntityWrapper(new UpdateWrapper<>(), item);
                    if (wrapperResult.isSuccess()) {
                        // ENTITY and WRAPPER are the parameter names from which the MyBatis-Plus
                        // UPDATE statement reads the entity and the wrapper.
                        MapperMethod.ParamMap<Object> param = new MapperMethod.ParamMap<>();
                        param.put(Constants.ENTITY, item);
                        param.put(Constants.WRAPPER, wrapperResult.get());
                        sqlSession.update(sqlStatement, param);
                    } else {
                        result.fail().add(item);
                    }
                });
                // Counts are matched to entities by index, as in insertBatch.
                for (org.apache.ibatis.executor.BatchResult batchResult : batchResults) {
                    for (int i = 0; i < batchResult.getParameterObjects().size(); i++) {
                        // The parameter object is the ParamMap built above, so the entity is read
                        // back from ENTITY.
                        Entity entity = (Entity)((MapperMethod.ParamMap) batchResult.getParameterObjects().get(i)).get(Constants.ENTITY);
                        if (retBool(batchResult.getUpdateCounts()[i])) {
                            result.success().add(entity);
                        } else {
                            result.fail().add(entity);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the batch and rolls it back. Its root-cause message is
                // stored, and every entity not already failed is reported as failed.
                result.setMessage(ExceptionUtil.getRootCauseMessage(e));
                uniqueEntities.removeAll(result.fail());
                result.fail().addAll(uniqueEntities);
            }
        }
        return result;
    }

    /**
     * 删除批量数据
     */
    default BatchResult<Entity> deleteBatch(Collection<Entity> entities, int batchSize) {
        // A null collection or a non-positive batch size returns an empty result with a message,
        // and an empty collection returns before any interceptor runs.
        BatchResult<Entity> result = new BatchResult<>();
        if (entities == null) {
            result.setMessage("entities 不能为空");
            return result;
        }
        if (batchSize <= 0) {
            result.setMessage("batchSize <= 0");
            return result;
        }
        if (entities.isEmpty()) {
            return result;
        }
        // Pre-delete hooks receive the whole input collection, including entities later rejected
        // for a missing wrapper. Unlike insert and update, no deduplication is done here.
        Object[] interceptors = getInterceptors();
        for (Object interceptor : interceptors) {
            interceptDelete(interceptor, entities, true);
        }
        String sqlStatement = getSqlStatement(SqlMethod.DELETE);
        // Rows use the same per-row wrapper approach as updateBatch, passing the entity and
        // wrapper under ENTITY and WRAPPER. Rows without a wrapper are failed without being sent.
        List<org.apache.ibatis.executor.BatchResult> batchResults = executeBatch(entities, batchSize, (sqlSession, item) -> {
            Result<AbstractWrapper<Entity, String, ?>> wrapperResult = getEntityWrapper(new UpdateWrapper<>(), item);
            if (wrapperResult.isSuccess()) {
                MapperMethod.ParamMap<Object> param = new MapperMethod.ParamMap<>();
                param.put(Constants.ENTITY, item);
                param.put(Constants.WRAPPER, wrapperResult.get());
                sqlSession.delete(sqlStatement, param);
            } else {
                result.fail().add(item);
            }
        });
        // Post-delete hooks also receive the whole input and run before the counts are read, so
        // they are not told which rows were actually deleted.
        for (Object interceptor : interceptors) {
            interceptDelete(interceptor, entities, false);
        }
        for (org.apache.ibatis.executor.BatchResult batchResult : batchResults) {
            for (int i = 0; i < batchResult.getParameterObjects().size(); i++) {
                // The entity is read back from the ParamMap, as in updateBatch.
                Entity entity = (Entity)((MapperMethod.ParamMap) batchResult.getParameterObjects().get(i)).get(Constants.ENTITY);
                if (retBool(batchResult.getUpdateCounts()[i])) {
                    result.success().add(entity);
                } else {
                    result.fail().add(entity);
                }
            }
        }
        return result;
    }

}

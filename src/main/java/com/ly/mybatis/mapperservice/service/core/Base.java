/*
 * Declares the metadata getters a repository needs and builds shared helpers on them: batch
 * execution, statement ids, entity keys and query wrappers that match entities by their index
 * fields. Index fields come from getIndexes: the properties named in the entity's @Relation
 * indexes, or the primary key when none are named. getEntityKey and both getEntityWrapper
 * overloads call getIndexes first and pass its failure message into their own Result. Invalid
 * input is reported through Result's success flag and message, while executeBatch instead asserts
 * on its batch size.
 */
package com.ly.mybatis.mapperservice.service.core;

import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.enums.SqlMethod;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Assert;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;
import com.ly.mybatis.mapperservice.annotation.Relation;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;
import com.ly.mybatis.mapperservice.table.TableFieldInfo;
import com.ly.mybatis.mapperservice.table.TableInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.session.SqlSession;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.CollectionUtils;

public interface Base<Mapper extends BaseMapper<Entity>, Entity, Vo, Form, ConditionForm> {


    Mapper getBaseMapper();


    Class<Mapper> getMapperClass();


    Class<Entity> getEntityClass();


    Class<Vo> getVoClass();


    Class<Form> getFormClass();


    Class<ConditionForm> getConditionFormClass();


    Object[] getInterceptors();


    /**
     * Runs biConsumer for each entity inside one batch SqlSession for the entity class and
     * collects the flushed statement results. An empty or null collection returns an empty list
     * without opening a session.
     */
    default List<BatchResult> executeBatch(Collection<Entity> list, int batchSize,
                                           BiConsumer<SqlSession, Entity> biConsumer) {
        Assert.isFalse(batchSize < 1, "batchSize must not be less than one");
        List<BatchResult> batchResults = Collections.synchronizedList(new ArrayList<>());
        if (CollectionUtils.isEmpty(list)) {
            return batchResults;
        }

        SqlHelper.executeBatch(getEntityClass(), LogFactory.getLog(getClass()), sqlSession -> {
            int size = list.size();
            int i = 1;
            for (Entity element : list) {
                biConsumer.accept(sqlSession, element);
                // Flushes after every batchSize elements and after the last one, e.g. 5 entities
                // with batchSize 2 flush after the 2nd, 4th and 5th.
                if ((i % batchSize == 0) || i == size) {
                    batchResults.addAll(sqlSession.flushStatements());
                }
                i++;
            }
        });

        return batchResults;
    }


    /**
     * A null or zero row count gives false, and a count of one or more gives true.
     */
    default boolean retBool(Integer result) {
        return SqlHelper.retBool(result);
    }


    /**
     * Builds the mapped statement id for sqlMethod from the mapper interface, so the result is
     * only as valid as getMapperClass().
     */
    default String getSqlStatement(SqlMethod sqlMethod) {
        return SqlHelper.getSqlStatement(this.getMapperClass(), sqlMethod);
    }


    /**
     * Builds a text key by joining "column:value" for each index field with commas, e.g.
     * "user_id:7,role_id:3".
     */
    default Result<Serializable> getEntityKey(Entity entity) {
        Result<Serializable> result = new Result<>();
        if (entity == null) {
            result.setSuccess(false);
            result.setMessage("entity不能为空");
            return result;
        }

        Result<List<TableFieldInfo>> indexResult = getIndexes();
        if (!indexResult.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(indexResult.getMessage());
            return result;
        }

        Serializable key = indexResult.get().stream().map(tableFieldInfo -> {
            Object v = tableFieldInfo.getValue(entity);
            if (v == null) {
                // A null non-primary value maps to a null element, which the joining collector
                // writes as the text "null".
                if (!tableFieldInfo.isPrimary()) {
                    return null;
                }
                // A missing primary key is generated and written back into the entity, so
                // computing the key also mutates the entity.
                v = tableFieldInfo.getGenerator().apply(entity);
                tableFieldInfo.setValue(entity, v);
            }

            return String.format("%s:%s", tableFieldInfo.getColumn(), v.toString());
        }).collect(Collectors.joining(","));

        result.set(key);
        result.setSuccess(true);
        return result;
    }


    /**
     * Adds one equality condition per index field, or IS NULL for a null value, to the given
     * wrapper or a new QueryWrapper. If the index list is empty, no condition is added.
     */
    default Result<AbstractWrapper<Entity, String, ?>> getEntityWrapper(AbstractWrapper<Entity, String, ?> wrapper,
                                                                        Entity entity) {
        Result<AbstractWrapper<Entity, String, ?>> result = new Result<>();
        if (entity == null) {
            result.setSuccess(false);
            result.setMessage("entity不能为空");
            return result;
        }

        Result<List<TableFieldInfo>> indexResult = getIndexes();
        if (!indexResult.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(indexResult.getMessage());
            return result;
        }

        if (wrapper == null) {
            wrapper = new QueryWrapper<>();
        }

        for (TableFieldInfo tableFieldInfo : indexResult.get()) {
            Object v = tableFieldInfo.getValue(entity);
            if (v != null) {
                wrapper.eq(tableFieldInfo.getColumn(), v);
            } else {
                wrapper.isNull(tableFieldInfo.getColumn());
            }
        }

        result.setSuccess(true);
        result.set(wrapper);
        return result;
    }


    /**
     * Each entity becomes one OR'ed group of ANDed conditions, e.g. (a=1 AND b=2) OR (a=3 AND b IS
     * NULL), and the groups are ANDed with the wrapper's own conditions. An empty collection adds
     * no condition.
     */
    default Result<AbstractWrapper<Entity, String, ?>> getEntityWrapper(AbstractWrapper<Entity, String, ?> wrapper,
                                                                        Collection<Entity> entities) {
        Result<AbstractWrapper<Entity, String, ?>> result = new Result<>();
        // A null collection fails, while an empty one succeeds and leaves the wrapper's conditions
        // unchanged.
        if (entities == null) {
            result.setSuccess(false);
            result.setMessage("entities不能为空");
            return result;
        }

        Result<List<TableFieldInfo>> indexResult = getIndexes();
        if (!indexResult.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(indexResult.getMessage());
            return result;
        }

        if (wrapper == null) {
            wrapper = new QueryWrapper<>();
        }

        wrapper.and(!entities.isEmpty(), ew -> {
            for (Entity entity : entities) {
                ew.or(w -> {
                    for (TableFieldInfo tableFieldInfo : indexResult.get()) {
                        Object v = tableFieldInfo.getValue(entity);
                        if (v != null) {
                            w.eq(tableFieldInfo.getColumn(), v);
                        } else {
                            w.isNull(tableFieldInfo.getColumn());
                        }
                    }
                });
            }
        });

        result.setSuccess(true);
        result.set(wrapper);
        return result;
    }


    default Result<List<TableFieldInfo>> getIndexes() {
        Result<List<TableFieldInfo>> result = new Result<>();
        TableInfo tableInfo = MyBatisTableUtil.getTableInfo(getEntityClass());
        if (tableInfo == null) {
            result.setSuccess(false);
            result.setMessage("tableInfo不能为空, entity:" + getEntityClass().getName());
            return result;
        }

        Relation relation = AnnotationUtils.findAnnotation(getEntityClass(), Relation.class);
        List<TableFieldInfo> indexes = new ArrayList<>();
        if (relation == null || relation.indexes().length == 0) {
            if (tableInfo.getPrimaryFieldInfo() == null) {
                result.setSuccess(false);
                result.setMessage("没有主键,entity:" + getEntityClass().getName());
                return result;
            }
            indexes.add(tableInfo.getPrimaryFieldInfo());
        } else {
            Set<String> indexNames = new HashSet<>(Arrays.asList(relation.indexes()));
            indexes.addAll(
                    tableInfo.getFieldList().stream()
                             .filter(tableFieldInfo -> indexNames.contains(tableFieldInfo.getProperty()))
                             .collect(Collectors.toList())
            );
        }

        result.setSuccess(true);
        result.set(indexes);
        return result;
    }

}

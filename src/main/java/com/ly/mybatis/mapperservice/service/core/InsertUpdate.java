/*
 * Single-entity insert and update through the base mapper, each reporting success, the entity and
 * any root-cause error message in a Result instead of throwing. insertOrUpdate checks with a
 * wrapper built from the entity whether the row exists, then calls update(entity) or
 * insert(entity). The two primary-key updates first confirm that table metadata and a primary-key
 * field exist.
 */
package com.ly.mybatis.mapperservice.service.core;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;
import com.ly.mybatis.mapperservice.table.TableInfo;

import java.io.Serializable;

/**
 * 插入更新部分, 这里全部以entity作为数据源, 不从form作为数据源.
 */
public interface InsertUpdate<Mapper extends BaseMapper<Entity>, Entity, Vo, Form, ConditionForm> extends Base<Mapper, Entity, Vo, Form, ConditionForm> {

    /**
     * 插入或更新
     */
    default Result<Entity> insertOrUpdate(Entity entity) {
        // The wrapper is built from the entity alone, and a failed build passes its message back.
        // An existing match leads to an update by the entity's own primary key, not by the
        // wrapper.
        Result<Entity> rtn = new Result<>();
        Result<AbstractWrapper<Entity, String, ?>> result = getEntityWrapper(null, entity);
        if (!result.isSuccess()) {
            return rtn.setSuccess(false).setMessage(result.getMessage());
        } else if (getBaseMapper().exists(result.get())) {
            return update(entity);
        } else {
            return insert(entity);
        }
    }

    /**
     * 插入
     */
    default Result<Entity> insert(Entity entity) {
        // Success comes from retBool on the mapper's affected-row count; a null entity fails with
        // no message.
        Result<Entity> result = new Result<>();
        if (null != entity) {
            try {
                result.setSuccess(retBool(getBaseMapper().insert(entity)));
                result.set(entity);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setMessage(ExceptionUtil.getRootCauseMessage(e));
            }
        } else {
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 更新
     */
    default Result<Entity> update(Entity entity, Wrapper<Entity> wrapper) {
        Result<Entity> result = new Result<>();
        if (null != entity) {
            try {
                // The given wrapper selects the rows to change, and the entity is returned in the
                // result whether or not a row matched.
                result.setSuccess(retBool(getBaseMapper().update(entity, wrapper)));
                result.set(entity);
            } catch (Exception e) {
                result.setSuccess(false);
                result.setMessage(ExceptionUtil.getRootCauseMessage(e));
            }
        } else {
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 以id来更新数据, entity的主键会被设置为id
     */
    default Result<Entity> update(Serializable id, Entity entity) {
        // A null entity, an entity class without table metadata, or one without a primary-key
        // field is rejected, each with its own message.
        Result<Entity> result = new Result<>();
        if (null == entity) {
            result.setSuccess(false);
            result.setMessage("entity不能为空");
            return result;
        }
        TableInfo tableInfo = MyBatisTableUtil.getTableInfo(getEntityClass());
        if (tableInfo == null) {
            result.setSuccess(false);
            result.setMessage("无法找到entity对应的tableinfo, entity:" + getEntityClass().getName());
            return result;
        }
        if (tableInfo.getPrimaryFieldInfo() == null) {
            result.setSuccess(false);
            result.setMessage("entity没有主键, entity: " + getEntityClass().getName());
            return result;
        }
        try {
            // The caller's entity is changed in place: its primary key is overwritten with id
            // before updateById, so the key it carried before is lost.
            tableInfo.getPrimaryFieldInfo().setValue(entity, id);
            result.setSuccess(retBool(getBaseMapper().updateById(entity)));
            result.set(entity);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(ExceptionUtil.getRootCauseMessage(e));
        }
        return result;
    }

    /**
     * 按entity自身的主键更新, 主键缺失时不执行更新
     */
    default Result<Entity> update(Entity entity) {
        Result<Entity> result = new Result<>();
        if (null == entity) {
            result.setSuccess(false);
            result.setMessage("entity不能为空");
            return result;
        }
        TableInfo tableInfo = MyBatisTableUtil.getTableInfo(getEntityClass());
        if (tableInfo == null) {
            result.setSuccess(false);
            result.setMessage("无法找到entity对应的tableinfo, entity:" + getEntityClass().getName());
            return result;
        }
        if (tableInfo.getPrimaryFieldInfo() == null) {
            result.setSuccess(false);
            result.setMessage("entity没有主键, entity: " + getEntityClass().getName());
            return result;
        }
        // Unlike update(id, entity), a null primary key is refused here rather than sent to
        // updateById.
        if (tableInfo.getPrimaryFieldInfo().getValue(entity) == null) {
            result.setSuccess(false);
            result.setMessage("更新主键缺失");
            return result;
        }
        try {
            result.setSuccess(retBool(getBaseMapper().updateById(entity)));
            result.set(entity);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(ExceptionUtil.getRootCauseMessage(e));
        }
        return result;
    }

}

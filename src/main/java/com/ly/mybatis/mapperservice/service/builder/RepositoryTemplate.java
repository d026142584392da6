/*
 * Combines the batch, delete and select repository contracts into one abstract type over a mapper,
 * entity, vo, form and condition-form type, which RepositoryTemplateBuilder subclasses at runtime.
 */
package com.ly.mybatis.mapperservice.service.builder;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.ly.mybatis.mapperservice.service.core.Batch;
import com.ly.mybatis.mapperservice.service.core.Delete;
import com.ly.mybatis.mapperservice.service.core.Select;

public abstract class RepositoryTemplate<Mapper extends BaseMapper<Entity>, Entity, Vo, Form, ConditionForm>
        implements Batch<Mapper, Entity, Vo, Form, ConditionForm>,
        Delete<Mapper, Entity, Vo, Form, ConditionForm>,
        Select<Mapper, Entity, Vo, Form, ConditionForm> {
}

/*
 * MyBatis-Plus CRUD mapper for PersonByName rows, adding no methods.
 */
package com.ly.mybatis.mapperservice.support;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface PersonByNameMapper extends BaseMapper<PersonByName> {
}

/*
 * MyBatis-Flex mapper for ConversionTask rows; every CRUD and query method comes from BaseMapper.
 */
package com.norronex.converter.mapper;

import com.norronex.converter.entity.ConversionTask;
import com.mybatisflex.core.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ConversionTaskMapper extends BaseMapper<ConversionTask> {
}

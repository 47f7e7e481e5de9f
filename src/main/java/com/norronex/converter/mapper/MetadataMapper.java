/*
 * MyBatis-Flex mapper for Metadata rows; every method is inherited from BaseMapper.
 */
package com.norronex.converter.mapper;

import com.norronex.converter.entity.Metadata;
import com.mybatisflex.core.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MetadataMapper extends BaseMapper<Metadata> {
}

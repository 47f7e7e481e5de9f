/*
 * MyBatis-Flex mapper for FileStorage rows; every CRUD and query method comes from BaseMapper.
 */
package com.norronex.converter.mapper;

import com.norronex.converter.entity.FileStorage;
import com.mybatisflex.core.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface FileStorageMapper extends BaseMapper<FileStorage> {
}

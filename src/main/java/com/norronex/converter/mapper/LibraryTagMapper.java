/*
 * Gives LibraryTag entities only the generic BaseMapper operations.
 */
package com.norronex.converter.mapper;

import com.norronex.converter.entity.LibraryTag;
import com.mybatisflex.core.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface LibraryTagMapper extends BaseMapper<LibraryTag> {
}

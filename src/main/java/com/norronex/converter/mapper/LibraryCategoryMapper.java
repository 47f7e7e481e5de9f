/*
 * Reads the category tree one level at a time, each level ordered by sort_order.
 */
package com.norronex.converter.mapper;

import com.norronex.converter.entity.LibraryCategory;
import com.mybatisflex.core.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface LibraryCategoryMapper extends BaseMapper<LibraryCategory> {

    @Select("SELECT * FROM library_category WHERE parent_id IS NULL ORDER BY sort_order")
    List<LibraryCategory> findRootCategories();

    /**
     * Passing null matches nothing, since parent_id = NULL is never true; findRootCategories
     * covers the top level.
     */
    @Select("SELECT * FROM library_category WHERE parent_id = #{parentId} ORDER BY sort_order")
    List<LibraryCategory> findByParentId(@Param("parentId") Long parentId);
}
